/*
 * Single-select step that keeps the picked option as one string under CHOICE and is shown by
 * ChoiceFragment. Both isCompleted and the review answer read that string.
 */
package wizard;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A question answered by picking one of its options. */
public class SingleChoiceStep extends Step {
    static final String CHOICE = "_";
    protected final List<String> options = new ArrayList<>();

    public SingleChoiceStep(SetupWizard wizard, String title) {
        super(wizard, title);
    }

    public SingleChoiceStep setOptions(String... options) {
        // Options are appended, so a second call adds to the options already set.
        this.options.addAll(Arrays.asList(options));
        return this;
    }

    public List<String> getOptions() {
        // Returns the live list, which ChoiceFragment indexes by list position.
        return options;
    }

    public boolean isMultiple() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return data.getString(CHOICE) != null;
    }

    @Override
    public Fragment getFragment() {
        return ChoiceFragment.create(getKey());
    }

    @Override
    public void getAnswers(List<StepAnswer> into) {
        into.add(new StepAnswer(getTitle(), data.getString(CHOICE), getKey()));
    }
}
