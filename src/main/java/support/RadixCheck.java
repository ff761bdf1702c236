package support;

import kotlin.text.CharsKt;

/**
 * Fails with IllegalArgumentException for a radix outside 2..36.
 */
public abstract class RadixCheck {
    public static int check(int radix) { return CharsKt.checkRadix(radix); }
}
