package plugin;

import java.util.regex.MatchResult;

/**
 * What redactSecrets puts in place of each match: the key (group 1) is kept, its value hidden.
 */
public enum RedactionReplacers {
    QUERY_VALUE,
    JSON_VALUE,
    PATH_VALUE;

    public String apply(final MatchResult match) {
        switch (this) {
            case QUERY_VALUE:
                return match.group(1) + "=[secret]";
            case JSON_VALUE:
                return "\"" + match.group(1) + "\":\"[secret]\"";
            default:
                return match.group(1) + "=[local-path]";
        }
    }
}
