package com.evtavo.hdmeasure.survey.answers;

/**
 * Answer to a "boolean" question: true for yes.
 */
public class YesNoAnswer extends Answer {
    public final boolean value;

    public YesNoAnswer(boolean value, int submissionStep) {
        super("boolean", submissionStep);
        this.value = value;
    }
}
