// Stands for the protobuf-lite runtime's message builder: keeps its default instance.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class v1_2 {
    public final int kind;
    public final g0_2 defaultInstance;

    public v1_2(int kind, g0_2 defaultInstance) {
        this.kind = kind;
        this.defaultInstance = defaultInstance;
    }
}
