/*
 * Gives the form in which a survey answer is queued and uploaded. A base class holds what every
 * answer shares, and four subclasses differ only in the Java type of their answer field: boolean,
 * int or String. Every subclass names that field answer, so the JSON always has an answer key, and
 * its JSON type changes with answer_type.
 */
package com.evtavo.hdmeasure.models.survey;

import com.google.gson.annotations.SerializedName;

/**
 * One answer as queued in the survey store and uploaded: the question id, the question type, the
 * step it was answered at and when. Each subclass carries the answer in its own type; the
 * answer_type field tells AnswerDeserialiser which one to build.
 */
public abstract class SurveyResponseAnswer {
    public final String question;
    /**
     * answer_type is the only thing that tells a MultiChoiceResponseAnswer from a
     * MultiSelectResponseAnswer, because their fields are the same. The constructors take it as
     * given, so a caller must pass the type string that matches the subclass, such as
     * rating_1_to_5 for StarSurveyResponseAnswer.
     */
    @SerializedName("answer_type")
    public final String answerType;
    /**
     * Counted from 1, as SurveyUI numbers its steps: the second question asked has step 2.
     */
    @SerializedName("submission_step")
    public final int submissionStep;
    public final long timestamp;

    protected SurveyResponseAnswer(String question, String answerType, int submissionStep, long timestamp) {
        this.question = question;
        this.answerType = answerType;
        this.submissionStep = submissionStep;
        this.timestamp = timestamp;
    }

    public static class YesNoSurveyResponseAnswer extends SurveyResponseAnswer {
        public final boolean answer;

        public YesNoSurveyResponseAnswer(String question, String answerType, boolean answer, int submissionStep, long timestamp) {
            super(question, answerType, submissionStep, timestamp);
            this.answer = answer;
        }
    }

    public static class StarSurveyResponseAnswer extends SurveyResponseAnswer {
        public final int answer;

        public StarSurveyResponseAnswer(String question, String answerType, int answer, int submissionStep, long timestamp) {
            super(question, answerType, submissionStep, timestamp);
            this.answer = answer;
        }
    }

    public static class MultiChoiceResponseAnswer extends SurveyResponseAnswer {
        public final String answer;

        public MultiChoiceResponseAnswer(String question, String answerType, String answer, int submissionStep, long timestamp) {
            super(question, answerType, submissionStep, timestamp);
            this.answer = answer;
        }
    }

    public static class MultiSelectResponseAnswer extends SurveyResponseAnswer {
        public final String answer;

        public MultiSelectResponseAnswer(String question, String answerType, String answer, int submissionStep, long timestamp) {
            super(question, answerType, submissionStep, timestamp);
            this.answer = answer;
        }
    }
}
