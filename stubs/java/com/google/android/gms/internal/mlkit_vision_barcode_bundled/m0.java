// Stands for the protobuf-lite runtime's repeated-field list interface.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public interface m0 {
}
