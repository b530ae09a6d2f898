// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringExtensions {
    public static String empty = "";
    private static final Pattern _placeholder = Pattern.compile("\\{(\\d+)\\}");

    /** Replaces {0}, {1} ... with the arguments. */
    public static String format(String format, Object... args) {
        Matcher m = _placeholder.matcher(format);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(args[Integer.parseInt(m.group(1))])));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String toLower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    public static String concat(String a, String b) {
        return Objects.toString(a, "") + Objects.toString(b, "");
    }

    public static String join(String separator, String[] parts) {
        return String.join(separator, parts);
    }
}
