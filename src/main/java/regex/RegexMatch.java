package regex;

import text.MatchGroupValues;

import java.util.regex.Matcher;

/** A successful match: the matcher that made it, its input and, once asked for, its group values. */
public final class RegexMatch {
    public final Matcher matcher;
    public final CharSequence input;
    /** Made on first use; null until then */
    public MatchGroupValues groupValues;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
