package text;

public final class StringHelpers {
    private StringHelpers() {
    }

    /** Index of the last occurrence of the character, or -1 when it does not occur */
    public static Integer lastIndexOf(String text, char ch) {
        return text.lastIndexOf(ch);
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
