/*
 * Multi-select variant of SingleChoiceStep. It keeps the ticked options as a string list under
 * CHOICES instead of one string under CHOICE, and ChoiceFragment switches on isMultiple.
 */
package wizard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** A question answered by ticking any of its options; the answer joins them with ", ". */
public class MultiChoiceStep extends SingleChoiceStep {
    static final String CHOICES = "choices";

    public MultiChoiceStep(SetupWizard wizard, String title) {
        super(wizard, title);
    }

    @Override
    public MultiChoiceStep setOptions(String... options) {
        super.setOptions(options);
        return this;
    }

    @Override
    public boolean isMultiple() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        ArrayList<String> choices = data.getStringArrayList(CHOICES);
        // An empty list, left after unticking every option, counts as not completed.
        return choices != null && !choices.isEmpty();
    }

    @Override
    public void getAnswers(List<StepAnswer> into) {
        ArrayList<String> choices = data.getStringArrayList(CHOICES);
        // Ticking Math and Physics gives "Math, Physics". A step that was never ticked gives a
        // null value.
        into.add(new StepAnswer(getTitle(), choices == null ? null : TextUtils.join(", ", choices), getKey()));
    }
}
