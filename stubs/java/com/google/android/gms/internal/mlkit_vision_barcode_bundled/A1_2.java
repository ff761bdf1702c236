// Stands for a message type of the runtime that l1's fields and message info name.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class A1_2 {
}
