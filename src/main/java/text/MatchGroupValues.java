package text;

import regex.RegexMatch;

import java.util.AbstractList;

/**
 * The values of a match's groups, index 0 being the whole match. A group that took no part in
 * the match reads as an empty string.
 */
public final class MatchGroupValues extends AbstractList<String> {
    private final RegexMatch match;

    public MatchGroupValues(RegexMatch match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        String value = match.matcher.group(index);
        return value != null ? value : "";
    }

    @Override
    public int size() {
        return match.matcher.groupCount() + 1;
    }
}
