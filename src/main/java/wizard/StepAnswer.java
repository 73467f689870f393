package wizard;

/** One answer for the review page: the question's label, the answer and the step that asked it. */
public class StepAnswer {
    private final String label;
    private final String value;
    private final String stepKey;

    public StepAnswer(String label, String value, String stepKey) {
        this.label = label;
        this.value = value;
        this.stepKey = stepKey;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getStepKey() {
        return stepKey;
    }
}
