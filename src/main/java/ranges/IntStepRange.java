/*
 * Iterable over a stepped int range; each call to iterator makes a fresh IntStepIterator, so the
 * same range can be walked more than once.
 */
package ranges;

import java.util.Iterator;

/**
 * The ints from first to last, moving by step; (5, 1, -1) gives 5, 4, 3, 2, 1.
 */
public final class IntStepRange implements Iterable<Integer> {
    private final int first;
    private final int last;
    private final int step;

    public IntStepRange(final int first, final int last, final int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IntStepIterator(first, last, step);
    }
}
