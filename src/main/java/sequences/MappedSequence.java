package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

// Kind 0: the items of sequence for which predicate answers true.
public final class MappedSequence implements Sequence<Object> {
    public final Sequence<Object> sequence;
    public final Function1 predicate;
    public final int kind;
    public MappedSequence(Sequence sequence, Function1 predicate, int kind) {
        this.sequence = sequence;
        this.predicate = predicate;
        this.kind = kind;
    }

    @Override
    public final Iterator<Object> iterator() {
        return SequencesKt.filter(sequence, predicate).iterator();
    }
}
