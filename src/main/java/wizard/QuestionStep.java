/*
 * Single-choice step that can branch: branches maps options to follow-on steps. findStep searches
 * every branch, while flatten follows only the branch of the current choice.
 */
package wizard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A single-choice question whose options may each lead on to further steps. */
public class QuestionStep extends SingleChoiceStep {
    private final Map<String, Step> branches = new LinkedHashMap<>();

    public QuestionStep(SetupWizard wizard, String title) {
        super(wizard, title);
    }

    public QuestionStep addOption(String option) {
        return addOption(option, null);
    }

    public QuestionStep addOption(String option, Step next) {
        options.add(option);
        if (next != null) {
            // The child's key is fixed now, from this step's key. For example, question Class,
            // option 12 and child Stream give Class:12:Stream. A later setParentKey on this step
            // does not change it.
            next.setParentKey(getKey() + ":" + option);
            branches.put(option, next);
        }
        return this;
    }

    @Override
    Step findStep(String key) {
        if (getKey().equals(key)) {
            return this;
        }
        // Every branch is searched, not only the chosen one, so restoreState can reach any saved
        // step.
        for (Step branch : branches.values()) {
            Step found = branch.findStep(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    void flatten(List<Step> into) {
        super.flatten(into);
        // With no choice yet, getString returns null, no branch matches and the path stops at this
        // step.
        Step next = branches.get(data.getString(CHOICE));
        if (next != null) {
            next.flatten(into);
        }
    }
}
