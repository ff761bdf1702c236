// Stands for the protobuf-lite runtime's message-or-builder interface.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public interface x0_2 {
}
