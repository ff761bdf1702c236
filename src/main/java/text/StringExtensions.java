package text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * String helpers of the UAPI and address code, handed on to kotlin-stdlib.
 */
public abstract class StringExtensions {
    public static List<String> splitBy(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static List<String> splitOn(CharSequence text, String delimiter) {
        return StringsKt.split(text, new String[]{delimiter}, false, 0);
    }

    public static CharSequence trim(CharSequence text) { return StringsKt.trim(text); }

    public static Integer toIntOrNull(String text) { return StringsKt.toIntOrNull(text); }

    public static boolean isBlank(CharSequence text) { return StringsKt.isBlank(text); }
}
