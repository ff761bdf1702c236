// Stands for the protobuf-lite runtime's list class, of which c0 is the empty list.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class D0_2 implements m0 {
    public static final D0_2 c0 = new D0_2();
}
