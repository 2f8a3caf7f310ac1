package com.evtavo.hdmeasure.survey;

import com.evtavo.hdmeasure.models.survey.SurveyEntry;

/**
 * Told the outcome of Survey.getSurvey, on a background thread.
 */
public interface ISurveyCallback {
    /** The survey was had and every question in it can be shown. */
    void gotSurvey(SurveyEntry surveyEntry);

    /** The survey could not be had from the store or the backend. */
    void failedToGetSurvey();

    /** The survey holds a question type SurveyUI can't show. */
    void invalidSurvey();
}
