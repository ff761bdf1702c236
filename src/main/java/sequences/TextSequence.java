package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

// The lines of a text, split at \n, \r\n or \r.
public final class TextSequence implements Sequence<String> {
    public final CharSequence text;
    public final int kind;
    public TextSequence(CharSequence text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final Iterator<String> iterator() {
        return StringsKt.lineSequence(text).iterator();
    }
}
