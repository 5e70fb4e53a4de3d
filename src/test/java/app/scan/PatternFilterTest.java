/*
 * Tests PatternFilter.match on comma-separated settings, where a leading "!" marks an exclude
 * pattern.
 */
package app.scan;

import static app.scan.PatternFilter.FilterResult.EXCLUDED;
import static app.scan.PatternFilter.FilterResult.NOT_INCLUDED;
import static app.scan.PatternFilter.FilterResult.SELECTED;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatternFilterTest {

    private static PatternFilter filter(String setting) {
        return new PatternFilter("filter", ScanOptions.split(setting));
    }

    @Test
    public void excludeWinsOverInclude() {
        PatternFilter filter = filter("src/**, !**/*.tmp");
        assertEquals(EXCLUDED, filter.match("src/a/b.tmp"));
        assertEquals(SELECTED, filter.match("src/a/b.java"));
        assertEquals(SELECTED, filter.match("src"));
        assertEquals(NOT_INCLUDED, filter.match("lib/src/a"));
    }

    @Test
    public void starStaysWithinOneName() {
        PatternFilter filter = filter("*.txt,**/x/?.c");
        assertEquals(SELECTED, filter.match("a.txt"));
        assertEquals(NOT_INCLUDED, filter.match("d/a.txt"));
        assertEquals(SELECTED, filter.match("x/a.c"));
        assertEquals(SELECTED, filter.match("a/b/x/a.c"));
        assertEquals(NOT_INCLUDED, filter.match("x/ab.c"));
    }

    @Test
    public void withoutIncludesAllIsSelected() {
        assertEquals(SELECTED, filter(null).match("any/path"));
        assertEquals(SELECTED, filter("!build/**").match("src/build"));
        assertEquals(EXCLUDED, filter("!build/**").match("build"));
    }
}
