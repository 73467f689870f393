/*
 * Fragment for SingleChoiceStep and its MultiChoiceStep subclass, built in code: a title above a
 * ListView whose choice mode follows isMultiple. It restores the ticks from the step's Bundle.
 * Each tap writes back into that Bundle and notifies the wizard, which also refreshes the pages
 * when the step is a QuestionStep.
 */
package wizard;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import onboarding.OnboardingView;

/** Shows a choice step: its title and its options, one or several to tick. */
public class ChoiceFragment extends Fragment {
    /**
     * Only the step key goes into the arguments. onCreateView resolves the step through the
     * hosting OnboardingView each time the view is created.
     */
    static ChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);
        ChoiceFragment fragment = new ChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the key to name a SingleChoiceStep or one of its subclasses.
        SingleChoiceStep step = (SingleChoiceStep) ((OnboardingView) requireActivity()).getPresenter()
                .findStep(requireArguments().getString("key"));
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(step.getTitle());
        title.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        title.setPadding(32, 32, 32, 16);
        layout.addView(title);
        ListView list = new ListView(getContext());
        list.setChoiceMode(step.isMultiple() ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), step.isMultiple() ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, step.getOptions()));
        // This is null when nothing was ever ticked, and always null for a single-choice step.
        ArrayList<String> chosen = step.getData().getStringArrayList(MultiChoiceStep.CHOICES);
        for (int i = 0; i < step.getOptions().size(); i++) {
            String option = step.getOptions().get(i);
            // One check covers both kinds. A single step matches its CHOICE string; a multi step
            // finds the option in CHOICES. With no stored choice, equals(null) is false and
            // nothing is ticked.
            list.setItemChecked(i, option.equals(step.getData().getString(SingleChoiceStep.CHOICE))
                    || chosen != null && chosen.contains(option));
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (step.isMultiple()) {
                // The whole selection is rebuilt from the checked positions on each tap. So
                // CHOICES follows option order, not tap order, and unticking everything stores an
                // empty list.
                ArrayList<String> choices = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < step.getOptions().size(); i++) {
                    if (checked.get(i)) {
                        choices.add(step.getOptions().get(i));
                    }
                }
                step.getData().putStringArrayList(MultiChoiceStep.CHOICES, choices);
            } else {
                // position indexes getOptions directly, because the adapter shows the options in
                // that same list order.
                step.getData().putString(SingleChoiceStep.CHOICE, step.getOptions().get(position));
            }
            step.notifyDataChanged();
        });
        // Height 0 with weight 1 gives the list all the space left under the title.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }
}
