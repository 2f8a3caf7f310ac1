package com.evtavo.hdmeasure.survey;

/**
 * Told by SurveyUI when the survey is done with, so the dialog or activity showing it can close.
 */
public interface ISurveyUICallbacks {
    void cancel();
}
