/*
 * Abstract wizard holding the root StepList built by createSteps. Steps report answer changes
 * through onStepDataChanged, which passes them on to the attached listeners. saveState and
 * restoreState carry each step's Bundle, keyed by the step's key.
 */
package wizard;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** A wizard: a tree of steps (createSteps), the answers given so far and the screens that show them. */
public abstract class SetupWizard {
    protected final Context context;
    private final StepList root;
    private final List<WizardListener> listeners = new ArrayList<>();

    public SetupWizard(Context context) {
        this.context = context;
        // createSteps runs inside this constructor, before a subclass's own fields have been
        // assigned.
        root = createSteps();
    }

    protected abstract StepList createSteps();

    public Step findStep(String key) {
        return root.findStep(key);
    }

    /** The steps on the path that the answers so far lead along. */
    public List<Step> getSteps() {
        List<Step> steps = new ArrayList<>();
        root.flatten(steps);
        return steps;
    }

    void onStepDataChanged(Step step) {
        // Iterating a copy lets a listener attach or detach during the callback. A QuestionStep
        // change refreshes the pages first, because the path of steps may have changed.
        for (WizardListener listener : new ArrayList<>(listeners)) {
            if (step instanceof QuestionStep) {
                listener.refreshPages();
            }
            listener.onPageStateChanged(step);
        }
    }

    public void attach(WizardListener listener) {
        listeners.add(listener);
    }

    public void detach(WizardListener listener) {
        listeners.remove(listener);
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        // Only the steps on the current path are saved.
        for (Step step : getSteps()) {
            state.putBundle(step.getKey(), step.getData());
        }
        return state;
    }

    public void restoreState(Bundle state) {
        for (String key : state.keySet()) {
            Step step = findStep(key);
            // Keys that match no step in the tree are skipped.
            if (step != null) {
                step.setData(state.getBundle(key));
            }
        }
    }
}
