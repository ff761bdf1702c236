package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class SequenceIterator implements Iterator<Object> {
    public final Iterator<Object> iterator;
    public SequenceIterator(Sequence sequence) {
        this.iterator = sequence.iterator();
    }

    @Override
    public final boolean hasNext() { return iterator.hasNext(); }

    @Override
    public final Object next() { return iterator.next(); }
}
