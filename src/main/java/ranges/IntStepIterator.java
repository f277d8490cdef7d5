package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Its fields are public because readLogTail advances it by hand: nextValue moves by step until it
 * equals finalValue, which is emitted once before hasMore turns false.
 */
public final class IntStepIterator implements Iterator<Integer> {
    public final int step;
    public final int finalValue;
    public boolean hasMore;
    public int nextValue;

    public IntStepIterator(final int first, final int last, final int step) {
        this.step = step;
        this.finalValue = last;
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
