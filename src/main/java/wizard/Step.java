package wizard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

/** One page of the wizard: a question whose answer is kept in a Bundle, shown by its own fragment. */
public abstract class Step {
    protected final SetupWizard wizard;
    private final String title;
    private String parentKey;
    private boolean required;
    protected Bundle data = new Bundle();

    protected Step(SetupWizard wizard, String title) {
        this.wizard = wizard;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Unique in the wizard: a step under a branch is keyed by the option that leads to it. */
    public String getKey() {
        return parentKey == null ? title : parentKey + ":" + title;
    }

    void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public boolean isRequired() {
        return required;
    }

    public Step setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public Bundle getData() {
        return data;
    }

    void setData(Bundle data) {
        this.data = data;
    }

    /** Called by the step's fragment when the user changed the answer. */
    public void notifyDataChanged() {
        wizard.onStepDataChanged(this);
    }

    public abstract boolean isCompleted();

    public abstract Fragment getFragment();

    public abstract void getAnswers(List<StepAnswer> into);

    Step findStep(String key) {
        return getKey().equals(key) ? this : null;
    }

    void flatten(List<Step> into) {
        into.add(this);
    }
}
