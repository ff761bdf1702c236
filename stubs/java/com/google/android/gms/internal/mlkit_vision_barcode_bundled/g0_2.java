// Stands for the protobuf-lite runtime's message base class.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.concurrent.ConcurrentHashMap;

public abstract class g0_2 {
    // The default instance of each message class.
    static final ConcurrentHashMap<Class<?>, g0_2> defaults = new ConcurrentHashMap<>();

    protected static void h(Class<?> type, g0_2 defaultInstance) {
        defaults.put(type, defaultInstance);
    }

    // The message's dynamic method: answers the request numbered methodToInvoke.
    public abstract Object m(int methodToInvoke, g0_2 argument);
}
