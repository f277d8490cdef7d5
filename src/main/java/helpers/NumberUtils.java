package helpers;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static int maxOf(final int[] others, final int first) {
        int max = first;
        for (final int value : others) {
            max = Math.max(max, value);
        }
        return max;
    }
}
