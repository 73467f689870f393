/*
 * Defines the steps of a first-run setup wizard by extending SetupWizard and supplying its step
 * list. A usage question comes first, with some answers leading to follow-up steps, and a required
 * profile setup step comes after it.
 */
package app.book;

import android.content.Context;

import profile.ProfileSetupStep;
import wizard.MultiChoiceStep;
import wizard.QuestionStep;
import wizard.SetupWizard;
import wizard.Step;
import wizard.StepList;
import wizard.SingleChoiceStep;

public class OnboardingFlow extends SetupWizard {

	public OnboardingFlow(Context context) {
		super(context);
	}

	@Override
	protected StepList createSteps() {
		// Only the Class 12, Class 11 and Government exams answers carry a nested step. The two
		// class answers lead to a required single-choice stream step, and the exams answer leads
		// to a required multi-choice step. The remaining answers have no follow-up step.
		return new StepList(new Step[] {
			new QuestionStep(this, "Using App for?")
			.addOption("Class 12 study",
				new SingleChoiceStep(this, "Stream").setOptions("Arts", "Science", "Commerce").setRequired(true)
			)
			.addOption("Class 11 study",
				new SingleChoiceStep(this, "Stream").setOptions("Arts", "Science", "Commerce").setRequired(true)
			)
			.addOption("Class 10 study")
			.addOption("Class 09 study")
			.addOption("Class 08 study")
			.addOption("Class 07 study")
			.addOption("Class 6-1 study")
			.addOption("Government EXAMS (Civil Services, Railways, SSC, Banking, etc.)",
				new MultiChoiceStep(this, "Preparing For?")
				.setOptions("Banking and Insurance", "Civil Services",
					"Defence", "Police", "Railways", "SSC", "Teaching", "Other..")
				.setRequired(true)
			)
			.addOption("I'm Teacher").setRequired(true),
			new ProfileSetupStep(this, "SetUp Profile").setRequired(true)
		});
	}
}
