/*
 * Review page that rebuilds its rows from the presenter's current path on every resume, so answers
 * changed on other pages show up when the user returns. The hosting activity must implement both
 * OnboardingView and this Listener, since both are cast from requireActivity.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import wizard.Step;
import wizard.StepAnswer;

/** The wizard's last page: every answer given, each opening its step again when tapped. */
public class StepFragment extends Fragment {
    public interface Listener {
        void selectPageByKey(String key);

        Step findPageByKey(String key);
    }

    private ListView list;

    /** The answers of the steps on the chosen path. */
    public List<StepAnswer> getAnswers() {
        List<StepAnswer> answers = new ArrayList<>();
        // Steps on branches that were not chosen are not in getSteps, so their answers are left
        // out.
        for (Step step : ((OnboardingView) requireActivity()).getPresenter().getSteps()) {
            step.getAnswers(answers);
        }
        return answers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getContext());
        list.setOnItemClickListener((parent, view, position, id) ->
                ((Listener) requireActivity()).selectPageByKey(getAnswers().get(position).getStepKey()));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<String> rows = new ArrayList<>();
        for (StepAnswer answer : getAnswers()) {
            // Each row is the label, a newline and the value. An unanswered step shows an empty
            // value instead of "null".
            rows.add(answer.getLabel() + "\n" + (answer.getValue() == null ? "" : answer.getValue()));
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
