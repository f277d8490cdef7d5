package regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugin.RedactionReplacers;

/**
 * A compiled pattern, from its text or from the id of a built-in one.
 */
public final class TextRegex {
    public final Pattern pattern;

    public TextRegex(final String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public TextRegex(final int id) {
        switch (id) {
            case 1:
                // A Telegram username: 5 to 32 letters, digits or underscores.
                this.pattern = Pattern.compile("[A-Za-z0-9_]{5,32}");
                break;
            default:
                throw new IllegalArgumentException("id=" + id);
        }
    }

    /**
     * Replaces every match with what the replacer makes of it.
     */
    public String replace(final String input, final RedactionReplacers replacer) {
        final Matcher matcher = pattern.matcher(input);
        final StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacer.apply(matcher)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
