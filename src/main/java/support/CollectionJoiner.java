package support;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public abstract class CollectionJoiner {
    // Appends the element as joinToString does: through transform when given, else as text.
    public static void appendElement(Appendable out, Object element, Function1 transform) {
        StringsKt.appendElement(out, element, transform);
    }
}
