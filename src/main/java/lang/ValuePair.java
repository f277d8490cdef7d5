package lang;

public final class ValuePair {
    public final Object first;
    public final Object second;

    public ValuePair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }
}
