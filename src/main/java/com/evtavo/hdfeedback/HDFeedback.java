package com.evtavo.hdfeedback;

import java.util.Date;

import org.json.simple.JSONArray;

/**
 * The feedback service the app's screens use: option lists for the report form, queued reports
 * uploaded to the care API, and the history of reports with the states the server gives them.
 */
public interface HDFeedback {
   String[] getIssuesCategories();

   String[][] getIssues();

   String[] getFrequency();

   String[] getLocale();

   String saveFeedback(int issueCat, int issue, int freq, int locale, int q1, int q2,
                       String customer_name_first, String customer_name_last, String customer_email,
                       String customer_mobile, String comments, String issueLocation,
                       Float reported_lat, Float reported_lon, Float phone_lat, Float phone_lon,
                       int led_status, String pushcode, Date feedback_date, boolean contact_customer,
                       String issueDescription, String kmp_type, String[] custom_ids);

   void uploadAllOutstandingItems();

   JSONArray getHistory();

   void getIssueDetails(boolean force);

   boolean displayFeedbackForIssue(String index);

   String getReverseGeocode(float lat, float lon);

   void registerForCallback(HDFeedbackCallBack callBack);

   void deRegisterForCallback();
}
