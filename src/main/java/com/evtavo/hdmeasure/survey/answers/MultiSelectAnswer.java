package com.evtavo.hdmeasure.survey.answers;

/**
 * Answer to a "multiple_select" question, as MultiSelect.getAnswer gives it, e.g.
 * "choice:a,choice:b,comment:slow".
 */
public class MultiSelectAnswer extends Answer {
    public final String value;

    public MultiSelectAnswer(String value, int submissionStep) {
        super("multiple_select", submissionStep);
        this.value = value;
    }
}
