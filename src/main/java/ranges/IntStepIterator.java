/*
 * Walks ints from a first to a last value by a fixed step, counting up for a positive step and
 * down otherwise, and yields last as its final element.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * nextValue moves by step until it equals finalValue, which is emitted once before hasMore turns
 * false.
 */
public final class IntStepIterator implements Iterator<Integer> {
    private final int step;
    private final int finalValue;
    private boolean hasMore;
    private int nextValue;

    public IntStepIterator(final int first, final int last, final int step) {
        this.step = step;
        this.finalValue = last;
        // A range pointing against the step, such as first 5, last 1, step 1, starts with hasMore
        // false and yields nothing.
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.nextValue = hasMore ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        final int value = nextValue;
        // The walk ends when nextValue lands exactly on last, as in (1, 7, 3) giving 1, 4, 7;
        // reaching it a second time throws.
        if (value == finalValue) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            nextValue += step;
        }
        return value;
    }
}
