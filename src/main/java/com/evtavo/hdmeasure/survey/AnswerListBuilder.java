/*
 * Converts a map of saved survey answers into a list of SurveyResponseAnswer objects, all within
 * the constructor. Each map key has "a:" removed to form the question id. The answer's runtime
 * type picks which response subclass is built, copying its type, value, submission step and
 * timestamp. The list follows the map's key iteration order.
 */
package com.evtavo.hdmeasure.survey;

import com.evtavo.hdmeasure.models.survey.SurveyResponseAnswer;
import com.evtavo.hdmeasure.survey.answers.Answer;
import com.evtavo.hdmeasure.survey.answers.MultiChoiceAnswer;
import com.evtavo.hdmeasure.survey.answers.MultiSelectAnswer;
import com.evtavo.hdmeasure.survey.answers.StarAnswer;
import com.evtavo.hdmeasure.survey.answers.YesNoAnswer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnswerListBuilder {
    /**
     * Filled once by the constructor. It is public and mutable, and callers read it directly.
     */
    public List<SurveyResponseAnswer> answers = new ArrayList<>();

    AnswerListBuilder(Map<String, Answer> savedAnswers) {
        for (String key : savedAnswers.keySet()) {
            Answer answer = savedAnswers.get(key);
            SurveyResponseAnswer sra = null;
            // Removes every "a:" occurrence, not just a leading one; "a:q1" becomes "q1".
            key = key.replace("a:", "");

            // The instanceof checks run in order, and an answer matching none of them leaves sra
            // null.
            if (answer instanceof YesNoAnswer) {
                YesNoAnswer yna = (YesNoAnswer) answer;
                sra = new SurveyResponseAnswer.YesNoSurveyResponseAnswer(
                        key,
                    answer.getType(),
                    yna.value,
                    answer.getSubmissionStep(),
                    answer.getTimestamp()
                );
            } else if (answer instanceof StarAnswer) {
                StarAnswer sa = (StarAnswer) answer;
                sra = new SurveyResponseAnswer.StarSurveyResponseAnswer(
                        key,
                    answer.getType(),
                    sa.value,
                    answer.getSubmissionStep(),
                    answer.getTimestamp()
                );
            } else if (answer instanceof MultiChoiceAnswer) {
                MultiChoiceAnswer mcq = (MultiChoiceAnswer) answer;
                sra = new SurveyResponseAnswer.MultiChoiceResponseAnswer(
                        key,
                    answer.getType(),
                    mcq.value,
                    answer.getSubmissionStep(),
                    answer.getTimestamp()
                );
            } else if (answer instanceof MultiSelectAnswer) {
                MultiSelectAnswer alm = (MultiSelectAnswer) answer;
                sra = new SurveyResponseAnswer.MultiSelectResponseAnswer(
                    key,
                    answer.getType(),
                    alm.value,
                    answer.getSubmissionStep(),
                    answer.getTimestamp()
                );
            }

            // Unrecognised answer kinds are skipped, so the list can be shorter than the map.
            if (sra != null) {
                this.answers.add(sra);
            }
        }
    }
}
