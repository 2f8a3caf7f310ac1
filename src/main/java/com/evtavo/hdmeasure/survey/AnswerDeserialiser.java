/*
 * Gson deserializer that turns one stored survey answer JSON object into the matching
 * SurveyResponseAnswer subclass, chosen by its answer_type field. Each branch reads the same
 * question, answer_type, submission_step and timestamp fields and differs only in how answer is
 * read: as a boolean, a string or an int. An unknown answer_type falls through every branch, and
 * the raw JsonObject is returned unchanged.
 */
package com.evtavo.hdmeasure.survey;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evtavo.hdmeasure.models.survey.SurveyResponseAnswer;

import java.lang.reflect.Type;

public class AnswerDeserialiser implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The element must be a JSON object; an array or a primitive makes this cast throw.
        JsonObject jsonObject = (JsonObject) json;

        if (jsonObject.get("answer_type").getAsString().equals("boolean")) {
            return new SurveyResponseAnswer.YesNoSurveyResponseAnswer(
                jsonObject.get("question").getAsString(),
                jsonObject.get("answer_type").getAsString(),
                jsonObject.get("answer").getAsBoolean(),
                jsonObject.get("submission_step").getAsInt(),
                jsonObject.get("timestamp").getAsLong()
            );
        } else if (jsonObject.get("answer_type").getAsString().equals("multiple_choice")) {
            return new SurveyResponseAnswer.MultiChoiceResponseAnswer(
                jsonObject.get("question").getAsString(),
                jsonObject.get("answer_type").getAsString(),
                jsonObject.get("answer").getAsString(),
                jsonObject.get("submission_step").getAsInt(),
                jsonObject.get("timestamp").getAsLong()
            );
        } else if (jsonObject.get("answer_type").getAsString().equals("rating_1_to_5")) {
            // rating_1_to_5 reads answer as an int, so a stored 4 becomes a four-star answer.
            return new SurveyResponseAnswer.StarSurveyResponseAnswer(
                jsonObject.get("question").getAsString(),
                jsonObject.get("answer_type").getAsString(),
                jsonObject.get("answer").getAsInt(),
                jsonObject.get("submission_step").getAsInt(),
                jsonObject.get("timestamp").getAsLong()
            );
        } else if (jsonObject.get("answer_type").getAsString().equals("multiple_select")) {
            // multiple_select answers stay a single string here, not a list of choices.
            return new SurveyResponseAnswer.MultiSelectResponseAnswer(
                jsonObject.get("question").getAsString(),
                jsonObject.get("answer_type").getAsString(),
                jsonObject.get("answer").getAsString(),
                jsonObject.get("submission_step").getAsInt(),
                jsonObject.get("timestamp").getAsLong()
            );
        }

        // For unrecognised types the caller receives a JsonObject, not a SurveyResponseAnswer, so
        // it must be ready for either.
        return jsonObject;
    }
}
