package o;

import java.util.List;

/**
 * Record of a failed integrity check (fphiwidgetcore.ExtractParams): the value found, the value
 * expected, the check's tag and the details.
 */
public class DetectionState {
    public final int actual;
    public final int expected;
    public final int tag;
    public final List details;

    public DetectionState(int actual, int expected, int tag, List details) {
        this.actual = actual;
        this.expected = expected;
        this.tag = tag;
        this.details = details;
    }

    @Override
    public String toString() {
        return "check " + tag + ": " + actual + " != " + expected + (details == null ? "" : " " + details);
    }
}
