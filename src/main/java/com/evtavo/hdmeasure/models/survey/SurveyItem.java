package com.evtavo.hdmeasure.models.survey;

import com.evtavo.hdmeasure.survey.AnswerListBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A completed survey waiting in the survey store for upload: the submission id, the survey name,
 * when it was saved, where (null when no fix was had) and the answers.
 */
public class SurveyItem {
    private final int id;
    private final String name;
    private final long timestamp;
    private final Double longitude;
    private final Double latitude;
    private final AnswerListBuilder response;

    public SurveyItem(int id, String name, long timestamp, Double longitude, Double latitude, AnswerListBuilder response) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.response = response;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public AnswerListBuilder getResponse() {
        return response;
    }

    /**
     * The JSON body posted to the submission endpoint, for example
     * {"submission":12,"survey":"video","timestamp":1700000000000,"latitude":51.5,"longitude":-0.1,
     * "answers":[{"question":"q1","answer_type":"boolean","submission_step":1,"timestamp":...,"answer":true}]}.
     * latitude and longitude are left out when there was no fix.
     */
    public String getUploadPayload() {
        Gson gson = new Gson();
        JsonObject payload = new JsonObject();
        payload.addProperty("submission", id);
        payload.addProperty("survey", name);
        payload.addProperty("timestamp", timestamp);
        if (latitude != null && longitude != null) {
            payload.addProperty("latitude", latitude);
            payload.addProperty("longitude", longitude);
        }
        payload.add("answers", gson.toJsonTree(response == null ? null : response.answers));
        return gson.toJson(payload);
    }
}
