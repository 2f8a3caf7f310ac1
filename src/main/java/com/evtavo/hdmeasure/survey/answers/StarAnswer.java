package com.evtavo.hdmeasure.survey.answers;

/**
 * Answer to a "rating_1_to_5" question: the number of stars, 1 to 5.
 */
public class StarAnswer extends Answer {
    public final int value;

    public StarAnswer(int value, int submissionStep) {
        super("rating_1_to_5", submissionStep);
        this.value = value;
    }
}
