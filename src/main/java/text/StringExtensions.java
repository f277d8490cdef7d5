/*
 * Static string helpers in which whitespace covers both Character.isWhitespace and
 * Character.isSpaceChar, so no-break spaces count too. trim and trimStart scan inward from the
 * ends and return a subsequence, isBlank is built on trimStart, and split walks the text once
 * against a set of delimiter characters.
 */
package text;

import java.util.ArrayList;
import java.util.List;

/**
 * String functions as Kotlin defines them: white space is what Character.isWhitespace or
 * Character.isSpaceChar accepts.
 */
public final class StringExtensions {
    private StringExtensions() {
    }

    private static boolean isWhitespace(final char c) {
        // isSpaceChar adds Unicode space separators such as U+00A0, which isWhitespace rejects.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static CharSequence trim(final String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        // end stops at start, so an all-whitespace text yields an empty sequence.
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static CharSequence trimStart(final String text) {
        int start = 0;
        while (start < text.length() && isWhitespace(text.charAt(start))) {
            start++;
        }
        return text.subSequence(start, text.length());
    }

    public static boolean isBlank(final String text) {
        // Blank means empty or only whitespace; a null text throws on length.
        return trimStart(text).length() == 0;
    }

    public static boolean startsWith(final String text, final String prefix) {
        return text.startsWith(prefix);
    }

    public static boolean contains(final String text, final String other) {
        return text.contains(other);
    }

    public static String substringAfterLastDot(final String text, final String missing) {
        final int index = text.lastIndexOf('.');
        // Without a dot the caller's fallback is returned; a trailing dot gives "", as in "a.b."
        // giving "".
        return index == -1 ? missing : text.substring(index + 1);
    }

    /**
     * Splits at each of the delimiters, keeping empty parts.
     */
    public static List<String> split(final String text, final char[] delimiters) {
        final ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            for (final char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    // Adjacent delimiters yield an empty part, so "a,,b" with ',' gives [a, , b].
                    parts.add(text.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        // The last part is always added, so n delimiters give n+1 parts and "" gives [""].
        parts.add(text.substring(start));
        return parts;
    }
}
