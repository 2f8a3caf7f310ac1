package com.evtavo.hdmeasure.survey.answers;

/**
 * Answer to a "multiple_choice" question: the chosen option's value, or "comment:" followed by the
 * text when the comment option was chosen.
 */
public class MultiChoiceAnswer extends Answer {
    public final String value;

    public MultiChoiceAnswer(String value, int submissionStep) {
        super("multiple_choice", submissionStep);
        this.value = value;
    }
}
