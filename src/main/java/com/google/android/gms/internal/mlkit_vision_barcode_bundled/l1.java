/*
 * Defines a type backed by one shared default instance, zzb, whose m method picks an action from
 * an integer code. Depending on the code, it returns the byte zzm, builds an E0_2 or v1_2 tied to
 * zzb, creates a new l1, returns zzb, or sets zzm.
 */
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class l1 extends g0_2 implements x0_2 {
    private static final l1 zzb = new l1();
    private int zzd;
    private int zzg;
    private A1_2 zzh;
    private y1_2 zzi;
    private w1_2 zzj;
    private int zzk;
    private byte zzm = 2;
    private int zze = 17;
    private m0 zzf = D0_2.c0;
    private m0 zzl = zzf;

    static {
        // Runs once at class load, after zzb is assigned, because static fields are set in textual
        // order before this block.
        g0_2.h(l1.class, zzb);
    }

    @Override
    public final Object m(int methodToInvoke, g0_2 argument) {
        // Codes are one-based, so methodToInvoke 3 becomes 2 and takes the E0_2 branch.
        int method = methodToInvoke - 1;
        if(method == 0) {
            return Byte.valueOf(this.zzm);
        }
        if(method == 2) {
            Object[] objects = {"", "", c_2.i, "", d.class, "", "", "", "", "", e_2.class, ""};
            return new E0_2(zzb, "", objects);
        }
        if(method == 3) {
            return new l1();
        }
        if(method == 4) {
            return new v1_2(8, zzb);
        }
        if(method == 5) {
            return l1.zzb;
        }
        // Any code without a branch, such as methodToInvoke 2, stores 1 when argument is non-null
        // and 0 when it is null.
        this.zzm = argument == null ? ((byte)0) : ((byte)1);
        return null;
    }
}
