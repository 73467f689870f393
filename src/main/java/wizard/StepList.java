/*
 * Ordered steps of one level. findStep returns the first match found by searching each step's
 * subtree in order, and flatten appends each step's current path in order.
 */
package wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The steps of one level of the wizard, in order. */
public class StepList extends ArrayList<Step> {
    public StepList(Step[] steps) {
        super(Arrays.asList(steps));
    }

    public Step findStep(String key) {
        for (Step step : this) {
            Step found = step.findStep(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void flatten(List<Step> into) {
        for (Step step : this) {
            step.flatten(into);
        }
    }
}
