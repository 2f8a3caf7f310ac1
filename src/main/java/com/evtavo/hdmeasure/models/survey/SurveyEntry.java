package com.evtavo.hdmeasure.models.survey;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A survey as the backend serves it from the survey check endpoint and as the survey store keeps
 * it: the submission id answers are filed under, the version that decides when it is fetched
 * again, and the questions to show.
 */
public class SurveyEntry {
    /** Id of the submission the answers are uploaded to. */
    public int submission;

    /** Compared with the config's survey_versions; a higher server version is fetched again. */
    public int version;

    /** A personal survey is not tied to a measurement, so no submission id goes into the results. */
    public boolean personal;

    public Definition survey;

    /**
     * The survey's header and its questions, keyed by question id. Gson keeps the key order of the
     * JSON, which is the order the questions are asked in.
     */
    public static class Definition {
        public String header;
        public Map<String, Question> questions;
    }

    /**
     * One question. type is one of SurveyUI.SUPPORTED_QUESTIONS; options (each a one-entry map of
     * stored value to shown label) belong to the multiple_choice and multiple_select types, the
     * yes/no labels to the boolean type. A missing label leaves the widget's own text.
     */
    public static class Question {
        public String type;
        public String title;
        public List<Map<String, String>> options;
        @SerializedName("button_label")
        public String buttonLabel;
        @SerializedName("yes_label")
        public String yesLabel;
        @SerializedName("no_label")
        public String noLabel;
    }
}
