package o;

import java.util.List;

/**
 * Record of a failed integrity check: the value found, the value expected, the check's tag and
 * optional details.
 */
public class BestAvailableLocale {
    public final int actual;
    public final int expected;
    public final int tag;
    public final List details;

    public BestAvailableLocale(int actual, int expected, int tag, List details) {
        this.actual = actual;
        this.expected = expected;
        this.tag = tag;
        this.details = details;
    }

    public BestAvailableLocale(int actual, int expected, int tag) {
        this(actual, expected, tag, null);
    }

    @Override
    public String toString() {
        return "check " + tag + ": " + actual + " != " + expected + (details == null ? "" : " " + details);
    }
}
