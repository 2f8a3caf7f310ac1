package com.evtavo.hdmeasure.models.survey;

/**
 * The backend's answer to a survey submission.
 */
public class SurveyUploadResponse {
    public boolean success;
}
