package wizard;

/** Told when the wizard's steps change: the list of steps (a branch was chosen) or one step's answer. */
public interface WizardListener {
    void refreshPages();

    void onPageStateChanged(Step page);
}
