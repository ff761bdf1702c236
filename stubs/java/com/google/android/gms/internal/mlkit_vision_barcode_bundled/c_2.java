// Stands for the protobuf-lite runtime's enum verifier, of which i is an instance.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class c_2 {
    public static final c_2 i = new c_2();
}
