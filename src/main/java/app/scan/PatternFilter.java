package app.scan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Glob patterns over slash-separated paths: {@code *} any characters within one name, {@code **}
 * any number of whole names, none included, {@code ?} one character. A pattern starting with
 * {@code !} excludes. An excluded match wins; else no include patterns, or one that matches,
 * selects; else the path is not included.
 */
class PatternFilter {

    /**
     * SELECTED lets a path through. EXCLUDED means a "!" pattern matched. NOT_INCLUDED means
     * include patterns exist but none matched.
     */
    enum FilterResult { SELECTED, EXCLUDED, NOT_INCLUDED }

    private final String reason;
    private final List<Pattern> includes = new ArrayList<Pattern>();
    private final List<Pattern> excludes = new ArrayList<Pattern>();

    public PatternFilter(String reason, List<String> patterns) {
        this.reason = reason;
        for (String pattern : patterns) {
            if (pattern.startsWith("!"))
                excludes.add(compile(pattern.substring(1)));
            else
                includes.add(compile(pattern));
        }
    }

    private static Pattern compile(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            if (glob.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 2;
            } else if (glob.startsWith("/**", i) && i + 3 == glob.length()) {
                regex.append("(/.*)?");
                i += 2;
            } else if (glob.startsWith("**", i)) {
                regex.append(".*");
                // Skips the second '*'. A bare "**" crosses slashes, unlike a single '*'.
                i++;
            } else if (glob.charAt(i) == '*') {
                regex.append("[^/]*");
            } else if (glob.charAt(i) == '?') {
                regex.append("[^/]");
            } else {
                // Quoting one character at a time keeps regex symbols such as '.', '(' and '$'
                // literal.
                regex.append(Pattern.quote(glob.substring(i, i + 1)));
            }
        }
        // Used with matches(), so the whole path must match and not just a part of it.
        return Pattern.compile(regex.toString());
    }

    public FilterResult match(String path) {
        // Excludes are checked first, so a path both excluded and included comes out EXCLUDED.
        for (Pattern exclude : excludes) {
            if (exclude.matcher(path).matches())
                return FilterResult.EXCLUDED;
        }
        // With no include patterns, everything not excluded is selected, which is how an unset
        // filter lets every path through.
        boolean selected = includes.isEmpty();
        for (Pattern include : includes) {
            selected |= include.matcher(path).matches();
        }
        return selected ? FilterResult.SELECTED : FilterResult.NOT_INCLUDED;
    }

    /**
     * The text put on an item whose path this filter withholds.
     */
    public String getReason() {
        return reason;
    }
}
