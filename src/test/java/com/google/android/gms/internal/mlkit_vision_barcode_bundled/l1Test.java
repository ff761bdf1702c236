/*
 * Drives l1.m through request codes 1 to 6 and checks what the test expects back: a byte that
 * changes with code 2, the instance registered in g0_2.defaults, an E0_2 with 12 objects, fresh
 * instances, and a v1_2.
 */
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import static org.junit.Assert.*;

import org.junit.Test;

public class l1Test {
    @Test
    public void dynamicMethodAnswersEachRequest() {
        l1 message = new l1();
        // The expected byte starts at 2, becomes 0 after code 2 with null and becomes 1 after code
        // 2 with a non-null argument.
        assertEquals((byte) 2, message.m(1, null));
        assertNull(message.m(2, null));
        assertEquals((byte) 0, message.m(1, null));
        message.m(2, message);
        assertEquals((byte) 1, message.m(1, null));

        Object defaultInstance = message.m(6, null);
        assertSame(g0_2.defaults.get(l1.class), defaultInstance);
        E0_2 info = (E0_2) message.m(3, null);
        assertSame(defaultInstance, info.defaultInstance);
        assertEquals(12, info.objects.length);
        assertSame(c_2.i, info.objects[2]);
        assertSame(e_2.class, info.objects[10]);
        Object created = message.m(4, null);
        assertTrue(created instanceof l1 && created != defaultInstance && created != message);
        assertSame(defaultInstance, ((v1_2) message.m(5, null)).defaultInstance);
    }
}
