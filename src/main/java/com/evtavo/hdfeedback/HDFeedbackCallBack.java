package com.evtavo.hdfeedback;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Told of HDFeedbackImpl's uploads, issue syncs and issue details, on the main thread.
 */
public interface HDFeedbackCallBack {
   void feedbackHistoryUpdate(JSONArray history);

   void feedbackDetailsUpdate(JSONObject details);

   void startedUploadingFeedback();

   void finishedUploadingFeedback();

   void finishedRegisteringIDisagreeOrKMP(boolean success, String message);
}
