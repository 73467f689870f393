package onboarding;

import wizard.SetupWizard;

/** The screen that hosts a wizard's pages; they reach the wizard through it. */
public interface OnboardingView {
    SetupWizard getPresenter();
}
