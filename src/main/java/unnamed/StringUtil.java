package unnamed;

/**
 * String helpers of the compiler and the engine that CLDC lacks.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Lowers A-Z and the Cyrillic capitals one char at a time, so the result is as long as s and
     * can be sliced with the same indexes.
     */
    public static String toLower(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if ((c >= 'A' && c <= 'Z') || (c >= '\u0410' && c <= '\u042F')) {
                // Adding 0x20 moves U+0410..U+042F to U+0430..U+044F, and A-Z to a-z.
                chars[i] = (char) (c + 0x20);
            } else if (c >= '\u0400' && c <= '\u040F') {
                // U+0400..U+040F lowercase 0x50 higher. For example, U+0401 becomes U+0451.
                chars[i] = (char) (c + 0x50);
            }
        }
        return new String(chars);
    }

    /**
     * The key of labels and variables.
     */
    public static String normalize(String s) {
        return toLower(s);
    }

    /**
     * The key of inventory items; the same as a label or variable key.
     */
    public static String toKey(String s) {
        return normalize(s);
    }

    public static String trimmed(String s) {
        return s.trim();
    }

    public static int indexOfText(String s, String text) {
        return s.indexOf(text);
    }

    public static int indexOfText(String s, String text, int from) {
        return s.indexOf(text, from);
    }

    /**
     * A Long, else a Double, else a Boolean for "true" or "false", else s itself.
     */
    public static Object parseLiteral(String s) {
        try {
            // Long is tried first, so "12" is a Long, and only text such as "1.5" reaches Double.
            return new Long(Long.parseLong(s));
        } catch (NumberFormatException e) {
        }
        try {
            return new Double(Double.parseDouble(s));
        } catch (NumberFormatException e) {
        }
        // The match is case-sensitive, so "True" is returned as a String.
        if (s.equals("true")) {
            return Boolean.TRUE;
        }
        if (s.equals("false")) {
            return Boolean.FALSE;
        }
        return s;
    }
}
