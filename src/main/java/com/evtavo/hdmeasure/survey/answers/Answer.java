package com.evtavo.hdmeasure.survey.answers;

/**
 * An answer given in SurveyUI: the question type it answers, the step of the survey it was given
 * at, and when. The value itself is held by each subclass in its own type.
 */
public abstract class Answer {
    private final String type;
    private final int submissionStep;
    private final long timestamp;

    protected Answer(String type, int submissionStep) {
        this.type = type;
        this.submissionStep = submissionStep;
        this.timestamp = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public int getSubmissionStep() {
        return submissionStep;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
