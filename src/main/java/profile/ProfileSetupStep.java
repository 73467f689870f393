/*
 * Wizard step that keeps the user's state under STATE in the step's data Bundle. getFragment
 * passes only the step key, and the fragment looks the step up again through the activity's
 * presenter. Each edit writes the trimmed text back and notifies the wizard.
 */
package profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.List;

import onboarding.OnboardingView;
import wizard.SetupWizard;
import wizard.Step;
import wizard.StepAnswer;

/** The profile page of the wizard: the user's state. */
public class ProfileSetupStep extends Step {
    static final String STATE = "state";

    public ProfileSetupStep(SetupWizard wizard, String title) {
        super(wizard, title);
    }

    @Override
    public boolean isCompleted() {
        String state = data.getString(STATE);
        // Text of only spaces counts as not completed. The fragment also stores trimmed text, so "
        // " is saved as an empty string.
        return state != null && !state.trim().isEmpty();
    }

    @Override
    public Fragment getFragment() {
        Bundle args = new Bundle();
        args.putString("key", getKey());
        Fragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getAnswers(List<StepAnswer> into) {
        into.add(new StepAnswer("Your State", data.getString(STATE), getKey()));
    }

    /** Asks for the state the user lives in. */
    public static class ProfileFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The activity must implement OnboardingView, and the key must name a step, since
            // findStep returns null otherwise.
            Step step = ((OnboardingView) requireActivity()).getPresenter().findStep(requireArguments().getString("key"));
            EditText state = new EditText(getContext());
            state.setHint("Your State");
            // The text is filled before the watcher is added, so restoring it fires no
            // afterTextChanged and no notify.
            state.setText(step.getData().getString(STATE));
            state.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    step.getData().putString(STATE, s.toString().trim());
                    // Notifying on every keystroke lets the listeners update the page's completion
                    // as the user types.
                    step.notifyDataChanged();
                }
            });
            return state;
        }
    }
}
