/*
 * Records network-issue feedback reports, uploads them, and keeps their server-side issue state in
 * step on the device. Each report is a JSON record in the "testresults" array of the private file
 * ".HDSpeedTestData". Per-report status is kept in the default SharedPreferences under keys such
 * as "user_responded=<index>", "issue_uploaded=<index>" and "message_state=<index>". The private
 * constructor starts InitTask. InitTask waits for HDAuthenticate, migrates stored records, loads
 * localised option arrays from the configuration, then queues UploadTask and an IssueDetailsTask.
 * Those tasks, IssueUpdateTask and KmpSubscribeTask all read-modify-write the same file and
 * preferences. The syncInProgress and issuesFetching flags keep fetches and updates from
 * overlapping, and results reach the UI through the static HDFeedbackCallBack.
 */
package com.evtavo.hdfeedback;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdauthenticate.IHDAuthenticate;
import com.evtavo.shared.entity.HdmobileAFstate;
import com.evtavo.shared.entity.Hdmobilefeedbackissue;
import com.evtavo.shared.entity.InitParams;
import com.evtavo.shared.entity.MainConfig;
import com.evtavo.shared.entity.Session;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Singleton created through getInstance. Most work runs on AsyncTasks whose onPostExecute steps,
 * and the public methods, touch shared fields from the main thread.
 */
public class HDFeedbackImpl implements HDFeedback {
  /**
   * Held statically, so every getInstance call after the first returns this object and ignores its
   * context argument.
   */
  private static HDFeedback instance;
  /**
   * Static, so the one registered callback is shared by every caller; registerForCallback replaces
   * it rather than adding another.
   */
  private static HDFeedbackCallBack callBack;
  /**
   * Written into each new record and into the payload metadata. InitTask also compares it with the
   * stored "autoresolution_version" preference to decide whether stored records need migrating.
   */
  private final int autoresolutionVersion = 2;
  /**
   * Appended to every feedback payload as the password parameter without passing through
   * encodeParam.
   */
  private final String apiPassword = "API_PASSWORD_PLACEHOLDER";
  private Application application;
  private IHDAuthenticate authenticator;
  private HDFeedbackApiImpl api;
  /**
   * Parallel structures filled by loadLocalisedArrays: row i of issueDescriptions and issueCodes
   * belongs to issueCategories[i], and entry [i][j] of one matches [i][j] of the other.
   */
  private String[] issueCategories;
  private String[][] issueDescriptions, issueCodes;
  /**
   * Each *Texts array is shown to the user, and the *Keys array at the same position holds the
   * payload fragment that saveFeedback appends for that choice.
   */
  private String[] frequencyTexts, localeTexts, customQ1Texts, customQ2Texts;
  private String[] frequencyKeys, localeKeys, customQ1Keys, customQ2Keys;
  private String localisationJson;
  /**
   * Parallel lists: a server error code at position i is shown with the text at position i, and
   * they are consulted only when their sizes are equal.
   */
  private List<String> kmpErrorCodes;
  private List<String> kmpErrorTexts;
  /**
   * Maps a display state name to a JSON string holding "t" (text) and "a" (actions);
   * displayFeedbackForIssue parses the string again on each use.
   */
  private JSONObject stateTemplates;
  /**
   * Maps a stored "message_state" value to a display state name; getDisplayState uses it only when
   * it has been loaded.
   */
  private JSONObject messageStateNames;
  /**
   * Rebuilt from scratch by every getHistory call and passed to the callback after each issue
   * sync.
   */
  private JSONArray history;
  /**
   * Identifier sent as feedback_uuid. getIssues replaces it on every call and saveFeedback creates
   * one only when none exists, so reports saved without an intervening getIssues call share one
   * value.
   */
  private String feedbackUuid;
  private String platform = "android";
  private boolean doNotUseAF = false; //global flag from HDAuth
  private boolean afOverride = false; //overrides doNotUseAF
  /**
   * Tri-state result for the callback: null means nothing to report, "" means success, and any
   * other text is a failure message. uploadItem sets it and UploadTask.onPostExecute reports it
   * and resets it to null.
   */
  private String registrationResult;
  /**
   * Set before an IssueDetailsTask is queued and cleared at the end of processIssueDetails, so at
   * most one fetch is outstanding.
   */
  private boolean issuesFetching = false;
  /**
   * Time in milliseconds of the last fetch that passed the 60-second throttle in getIssueDetails.
   */
  private long lastIssueFetchTime = 0;
  /**
   * Volatile because IssueUpdateTask sets it on a background thread while the main thread and
   * IssueDetailsTask read it. It is cleared only in IssueUpdateTask.onPostExecute.
   */
  private volatile boolean syncInProgress = false;

  /**
   * Stored by init.
   */
  public static Params params;

  /**
   * The application context is kept instead of the caller's context. api stays null until
   * InitTask's background step runs, which is why many methods check api before use.
   */
  private HDFeedbackImpl(Context context) {
    this.application = (Application)context.getApplicationContext();
    this.authenticator = HDAuthenticate.Companion.getInstance(context.getApplicationContext());
    new HDFeedbackImpl.InitTask().execute();
  }

  /**
   * Returns the browser_uuid of the first auto-feedback record whose index equals test_index and
   * whose browser_uuid is non-empty. It returns null when the file is empty, unparsable or has no
   * such record.
   */
  private String findBrowserUuid(String test_index) {
    JSONObject json = new JSONObject();
    JSONArray results = null;
    String s = readFile(".HDSpeedTestData");
    String buuid = null;
    if (s.length() > 0) {
      JSONParser p = new JSONParser();
      try {
        json = (JSONObject)p.parse(s);
        results = (JSONArray)json.get("testresults");
        for (int i = 0; i < results.size(); i++) {
          JSONObject obj = (JSONObject)results.get(i);
          // A record with no test_type throws here, and the catch below then ends the whole scan
          // with buuid still null.
          String testType = obj.get("test_type").toString();
          if (testType != null && testType.equals("feedback")
            && obj.get("use_af") != null
            && obj.get("use_af").toString().equals("true")) {
            if (obj.get("browser_uuid") != null
              && !obj.get("browser_uuid").toString().equals("")
              && obj.get("index") != null
              && obj.get("index").toString().equals(test_index)) {
              buuid = obj.get("browser_uuid").toString();
              break;
            }
          }
        }
      }
      catch (Exception e) {
        Log.i("HDFeedback","getBrowserUUIDFromIID exception");
        e.printStackTrace();
      }
    }
    return buuid;
  }

  /**
   * Builds the distinct browser_uuid values of auto-feedback records that have an index and are
   * not marked "Deleted". It returns null rather than an empty array when there are none, which
   * IssueDetailsTask treats as nothing to fetch.
   */
  private String[] collectBrowserUuids() {
    JSONObject json = new JSONObject();
    JSONArray results = null;
    ArrayList<String> buuids = new ArrayList<>();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    String s = readFile(".HDSpeedTestData");
    if (s.length() > 0) {
      JSONParser p = new JSONParser();
      try {
        json = (JSONObject)p.parse(s);
        results = (JSONArray)json.get("testresults");
        for (int i = 0; i < results.size(); i++) {
          JSONObject obj = (JSONObject)results.get(i);
          String testType = obj.get("test_type").toString();
          if (testType != null && testType.equals("feedback")
            && obj.get("use_af") != null
            && obj.get("use_af").toString().equals("true")
            && (obj.get("browser_uuid") != null)) {
            String bui = obj.get("browser_uuid").toString();
            // The duplicate check comes before the index and deletion checks. For example, with
            // two records sharing uuid A where the first is "Deleted", the second still adds A.
            if (!buuids.contains(bui)) {
              if (obj.get("index") != null) {
                // A missing preference defaults to a single space, which is never "Deleted", so
                // reports with no stored status are included.
                String st = prefs.getString("user_responded=" + obj.get("index").toString(), " ");
                if (!st.equals("Deleted")) {
                  buuids.add(bui);
                }
              }
            }
          }
        }
      }
      catch (Exception e) {
        Log.i("HDFeedback","createBrowserUUIDArray exception");
        e.printStackTrace();
      }
    }

    if (buuids.size() > 0) {
      return buuids.toArray(new String[buuids.size()]);
    }
    else {
      return null;
    }
  }

  /**
   * Turns the stored response status into the "flag" that getHistory attaches. No index gives
   * "unsent" and no status gives "sent". "Received" gives "received", or "notified" once
   * "user_notified" is "true". "Unanswered" gives "unanswered", and every other stored value
   * (True, False, KMPRead, AFRead, KMP states) gives "read".
   */
  private String getSentStatus(JSONObject t) {
    String sentStatus;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    if (t.get("index") != null) {
      String st = prefs.getString("user_responded=" + t.get("index").toString(), " ");
      if (st.equals(" ")) {
        sentStatus = "sent";
      }
      else if (st.equals("Received")) {
        sentStatus = "received";
        st = prefs.getString("user_notified=" + t.get("index").toString(), " ");
        if (st.equals("true")) {
          sentStatus = "notified";
        }
      }
      else if (st.equals("Unanswered")) {
        sentStatus = "unanswered";
      }
      else {
        sentStatus = "read";
      }
    }
    else {
      sentStatus = "unsent";
    }
    return sentStatus;
  }

  /**
   * Chooses the key into stateTemplates for a record. A record with an index but an empty or
   * missing browser_uuid gives "earlier_version". Otherwise the "user_responded" value is mapped
   * case by case.
   */
  private String getDisplayState(JSONObject t) {
    String displayState;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    if (t.get("index") != null) {
      if (t.get("browser_uuid") == null
        || t.get("browser_uuid").toString().equals("")) {
        displayState = "earlier_version";
      }
      else {
        String st = prefs.getString("user_responded=" + t.get("index").toString(), " ");
        if (st.equals(" ")) {
          displayState = "awaiting_af";
        }
        else if (st.equals("Received") || st.equals("Unanswered")
          || st.equals("AFRead") || st.equals("KMPRead")) {
          // For answered-or-read statuses the finer message state decides the display state. No
          // stored state gives "yes_no". A stored state, for example "705", is looked up in
          // messageStateNames, and "not_sent" is used when that mapping has not been loaded.
          st = prefs.getString("message_state=" + t.get("index").toString(), " ");
          if (st.equals(" ")) {
            displayState = "yes_no";
          }
          else {
            if (messageStateNames != null) {
              displayState = messageStateNames.get(st).toString();
            }
            else {
              displayState = "not_sent";
            }
          }
        }
        else if (st.equals("KMPPending")) {
          displayState = "tryingtosubscribe_kmp";
        }
        else if (st.equals("KMPSubscribe")) {
          displayState = "awaiting_kmp";
        }
        else if (st.equals("KMPUnsubscribe")) {
          displayState = "unsubscribed_kmp";
        }
        else if (st.equals("KMPRefused")) {
          displayState = "server_rejected_kmp";
        }
        else if (st.equals("False")) {
          displayState = "responded_no";
        }
        else if (st.equals("True")) {
          displayState = "responded_yes";
        }
        else if (st.equals("Deleted")) {
          displayState = "deleted";
        }
        else {
          displayState = "not_sent";
        }
      }
    }
    else {
      displayState = "not_sent";
    }
    return displayState;
  }

  /**
   * Copies the api configuration's init parameters into this object's fields: the doNotUseAF flag,
   * state templates, message-state mapping, KMP error lists, issue arrays and the question option
   * arrays. It returns without change while api is null, and any exception is logged after the
   * fields already assigned keep their new values. Array getters call it lazily whenever their
   * array is still null.
   */
  private void loadLocalisedArrays() {
    if (api == null) {
      return;
    }
    InitParams pms = null;
    JSONParser parser = new JSONParser();
    try {
      if (api.getConfiguration() != null
        && !api.getConfiguration().equals("")) {
        MainConfig config = api.getConfiguration();
        pms = config.getInitParams();

        // Only the exact string "True" disables auto-feedback; any other value, including null,
        // enables it.
        if (pms.getHdmobileDoNotUseAF() != null && pms.getHdmobileDoNotUseAF().equals("True")) {
          doNotUseAF = true;
        }
        else {
          doNotUseAF = false;
        }

        // Text and actions shown for each display state of a report, and the display state of
        // each auto-feedback message state.
        if (pms.getHdmobileAFstates() != null) {
          // Each state's template is stored as a JSON string, for example
          // {"t":"Thanks","a":["ok"]} for a state with that text and one action.
          stateTemplates = new JSONObject();
          for (Map.Entry<String, HdmobileAFstate> state : pms.getHdmobileAFstates().entrySet()) {
            JSONObject template = new JSONObject();
            JSONArray actions = new JSONArray();
            actions.addAll(state.getValue().getA());
            template.put("t", state.getValue().getT());
            template.put("a", actions);
            stateTemplates.put(state.getKey(), template.toJSONString());
          }
        }
        if (pms.getHdmobileAFstatesmapping() != null) {
          messageStateNames = new JSONObject(pms.getHdmobileAFstatesmapping());
        }

        kmpErrorCodes = config.getLocalisationStringList("watchpointExceptionEnumValues");
        kmpErrorTexts = config.getLocalisationStringList("watchpointExceptionEnumTexts");

        if (pms.getBrand() != null) {
          String s = pms.getBrand();
        }

        if (config.getLocalisation().get("healthFeedbackIssueCategory") != null) {
          localisationJson = config.getLocalisation().get("healthFeedbackIssueCategory").toString();
        }

        if (config.getLocalisation().get("healthFeedbackIssueTypes") != null) {
          localisationJson = config.getLocalisation().get("healthFeedbackIssueTypes").toString();
        }

        if (config.getLocalisation().get("healthFeedbackFreq") != null) {
          localisationJson = config.getLocalisation().get("healthFeedbackFreq").toString();
        }

        if (config.getLocalisation().get("healthFeedbackLoc") != null) {
          localisationJson = config.getLocalisation().get("healthFeedbackLoc").toString();
        }

        if (config.getLocalisation().get("healthFeedbackCustq1") != null) {
          localisationJson = config.getLocalisation().get("healthFeedbackCustq1").toString();
        }

        if (config.getLocalisation().get("healthFeedbackCustq2") != null) {
          localisationJson = config.getLocalisation().get("healthFeedbackCustq2").toString();
        }

      }

      // pms stays null when there is no configuration, so none of the arrays below are touched.
      if (pms != null) {
        List<Hdmobilefeedbackissue> iss = pms.getHdmobilefeedbackissues();
        // An empty issue list returns before the frequency, locale and custom question arrays are
        // loaded, leaving them as they were.
        if (iss.size() == 0) {
          return;
        }
        // Each category becomes one row. Item j's description and ekey share position j, so each
        // ekeys list must be at least as long as its items list or the catch below ends the load
        // before anything is assigned.
        String[][] dsc = new String[iss.size()][];
        String[][] cod = new String[iss.size()][];
        String[] cat = new String[iss.size()];
        for (int i = 0; i < iss.size(); i++) {
          Hdmobilefeedbackissue itm = iss.get(i);
          cat[i] = itm.getCategory().toString();
          dsc[i] = new String[itm.getItems().size()];
          cod[i] = new String[itm.getItems().size()];
          for (int j = 0; j < itm.getItems().size(); j++) {
            dsc[i][j] = itm.getItems().get(j).toString();
            cod[i][j] = itm.getEkeys().get(j).toString();
          }
        }
        // The three arrays are assigned together only after every row is built, so they always
        // have matching shapes.
        issueCategories = cat;
        issueDescriptions = dsc;
        issueCodes = cod;

        List<String> temp_items = pms.getHdmobilefeedbackfrequency().getItems();
        List<String> temp_keys = pms.getHdmobilefeedbackfrequency().getKeys();

        // Options are replaced only when texts and keys have the same non-zero length. Otherwise
        // the previous arrays, possibly null, remain.
        if (temp_items.size() == temp_keys.size() && temp_items.size() > 0) {
          String[] items = new String[temp_items.size()];
          String[] keys = new String[temp_keys.size()];
          for (int i = 0; i < temp_items.size(); i++) {
            items[i] = temp_items.get(i);
            keys[i] = temp_keys.get(i);
          }
          frequencyTexts = items;
          frequencyKeys = keys;
        }

        temp_items = pms.getHdmobilefeedbacklocale().getItems();
        temp_keys = pms.getHdmobilefeedbacklocale().getKeys();

        if (temp_items.size() == temp_keys.size() && temp_items.size() > 0) {
          String[] items = new String[temp_items.size()];
          String[] keys = new String[temp_keys.size()];
          for (int i = 0; i < temp_items.size(); i++) {
            items[i] = temp_items.get(i);
            keys[i] = temp_keys.get(i);
          }
          localeTexts = items;
          localeKeys = keys;
        }

        if (pms.getHdmobilefeedbackcustomq1() != null) {
          temp_items = pms.getHdmobilefeedbackcustomq1().getItems();
          temp_keys = pms.getHdmobilefeedbackcustomq1().getKeys();
          if (temp_items.size() == temp_keys.size() && temp_items.size() > 0) {
            String[] items = new String[temp_items.size()];
            String[] keys = new String[temp_keys.size()];
            for (int i = 0; i < temp_items.size(); i++) {
              items[i] = temp_items.get(i);
              keys[i] = temp_keys.get(i);
            }
            customQ1Texts = items;
            customQ1Keys = keys;
          }
        }

        if (pms.getHdmobilefeedbackcustomq2() != null) {
          temp_items = pms.getHdmobilefeedbackcustomq2().getItems();
          temp_keys = pms.getHdmobilefeedbackcustomq2().getKeys();
          if (temp_items.size() == temp_keys.size() && temp_items.size() > 0) {
            String[] items = new String[temp_items.size()];
            String[] keys = new String[temp_keys.size()];
            for (int i = 0; i < temp_items.size(); i++) {
              items[i] = temp_items.get(i);
              keys[i] = temp_keys.get(i);
            }
            customQ2Texts = items;
            customQ2Keys = keys;
          }
        }

      }

    }
    catch (Exception e) {
      e.printStackTrace();
      Log.i("HDFeedback","Array population failed");
    }
  }

  /**
   * Returns the whole file as one string, or "" when it is missing or unreadable; every caller
   * treats "" as no stored data. Lines are joined without separators, which leaves JSON content
   * parseable since newlines there are only whitespace.
   */
  private String readFile(String fname) {
    String s = "";
    try {
      FileInputStream fin = application.openFileInput(fname);
      BufferedReader in = new BufferedReader(new InputStreamReader(fin));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = in.readLine()) != null) {
        sb.append(line);
      }
      s = sb.toString();
      fin.close();
    }
    catch (Exception e) {
    }
    return s;
  }

  /**
   * MODE_PRIVATE replaces the entire file with s. Errors are only printed, so the caller cannot
   * tell whether the write happened.
   */
  private void writeFile(String fname, String s) {
    try {
      FileOutputStream fos = application.openFileOutput(fname, Context.MODE_PRIVATE);
      OutputStreamWriter writer = new OutputStreamWriter(fos);
      writer.write(s);
      writer.flush();
      writer.close();
      fos.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Synchronized so concurrent first calls cannot create two instances, each starting its own
   * InitTask.
   */
  public static synchronized HDFeedback getInstance(Context context) {
    if (instance == null) {
      instance = new HDFeedbackImpl(context);
    }
    return instance;
  }

  /**
   * Stores the parameters statically, independent of any instance.
   */
  public static void init(Params parms) {
    params = parms;
  }

  /**
   * Builds the JSON string sent as the payload's metadata parameter from device, network and
   * report details. The radio type is reported as 20 + 10 × the telephony network type only with
   * READ_PHONE_STATE granted, so type 13 becomes 150, while no permission or no telephony service
   * gives 0. bearer repeats that value unless Wi-Fi is connected, in which case it is 10.
   */
  private String buildPayloadMetadata(Float lat, Float lon, int led_status, String created,
    String feedback_date, String kmp_type, String[] custom_ids) {
    int connectionType = 0;
    TelephonyManager tmgr = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);

    String networkOperator = "0";
    if (tmgr != null) {
      networkOperator = tmgr.getNetworkOperator();
    }
    // An empty operator string, such as when no SIM is present, is sent as "0".
    if (networkOperator == null || networkOperator.equals("")) {
      networkOperator = "0";
    }
    if (tmgr != null) {
      if (ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        if (Build.VERSION.SDK_INT >= 24) {
          connectionType = tmgr.getDataNetworkType();
        }
        else {
          try {
            connectionType = tmgr.getNetworkType();
          }
          catch (SecurityException e) {
            e.printStackTrace();
          }
        }
        // This also runs when getNetworkType threw, so the value stays 0 and becomes 20.
        connectionType = 20 + (connectionType * 10);
      }
      else {
        connectionType = 0;
      }
    }
    else {
      connectionType = 0;
    }

    ConnectivityManager connManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    int bearer = connectionType;
    if (mWifi.isConnected()) {
      bearer = 10;
    }

    // -1 remains when there is no telephony service or no location. A non-GSM location fails the
    // cast, which the catch below absorbs.
    int cellID = -1;
    int lac = -1;

    if (tmgr != null) {
      try {
        GsmCellLocation location = (GsmCellLocation)tmgr.getCellLocation();
        if (location != null) {
          cellID = location.getCid();
          lac = location.getLac();
        }
      }
      catch (Exception e) {
        Log.i("hdCovMap", "Could not obtain cellID or lac");
      }
    }

    JSONObject metadata = new JSONObject();
    metadata.put("phone_model", "" + authenticator.getPhoneModel());
    // The same condition decides use_af "false" in saveFeedback: any KMP type, or the global flag
    // without the override.
    if ((kmp_type != null && !kmp_type.equals("")) ||
      (doNotUseAF && !afOverride)) {
      metadata.put("DoNotUseAF", "True");
    }
    if (kmp_type != null && !kmp_type.equals("")) {
      metadata.put("kmp_type", kmp_type);
    }
    metadata.put("platform", "" + platform);
    metadata.put("android_version", "" + authenticator.getAndroidVersion());
    metadata.put("kmp_af_enabled", "True");
    // Concatenating a null Float yields the text "null", which UploadTask later treats as a bad
    // record when it appears in the stored lat/lon.
    metadata.put("phonescurrentlat", "" + lat);
    metadata.put("phonescurrentlon", "" + lon);
    metadata.put("autoresolution_version", autoresolutionVersion);
    metadata.put("bearer", "" + bearer);
    metadata.put("radio_bearer", "" + connectionType);
    metadata.put("network_operator", "" + networkOperator);
    metadata.put("android_api", "" + authenticator.getAndroidApiVersion());
    metadata.put("cell_id", "" + cellID);
    metadata.put("location_area", "" + lac);
    metadata.put("app_version", "" + authenticator.getAppVersionNumber());
    metadata.put("bundle", "" + application.getPackageName());

    metadata.put("record_created", "" + created);
    metadata.put("feedback_date", "" + feedback_date);

    JSONArray ca = new JSONArray();
    if (custom_ids != null) {
      ca.addAll(Arrays.asList(custom_ids));
    }
    metadata.put("custom_ids", ca);

    // A negative led_status means none and leaves the key out.
    if (led_status >= 0) {
      metadata.put("led_status", led_status);
    }
    return metadata.toString();
  }

  /**
   * Merges the server's issue list into the stored records and the status preferences, running on
   * the main thread from IssueDetailsTask. Each issue with an issue_id and a numeric state from 1
   * to 1099 is matched to an auto-feedback record by index. A matched record is skipped when its
   * updated_utc equals the stored one, and an unmatched issue is imported only when kmp_af_enabled
   * is "True". Whatever the input, including null, it ends by rebuilding the history, notifying
   * the callback and clearing issuesFetching.
   */
  private void processIssueDetails(JSONArray issues) {
    if (issues != null && issues.size() > 0) {
      JSONObject temp = null;
      JSONParser p = new JSONParser();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
      SharedPreferences.Editor editor = prefs.edit();
      JSONObject json = new JSONObject();
      JSONArray results = null;
      String s = readFile(".HDSpeedTestData");
      if (s.length() > 0) {
        try {
          json = (JSONObject)p.parse(s);
          results = (JSONArray)json.get("testresults");
        }
        catch (Exception e) {
          Log.i("HDFeedback","Invalid/absent test data in persistent memory");
          e.printStackTrace();
          results = new JSONArray();
          json.put("testresults", results);
        }
      }
      else {
        results = new JSONArray();
        json.put("testresults", results);
      }
      try {
        for (int i = 0; i < issues.size(); i++) {
          JSONObject issue = (JSONObject)issues.get(i);
          boolean isInExperiment = false;
          if (issue.get("issue_id") != null) {
            String issue_id = issue.get("issue_id").toString();
            temp = null;
            // When the loop ends, temp is the matching record object inside results, or null,
            // because each non-match resets it.
            for (int j = 0; j < results.size(); j++) {
              temp = (JSONObject)results.get(j);
              String testType = temp.get("test_type").toString();
              if (testType != null && testType.equals("feedback") &&
                temp.get("use_af") != null &&
                temp.get("use_af").toString().equals("true") &&
                temp.get("index") != null &&
                temp.get("index").toString().equals(issue_id)) {
                isInExperiment = true;
                break;
              }
              temp = null;
            }
            if (issue.get("state") != null) {
              String state = issue.get("state").toString();
              try {
                int istate = Integer.parseInt(state);
                if (istate > 0 && istate < 1100) {
                  // An already stored record whose server updated_utc equals the stored
                  // "updated_utc=" value has not changed, so it is left alone.
                  if (isInExperiment && temp != null) {
                    String prefsVal = prefs.getString("updated_utc=" + issue_id, " ");
                    if (issue.get("updated_utc") != null && prefsVal.equals(issue.get("updated_utc"))) {
                      temp = null;
                    }
                  }
                  else {
                    if (issue.get("kmp_af_enabled") != null
                      && issue.get("kmp_af_enabled").equals("True")) {
                      // An issue not found locally becomes a new empty record that is filled in
                      // below and appended only if its description resolves.
                      temp = new JSONObject();
                    }
                  }
                  if (temp != null) {
                    // Defaults to "1" when the issue has no autoresolution_version or a
                    // non-numeric one.
                    String aRv = "1";
                    if (issue.get("autoresolution_version") != null) {
                      try {
                        aRv = "" + Integer.parseInt(issue.get("autoresolution_version").toString());
                      }
                      catch (NumberFormatException e) {
                        e.printStackTrace();
                      }
                    }
                    temp.put("autoresolution_version", aRv);
                    temp.put("uploaded", "true");
                    // A new record takes the session's browser uuid, or "" when there is none, and
                    // an empty value makes getDisplayState report "earlier_version".
                    if (temp.get("browser_uuid") == null) {
                      String bUuid = authenticator.getSessionManager().getLoginSession().getBrowserUuid();
                      if (bUuid != null) {
                        temp.put("browser_uuid", bUuid);
                      }
                      else {
                        temp.put("browser_uuid", "");
                      }
                    }
                    temp.put("use_af", "true");
                    temp.put("test_type", "feedback");
                    temp.put("index", "" + issue_id);
                    if (issue.get("updated_utc") != null) {
                      editor.putString("updated_utc=" + issue_id, issue.get("updated_utc").toString());
                    }
                    // af_state stays 0 when the issue has none or it is not numeric, and
                    // "message_state" is stored only when parsing succeeds.
                    int af_state = 0;
                    if (issue.get("autofeedbackState") != null) {
                      try {
                        af_state = Integer.parseInt(issue.get("autofeedbackState").toString());
                        editor.putString("message_state=" + issue_id, "" + af_state);
                      }
                      catch (Exception e) {
                        e.printStackTrace();
                      }
                    }
                    if (issue.get("response") != null) {
                      String response_text = issue.get("response").toString();
                      if (response_text.length() > 0) {
                        editor.putString("message_ref=" + issue_id, "" + response_text);
                      }
                    }
                    // States below 120 clear the stored response, so getSentStatus reports "sent"
                    // and getDisplayState reports "awaiting_af".
                    if (istate < 120) {
                      if (prefs.contains("user_responded=" + issue_id)) {
                        editor.remove("user_responded=" + issue_id);
                      }
                      if (prefs.contains("message_ref=" + issue_id)) {
                        editor.remove("message_ref=" + issue_id);
                      }
                      editor.putString("issue_uploaded=" + issue_id, "true");
                      editor.apply();
                    }
                    else if (istate == 120) {
                      editor.putString("user_responded=" + issue_id, "Received");
                      editor.putString("issue_uploaded=" + issue_id, "false");
                      editor.putString("user_notified=" + issue_id, "false");
                      editor.commit();
                    }
                    else {
                      // Checks run in priority order: the istate values 1030, 1020 and 1010 first,
                      // then af_state 705 or 750, then istate 125 and 130. For example, istate 125
                      // with af_state 705 stores "KMPSubscribe", and istate 130 with af_state 720
                      // stores "KMPRead". Any other state leaves "user_responded" unchanged.
                      if (istate == 1030) {
                        editor.putString("user_responded=" + issue_id, "Deleted");
                      }
                      else if (istate == 1020) {
                        editor.putString("user_responded=" + issue_id, "True");
                      }
                      else if (istate == 1010) {
                        editor.putString("user_responded=" + issue_id, "False");
                      }
                      else if (af_state == 705) {
                        editor.putString("user_responded=" + issue_id, "KMPSubscribe");
                      }
                      else if (af_state == 750) {
                        editor.putString("user_responded=" + issue_id, "KMPRefused");
                      }
                      else if (istate == 125) {
                        editor.putString("user_responded=" + issue_id, "Received");
                      }
                      else if (istate == 130) {
                        // For istate 130, af_state below 700 gives "Unanswered", 700 to 799 gives
                        // "KMPRead", and 800 or more gives "AFRead".
                        if (af_state < 700) {
                          editor.putString("user_responded=" + issue_id, "Unanswered");
                        }
                        else if (af_state >= 700 && af_state < 800) {
                          editor.putString("user_responded=" + issue_id, "KMPRead");
                        }
                        else {
                          editor.putString("user_responded=" + issue_id, "AFRead");
                        }
                      }
                      editor.putString("issue_uploaded=" + issue_id, "true");
                      editor.commit();
                    }

                    if (issue.get("feedback_date") != null) {
                      s = issue.get("feedback_date").toString();
                      // A trailing " UTC" is removed so the date matches the format saveFeedback
                      // stores, which has no suffix.
                      if (s.length() > 4) {
                        if (s.substring(s.length()-4).equals(" UTC")) {
                          s = s.substring(0, s.length()-4);
                        }
                      }
                      temp.put("feedback_date", s);
                    }

                    if (issue.get("lat") != null) {
                      temp.put("lat", issue.get("lat").toString());
                    }

                    if (issue.get("lon") != null) {
                      temp.put("lon", issue.get("lon").toString());
                    }

                    if (issue.get("addressstring") != null) {
                      temp.put("addressstring", issue.get("addressstring").toString());
                    }

                    // The record is written to the file only inside this branch, so an issue
                    // without an issuetype updates the preferences but not the stored record.
                    if (issue.get("issuetype") != null) {
                      if (issueDescriptions == null || issueCodes == null) {
                        loadLocalisedArrays();
                      }
                      // Stored ekeys carry their "&issue=" prefix, so the server's type is turned
                      // into that form before matching. Type 0 with version 2 or above gets an
                      // empty description.
                      s = "&issue=" + issue.get("issuetype").toString();
                      if (s.equals("&issue=0") && Integer.parseInt(aRv) > 1) {
                        temp.put("issuedescription", "");
                        // A matched record is the object held inside results, so writing json
                        // saves its edits, while a new record must first be appended.
                        if (isInExperiment) {
                          writeFile(".HDSpeedTestData", json.toString());
                        }
                        else {
                          results.add(temp);
                          writeFile(".HDSpeedTestData", json.toString());
                        }
                      }
                      else {
                        boolean found = false;
                        int ci = -1;
                        int ri = -1;
                        if (issueCodes != null) {
                          if (issueCodes.length > 0) {
                            // Only the first row of issueCodes is searched. A type not found there
                            // leaves found false, and the record is neither added nor written.
                            for (int k = 0; k < issueCodes[0].length; k++) {
                              if (issueCodes[0][k].equals(s)) {
                                ci = 0;
                                ri = k;
                                break;
                              }
                            }
                          }
                          if (ci >= 0 && ci < issueDescriptions.length) {
                            if (ri >= 0 && ri < issueDescriptions[ci].length) {
                              temp.put("issuedescription", issueDescriptions[ci][ri]);
                              found = true;
                            }
                          }
                        }
                        if (found) {
                          if (isInExperiment) {
                            writeFile(".HDSpeedTestData", json.toString());
                          }
                          else {
                            results.add(temp);
                            writeFile(".HDSpeedTestData", json.toString());
                          }
                        }
                      }
                    }
                  }
                }
              }
              catch (Exception e) {
                e.printStackTrace();
              }

            }
          }
        }

      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Runs even when issues is null, so issuesFetching is cleared after every IssueDetailsTask.
    getHistory();
    if (callBack != null) {
      callBack.feedbackHistoryUpdate(history);
    }
    issuesFetching = false;
  }

  /**
   * Appends obj to the stored records and returns its position, for example 3 when three records
   * already exist. If the stored text does not parse, the file is rewritten holding only this
   * record.
   */
  private int appendTestResult(JSONObject obj) {

    JSONParser p = new JSONParser();
    JSONObject json = new JSONObject();
    JSONArray results = new JSONArray();
    String s = readFile(".HDSpeedTestData");
    if (s.length() > 0) {
      try {
        json = (JSONObject)p.parse(s);
        results = (JSONArray)json.get("testresults");
      }
      catch (Exception e) {
        Log.i("HDFeedback","Invalid/absent test data in persistent memory");
        e.printStackTrace();
        json.put("testresults", results);
      }
    }
    else {
      json.put("testresults", results);
    }
    int index = results.size();
    results.add(obj);
    writeFile(".HDSpeedTestData", json.toString());
    return index;
  }

  /**
   * Returns result.id as text only when success is "True", for example "42" for
   * {"success":"True","result":{"id":42}}. It returns "-1" in every other case, including parse
   * errors, and callers parse the value as an int.
   */
  private String parseResultId(String response) {
    try {
      JSONParser p = new JSONParser();
      JSONObject json = (JSONObject)p.parse(response);
      if (json.get("success") != null) {
        if (json.get("success").toString().equals("True")) {
          if (json.get("result") != null) {
            JSONObject json1 = (JSONObject)json.get("result");
            if (json1.get("id") != null) {
              return json1.get("id").toString();
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return "-1";
  }

  /**
   * Returns the numeric "error" only when success is the string "False", and -1 otherwise. Only
   * ParseException is caught here, so a missing or non-numeric error propagates to the caller.
   */
  private int parseErrorCode(String response) {
    try {
      if (response.length() > 0) {
        JSONParser p = new JSONParser();
        JSONObject json = (JSONObject)p.parse(response);
        if (json.containsKey("success")) {
          if (json.get("success").equals("False")) {
            return ((Number) json.get("error")).intValue();
          }
        }
      }
    }
    catch (ParseException e) {
    }
    return -1;
  }

  // Marks items still pending upload as uploaded
  private void markAllNotUploaded() {
    JSONObject json = new JSONObject();
    JSONArray results = null;
    String s = readFile(".HDSpeedTestData");
    if (s.length() > 0) {
      JSONParser p = new JSONParser();
      try {
        json = (JSONObject)p.parse(s);
        results = (JSONArray)json.get("testresults");
        int n = results.size();
        for (int i = 0; i < n; i++) {
          JSONObject obj = (JSONObject)results.get(i);
          if (obj.get("uploaded") != null) {
            if (obj.get("uploaded").toString().equals("false")) {
              obj.put("uploaded", "true");
            }
          }
        }
        writeFile(".HDSpeedTestData", json.toString());
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Form-encodes as UTF-8, then percent-encodes the characters URLEncoder leaves as they are: "a
   * b.c" becomes "a%20b%2Ec". "VOID" is returned only if UTF-8 were unsupported, which the Java
   * platform rules out.
   */
  private String encodeParam(String param) {
    try {
      return URLEncoder.encode(param, "UTF-8")
        .replace("+", "%20")
        .replace(".", "%2E")
        .replace("*", "%2A")
        .replace("-", "%2D")
        .replace("_", "%5F");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return "VOID";
  }

  /**
   * Finds the auto-feedback record with this index and a browser_uuid, builds its detail object
   * and passes it to the callback. It returns true only when that succeeds. Viewing a "Received"
   * report also marks it read before the details are built.
   */
  public boolean displayFeedbackForIssue(String index) {
    boolean foundFeedback = false;
    String s;
    String htmlText = null;
    String text = "";
    String myIndex = "";
    JSONParser parser = new JSONParser();
    JSONObject details = null, set = null, json = null;
    JSONArray results = null;
    JSONArray actions = new JSONArray();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);

    String content = readFile(".HDSpeedTestData");
    if (content.length() > 0) {
      try {
        json = (JSONObject)parser.parse(content);
        results = (JSONArray)json.get("testresults");
        int size = results.size();
        for (int i = 0; i < size; i++) {
          set = (JSONObject)results.get(i);
          String testType = set.get("test_type").toString();
          if (testType != null && testType.equals("feedback")) {
            if (set.get("use_af") != null
              && set.get("use_af").toString().equals("true")
              && set.get("index") != null
              && set.get("browser_uuid") != null) {
              myIndex = set.get("index").toString();
              if (index.equals(myIndex)) {
                foundFeedback = true;
                break;
              }
            }
          }
          set = null;
        }

        if (foundFeedback && set != null) {

          details = new JSONObject();

          // The server's response text stored by processIssueDetails, or "" when none has been
          // received.
          String feedback_ref = prefs.getString("message_ref=" + myIndex, "");
          String userResponded = prefs.getString("user_responded=" + myIndex, " ");
          if (userResponded.equals("Deleted")) {
            details.put("deleted", "true");
          }
          else {
            details.put("deleted", "false");
          }

          //First check is to decide if awaiting response
          if (userResponded.equals("Received")) {
            userResponded = "Unanswered";
            String st = prefs.getString("message_state=" + index, " ");
            if (!st.equals(" ")) {
              int res_state = Integer.parseInt(st);
              if (res_state >= 700 && res_state < 800) {
                userResponded = "KMPRead";
              }
              else if (res_state == 900) {
                userResponded = "AFRead";
              }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_responded=" + index, userResponded);
            editor.putString("issue_uploaded=" + index, "false");
            editor.apply();
            if (!syncInProgress) {
              IssueUpdateTask uTask = new IssueUpdateTask();
              uTask.execute(index, userResponded);
            }
          }

          String displayState = getDisplayState(set);

          try {
            // A missing template or an unloaded stateTemplates throws here. The catch then leaves
            // text "" and actions empty, and the details are still sent.
            json = (JSONObject)parser.parse(stateTemplates.get(displayState).toString());
            text = json.get("t").toString();
            actions = (JSONArray)json.get("a");
            if (json.containsKey("h")) {
              htmlText = json.get("h").toString();
            }

            // "%s" in the template receives the stored KMP failure text, so "Failed: %s" with
            // message "X" becomes "Failed: X", or "Failed: " when none is stored.
            String kmpFailureMessage = prefs.getString("kmpfailuremessage=" + myIndex, "");
            if (text != null) {
              s = text.replace("%s", kmpFailureMessage);
              text = s;
            }
            if (htmlText != null) {
              s = htmlText.replace("%s", kmpFailureMessage);
              htmlText = s;
            }
          }
          catch (Exception e) {
            Log.i("HDFeedback", "displayFeedbackForIssue: unable to parse JSON");
            e.printStackTrace();
          }

          // The record must hold feedback_date, issuedescription, lat and lon. A missing one
          // throws to the outer catch, so no details are sent and false is returned.
          details.put("feedback_date", set.get("feedback_date").toString());
          details.put("issuedescription", set.get("issuedescription").toString());
          details.put("index", set.get("index").toString());
          details.put("lat", set.get("lat").toString());
          details.put("lon", set.get("lon").toString());

          details.put("response", feedback_ref);
          details.put("text", text);

          if (htmlText != null) {
            details.put("htmlText", htmlText);
          }

          details.put("actions", actions);

          if (callBack != null) {
            callBack.feedbackDetailsUpdate(details);
          }
          return true;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return false;
  }

  /**
   * May still return null when the configuration has not loaded yet or had no usable frequency
   * options.
   */
  @Override
  public String[] getFrequency() {
    if (frequencyTexts == null) {
      loadLocalisedArrays();
    }
    return frequencyTexts;
  }

  /**
   * Rebuilds history from the stored auto-feedback records that have a browser_uuid, leaving out
   * "Deleted" ones and adding a "flag" from getSentStatus. Reports whose issue_uploaded is "false"
   * are resent: "KMPPending" through KmpSubscribeTask without showing details, and any other
   * stored status through IssueUpdateTask unless a sync is running. The flag goes only on the
   * returned objects, not into the file.
   */
  @Override
  public JSONArray getHistory() {
    JSONObject json = new JSONObject();
    JSONArray results = null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    history = new JSONArray();
    String s = readFile(".HDSpeedTestData");
    if (s.length() > 0) {
      JSONParser p = new JSONParser();
      try {
        json = (JSONObject)p.parse(s);
        results = (JSONArray)json.get("testresults");
        int size = results.size();
        for (int i = 0; i < size; i++) {
          JSONObject obj = (JSONObject)results.get(i);
          String testType = obj.get("test_type").toString();
          if (testType != null && testType.equals("feedback")) {
            if (obj.get("use_af") != null
              && obj.get("use_af").toString().equals("true")
              && obj.get("browser_uuid") != null) {
              String st = " ";
              if (obj.get("index") != null) {
                String u = obj.get("index").toString();
                st = prefs.getString("user_responded=" + u, " ");
                s = prefs.getString("issue_uploaded=" + u, " ");
                if (s.equals("false")) {
                  if (st.equals("KMPPending")) {
                    KmpSubscribeTask kTask = new KmpSubscribeTask();
                    kTask.execute(u, "false");
                  }
                  else {
                    if (!st.equals(" ") && !syncInProgress) {
                      IssueUpdateTask uTask = new IssueUpdateTask();
                      uTask.execute(u, st);
                    }
                  }
                }
              }
              if (!st.equals("Deleted")) {
                String sentStatus = getSentStatus(obj);
                obj.put("flag", sentStatus);
                history.add(obj);
              }
            }
          }
        }
      }
      catch (Exception e) {
        // A parse failure or a record without test_type stops the scan, and the history gathered
        // so far is returned.
        Log.i("HDFeedback","Invalid/absent test data in persistent memory");
        e.printStackTrace();
      }
    }
    return history;
  }

  /**
   * Throttled to one fetch per 60 seconds unless force is set: after a fetch at 0 s, a call at 30
   * s returns and a call at 61 s proceeds. The timestamp is updated even when the fetch is then
   * skipped because one is running or api or tokens are missing.
   */
  public void getIssueDetails(boolean force) {
    long time = System.currentTimeMillis();
    if (time - lastIssueFetchTime > 60000 || force) {
      lastIssueFetchTime = time;
    }
    else {
      return;
    }
    if (!issuesFetching) {
      if (api != null && authenticator.getTokens() != null) {
        issuesFetching = true;
        IssueDetailsTask task = new IssueDetailsTask();
        task.execute();
      }
    }
  }

  /**
   * Also starts a new report identity by replacing feedbackUuid, which the next saveFeedback
   * sends.
   */
  @Override
  public String[][] getIssues() {
    if (issueDescriptions == null) {
      loadLocalisedArrays();
    }
    feedbackUuid = UUID.randomUUID().toString().replace("-", "");
    return issueDescriptions;
  }

  @Override
  public String[] getIssuesCategories() {
    if (issueCategories == null) {
      loadLocalisedArrays();
    }
    return issueCategories;
  }

  @Override
  public String[] getLocale() {
    if (localeTexts == null) {
      loadLocalisedArrays();
    }
    return localeTexts;
  }

  /**
   * Returns "" until the API exists and the authenticator has tokens.
   */
  @Override
  public String getReverseGeocode(float lat, float lon) {
    if (api != null && authenticator.getTokens() != null) {
      return api.getReverseGeocode(lat, lon);
    }
    return "";
  }

  /**
   * Builds the form-encoded payload for one report and stores it as a pending record. Nothing is
   * uploaded here; uploadAllOutstandingItems sends it. The returned value is the feedback_uuid
   * sent with it.
   */
  @Override
  public String saveFeedback(int issueCat, int issue, int freq, int locale, int q1,
                             int q2, String customer_name_first, String customer_name_last,
                             String customer_email, String customer_mobile,
                             String comments, String issueLocation,
                             Float reported_lat, Float reported_lon, Float phone_lat,
                             Float phone_lon, int led_status, String pushcode,
                             Date feedback_date, boolean contact_customer,
                             String issueDescription, String kmp_type,
                             String[] custom_ids) {

    //Convert to ekeys
    String issueStr = "";
    // issueCat and issue both -1 select the general "&issue=0". Otherwise the ekey at
    // [issueCat][issue] is used, and each further key is appended only when its index is in range.
    // For example, category 0, issue 2 and frequency 1 append issueCodes[0][2] then
    // frequencyKeys[1].
    if (issueCodes != null && issueCat == -1 && issue == -1) {
      issueStr = issueStr + "&issue=0";
    }
    else if (issueCodes != null && issueCat >= 0 && issueCat < issueCodes.length) {
      if (issue >= 0) {
        issueStr = issueStr + issueCodes[issueCat][issue];
      }
    }
    if (frequencyKeys != null && freq >= 0 && freq < frequencyKeys.length) {
      issueStr = issueStr + frequencyKeys[freq];
    }
    if (localeKeys != null && locale >= 0 && locale < localeKeys.length) {
      issueStr = issueStr + localeKeys[locale];
    }
    if (customQ1Keys != null && q1 >= 0 && q1 < customQ1Keys.length) {
      issueStr = issueStr + customQ1Keys[q1];
    }
    if (customQ2Keys != null && q2 >= 0 && q2 < customQ2Keys.length) {
      issueStr = issueStr + customQ2Keys[q2];
    }

    String contactParam = "";
    if (contact_customer) {
      contactParam = "&customer_wants_contact=True";
    }
    issueStr = issueStr + contactParam;

    // Timestamps are UTC in "yyyy-MM-dd HH:mm:ss". The metadata copies end in " UTC", while the
    // stored record's feedback_date below has no suffix.
    Date reportDate = new Date(System.currentTimeMillis());
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    String nowStr = df.format(reportDate) + " UTC";
    String fdStr = nowStr;
    if (feedback_date != null) {
      fdStr = df.format(feedback_date) + " UTC";
    }

    String metadata = buildPayloadMetadata(phone_lat, phone_lon, led_status, nowStr, fdStr, kmp_type, custom_ids);

    JSONObject json;
    Session session = authenticator.getSessionManager().getLoginSession();
    String browser_uuid = "";
    if (session.getBrowserUuid() != null) {
      browser_uuid = session.getBrowserUuid();
    }
    String uuid = "";
    if (session.getUserUuid() != null) {
      uuid = session.getUserUuid();
    }
    if (feedbackUuid == null) {
      feedbackUuid = UUID.randomUUID().toString().replace("-", "");
    }
    // Free-text values pass through encodeParam, while the coordinates are appended as they are,
    // giving "null" when absent. issueStr already starts each fragment with "&".
    String parameters = "reporting_for=" + 40
      + "&contract_type=" + 0
      + "&reporter_name_first="
      + "&reporter_name_last="
      + "&reporter_email="
      + "&reporter_mobile="
      + "&customer_name_first=" + encodeParam(customer_name_first)
      + "&customer_name_last=" + encodeParam(customer_name_last)
      + "&customer_email=" + encodeParam(customer_email)
      + "&customer_mobile=" + encodeParam(customer_mobile)
      + "&affected_service=" + 0
      + issueStr
      + "&loc_accuracy=" + 0
      + "&Longitude=" + reported_lon
      + "&Latitude=" + reported_lat
      + "&comments=" + encodeParam(comments)
      + "&pushnotificationcode=" + encodeParam(pushcode)
      + "&browser_uuid=" + encodeParam(browser_uuid)
      + "&uuid=" + encodeParam(uuid)
      + "&password=" + apiPassword
      + "&metadata=" + encodeParam(metadata)
      + "&issue_location=" + encodeParam(issueLocation)
      + "&feedback_uuid=" + feedbackUuid;


    json = new JSONObject();

    // Records flagged use_af "false" are skipped by every lookup that requires use_af "true", so
    // they do not appear in the history or in issue sync.
    if ((kmp_type != null && !kmp_type.equals(""))
      || (doNotUseAF && !afOverride)) {
      json.put("use_af", "false");
    }
    else {
      json.put("use_af", "true");
    }
    json.put("test_type", "feedback");
    if (feedback_date != null) {
      json.put("feedback_date", df.format(feedback_date));
    }
    else {
      json.put("feedback_date", df.format(reportDate));
    }
    json.put("payload", parameters);
    json.put("issuedescription", issueDescription);
    json.put("lat", "" + reported_lat);
    json.put("lon", "" + reported_lon);
    json.put("addressstring", issueLocation);
    // "false" is what makes UploadTask send this record.
    json.put("uploaded", "false");
    json.put("autoresolution_version", "" + autoresolutionVersion);
    // Stored so that getHistory and the issue sync can match this report with its browser uuid.
    json.put("browser_uuid", browser_uuid);
    appendTestResult(json);

    return feedbackUuid;
  }

  /**
   * Posts one record's payload and returns the server's id when it is positive, otherwise -1. On
   * success, an "error_kmp" code is turned into its localised text and saved as
   * "kmpfailuremessage=<id>". For the last record of a run with use_af "false" and version 2 or
   * above, registrationResult is set. Server error 6 marks the record uploaded with
   * unrecoverable_error so later runs skip it.
   */
  private int uploadItem(JSONObject obj, boolean last) {
    String content;
    try {
      String resultId;
      content = obj.get("payload").toString();
      content = api.postFeedback(content);
      resultId = parseResultId(content);
      // A failed response parses to -1, so control goes to the error-code branch.
      if (Integer.parseInt(resultId) > 0 && content.length() > 0) {
        String failureMessage = null;
        JSONParser p = new JSONParser();
        try {
          JSONObject json = (JSONObject)p.parse(content);
          if (json.get("error_kmp") != null) {
            if (kmpErrorCodes != null && kmpErrorTexts != null) {
              if (kmpErrorCodes.size() == kmpErrorTexts.size()) {
                String code = json.get("error_kmp").toString();
                // The loop does not stop at a match, so when a code appears twice the later text
                // is the one kept in failureMessage.
                for (int i = 0; i < kmpErrorCodes.size(); i++) {
                  if (kmpErrorCodes.get(i).toString().equals(code)) {
                    failureMessage = kmpErrorTexts.get(i).toString();
                    final String so = failureMessage;
                    try {
                      String bu = resultId;
                      // The preference write is posted to the main thread's looper, since this
                      // method runs on UploadTask's background thread.
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                          SharedPreferences.Editor editor = prefs.edit();
                          editor.putString("kmpfailuremessage=" + bu, so);
                          editor.apply();
                        }
                      });
                    }
                    catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                }
              }
            }
          }

          // last is true only for the final record in the file, for example i == 4 when five
          // records are stored.
          if (last) { //We are on the last upload in the list
            if (obj.get("use_af") != null) {
              if (obj.get("use_af").toString().equals("false")) {
                if (obj.get("autoresolution_version") != null) {
                  try {
                    if (Integer.parseInt(obj.get("autoresolution_version").toString()) >= 2) {
                      //Reported to the callback once the upload run has finished
                      if (failureMessage == null) {
                        registrationResult = "";
                      }
                      else {
                        registrationResult = failureMessage;
                      }
                    }
                  }
                  catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        int errCode = parseErrorCode(content);
        if (errCode == 6) {
          obj.put("uploaded", "true"); //unrecoverable error
          obj.put("unrecoverable_error", true);
        }
      }
      // Parses the response again, giving the same id as above, or -1 for any failure.
      return Integer.parseInt(parseResultId(content));
    }
    catch (Exception e) {
      e.printStackTrace();
      Log.i("HDFeedback", "Error: Bad JSONObject - Check for missing keys");
    }
    return -1;
  }

  /**
   * The callback is told at once that uploading started. UploadTask.onPostExecute reports when it
   * has finished.
   */
  @Override
  public void uploadAllOutstandingItems() {
    if (callBack != null) {
      callBack.startedUploadingFeedback();
    }
    UploadTask task = new UploadTask();
    task.execute();
  }

  /**
   * Replaces any earlier callback, since the field is static.
   */
  @Override
  public void registerForCallback(HDFeedbackCallBack ownerCallBack) {
    callBack = ownerCallBack;
  }

  /**
   * Clears the static callback shared by all callers.
   */
  @Override
  public void deRegisterForCallback() {
    this.callBack = null;
  }

  /**
   * Holder passed to init.
   */
  public static class Params {
    public String name;
  }

  /**
   * Fetches the current server state of the stored issues in the background, then merges it with
   * processIssueDetails on the main thread. It returns null when there is no API, no session
   * browser uuid, no browser uuids to ask about, or no usable response.
   */
  private class IssueDetailsTask extends AsyncTask<Void, Void, JSONArray> {

    @Override
    protected JSONArray doInBackground(Void... params) {
      JSONArray array = null;
      JSONParser parser = new JSONParser();
      // syncInProgress is cleared only in IssueUpdateTask.onPostExecute, so this waits until an
      // update's result has been applied before fetching.
      while (syncInProgress) {
        try {
          Thread.sleep(10);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      Session session = authenticator.getSessionManager().getLoginSession();
      if (api != null && session.getBrowserUuid() != null && !session.getBrowserUuid().equals("")) {

        String[] buuids = collectBrowserUuids();
        if (buuids != null) {
          if (buuids.length > 0) {
            JSONArray array1 = new JSONArray();
            for (int i = 0; i < buuids.length; i++) {
              Log.i("browserUUIDArray", buuids[i]);
              array1.add(buuids[i]);
            }
            JSONObject json = new JSONObject();
            json.put("browser_uuids", array1);
            String json_string = json.toJSONString();
            String response = api.postIssueDetails(json_string);
            if (response.length() > 0) {
              try {
                JSONObject json1 = (JSONObject)parser.parse(response);
                if (json1.get("success") != null) {
                  if (json1.get("success").toString().equals("True")) {
                    if (json1.get("issues") != null) {
                      // The issues value is serialised and parsed again to get a JSONArray.
                      array = (JSONArray)parser.parse(json1.get("issues").toString());
                    }
                  }
                }
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
      return array;
    }

    @Override
    protected void onPostExecute(JSONArray issues) {
      super.onPostExecute(issues);
      processIssueDetails(issues);
    }
  }

  /**
   * Asks the server to subscribe a report. params[0] is the report index and params[1] is "true"
   * to show its details afterwards. Result 1 stores "KMPSubscribe" and result 2 stores
   * "KMPRefused" with the error text. Result 0 (no API, empty response, parse failure, or another
   * success value) changes nothing, so issue_uploaded stays "false" and a later getHistory
   * retries.
   */
  private class KmpSubscribeTask extends AsyncTask<String, Void, Integer> {

    String temp = "";
    String showDetails = "false";
    String failureMessage = "";

    @Override
    protected Integer doInBackground(String... params) {
      int result = 0;

      if (api == null) {
        return result;
      }
      temp = encodeParam(params[0]);
      showDetails = params[1];
      String parameters = "network_issue_id=" + temp;
      String response = api.postKmpSubscribeRequest(parameters);
      if (response.length() > 0) {
        try {
          JSONParser p = new JSONParser();
          JSONObject json = (JSONObject)p.parse(response);
          if (json.get("success") != null) {
            if (json.get("success").toString().equals("True")) {
              result = 1;
            }
            else if (json.get("success").toString().equals("False")) {
              if (json.get("errno") != null) {
                if (kmpErrorCodes != null && kmpErrorTexts != null) {
                  if (kmpErrorCodes.size() == kmpErrorTexts.size()) {
                    String code = json.get("errno").toString();
                    for (int i = 0; i < kmpErrorCodes.size(); i++) {
                      if (kmpErrorCodes.get(i).toString().equals(code)) {
                        // When the error number matches no code, failureMessage stays "" and the
                        // refused state is stored without text.
                        failureMessage = kmpErrorTexts.get(i).toString();
                      }
                    }
                  }
                }
              }
              result = 2; //error, so mark as failed, won't retry
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(Integer i) {
      super.onPostExecute(i);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
      SharedPreferences.Editor editor = prefs.edit();
      if (i == 1) {
        editor.putString("user_responded=" + temp, "KMPSubscribe");
        editor.putString("issue_uploaded=" + temp, "true");
        editor.apply();
        if (showDetails.equals("true")) {
          displayFeedbackForIssue(temp);
        }
      }
      else if (i == 2){
        editor.putString("user_responded=" + temp, "KMPRefused");
        editor.putString("kmpfailuremessage=" + temp, failureMessage);
        editor.putString("issue_uploaded=" + temp, "true");
        // commit writes synchronously before the details are shown.
        editor.commit();
        if (showDetails.equals("true")) {
          displayFeedbackForIssue(temp);
        }
      }
    }
  }

  /**
   * Sends one report's stored status to the server in the background. params[0] is the index and
   * params[1] the status sent as is_closed. It sets syncInProgress for its whole run, and its
   * onPostExecute stores the server's updated_utc and confirms the upload. The preferences are
   * fetched once, when the task is created.
   */
  private class IssueUpdateTask extends AsyncTask<String, Void, JSONArray> {
    Boolean success = false;
    String temp;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);

    @Override
    protected JSONArray doInBackground(String... params) {
      JSONObject json = null;
      JSONArray array = null;
      syncInProgress = true;
      temp = encodeParam(params[0]);
      if (api != null) {
        String buuid = findBrowserUuid(temp);
        if (buuid != null) {
          buuid = encodeParam(buuid);
        }

        Log.i("PostIssueUpdate", "" + buuid);

        Session session = authenticator.getSessionManager().getLoginSession();
        String parameters = "browser_uuid=";
        // When no stored record gives a browser uuid, the session's is used. If both are missing,
        // the text "null" is sent.
        if (buuid == null && session.getBrowserUuid() != null && !session.getBrowserUuid().equals("")) {
          buuid = session.getBrowserUuid();
          buuid = encodeParam(buuid);
        }
        parameters = parameters + buuid;
        parameters = parameters + "&message_ref=" + temp;
        String s = encodeParam(params[1]);
        parameters = parameters + "&is_closed=" + s;
        // The updated_utc stored by earlier syncs is sent only when one exists.
        s = prefs.getString("updated_utc=" + temp, " ");
        if (!s.equals(" ")) {
          s = encodeParam(s);
          parameters = parameters + "&updated_utc=" + s;
        }
        s = api.postIssueUpdate(parameters);
        if (s.length() > 0) {
          try {
            JSONParser p = new JSONParser();
            json = (JSONObject)p.parse(s);
            if (json.get("success") != null) {
              if (json.get("success").toString().equals("True")) {
                success = true;
              }
              if (json.get("issues") != null) {
                array = (JSONArray)p.parse(json.get("issues").toString());
              }
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      return array;
    }

    @Override
    protected void onPostExecute(JSONArray issues) {
      super.onPostExecute(issues);
      // Without an issues array the preferences stay unchanged and issue_uploaded remains "false",
      // so the next getHistory resends the status.
      if (issues != null) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < issues.size(); i++) {
          JSONObject json = (JSONObject)issues.get(i);
          if (json.get("issue_id") != null) {
            if (json.get("issue_id").toString().equals(temp)) {
              if (json.get("updated_utc") != null) {
                editor.putString("updated_utc=" + temp, json.get("updated_utc").toString());
              }
              // issue_uploaded becomes "true" only after a successful response, and only if it was
              // still "false".
              if (success && prefs.getString("issue_uploaded=" + temp, " ").equals("false")) {
                editor.putString("issue_uploaded=" + temp, "true");
              }
              editor.apply();
            }
          }
        }
        // When the server did not accept the update, a full fetch is started to refresh local
        // state. syncInProgress is cleared first so the fetch's wait loop can end.
        if (!success && !issuesFetching) {
          syncInProgress = false;
          issuesFetching = true;
          IssueDetailsTask task = new IssueDetailsTask();
          task.execute();
        }
      }
      syncInProgress = false;
    }
  }

  /**
   * Uploads every feedback record still marked uploaded "false", records the server id as its
   * index, and writes the file back once at the end. Each record needs test_type and uploaded
   * fields; a missing one throws, ends the run and skips the write.
   */
  private class UploadTask extends AsyncTask<Void, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
      Boolean success = false;
      // Load json arrays in file into memory
      String s = readFile(".HDSpeedTestData");
      if (s.length() > 0) {
        JSONParser p = new JSONParser();
        try {
          JSONObject json = (JSONObject)p.parse(s);
          JSONArray results = (JSONArray)json.get("testresults");
          int size = results.size();
          for (int i = 0; i < size; i++) {
            JSONObject obj = (JSONObject)results.get(i);
            String testType = obj.get("test_type").toString();
            String uploaded = obj.get("uploaded").toString();
            if (testType != null && testType.equals("feedback")) {
              // lat and lon were stored by concatenating Floats, so an absent value shows up as
              // the text "null" rather than as a missing key.
              if (obj.get("lon") == null || obj.get("lat") == null
                || obj.get("lon").toString().equals("null") || obj.get("lat").toString().equals("null")) {
                // found a bad record, so mark into void type and skip
                Log.i("HDFeedback", ".UploadAllOutstandingItems() Found a bad record at:" + i);
                // Retyping the record to "void" removes it from every lookup that requires
                // test_type "feedback".
                obj.put("test_type", "void");
                // When the next record has testrun_index 0, is not uploaded and has after_feedback
                // "true", it is marked uploaded along with the voided one.
                int i1 = i + 1;
                if (i1 < size) {
                  JSONObject obj1 = (JSONObject)results.get(i1);
                  int ti = -1;
                  if (obj1.get("testrun_index") != null) {
                    ti = Integer.parseInt(obj1.get("testrun_index").toString());
                  }
                  if (ti == 0) {
                    if (obj1.get("uploaded") != null) {
                      if (obj1.get("uploaded").toString().equals("false")) {
                        if (obj1.get("after_feedback") != null) {
                          if (obj1.get("after_feedback").toString().equals("true")) {
                            obj1.put("uploaded", "true");
                          }
                        }
                      }
                    }
                  }
                }
              }
              else if (uploaded.equals("false")) {
                int ci = uploadItem(obj, i == size - 1);
                if (ci > 0) { //uploaded ok
                  obj.put("uploaded", "true");
                  // The server id becomes the index used by history, the status preference keys
                  // and the issue sync.
                  obj.put("index", "" + ci);
                }
                else {
                  Log.i("UploadAOI", "Item of feedback at index " + i + " could not be uploaded");
                }
              }
            }
          }
          //write the changed results back to disk
          writeFile(".HDSpeedTestData", json.toString());
          success = true;
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return success;
    }

    @Override
    protected void onPostExecute(Boolean res) {
      super.onPostExecute(res);
      if (callBack != null) {
        callBack.finishedUploadingFeedback();
        if (registrationResult != null) {
          if (registrationResult.equals("")) {
            callBack.finishedRegisteringIDisagreeOrKMP(true, "Success");
          }
          else {
            callBack.finishedRegisteringIDisagreeOrKMP(false, registrationResult);
          }
          registrationResult = null;
        }
      }
    }
  }

  /**
   * Waits in the background for HDAuthenticate to finish initialising, then on the main thread
   * migrates stored records, loads the configuration and starts uploading and syncing. It is
   * executed without arguments.
   */
  private class InitTask extends AsyncTask<Context, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Context... params) {
      Log.i("HDFeedback", "doInBackground");
      registrationResult = null;
      // Created here, so api is null until this background step has run.
      api = new HDFeedbackApiImpl(application, authenticator);
      try {
        // Waiting in a loop on the authenticator's lock repeats the check after every wakeup. This
        // relies on the authenticator notifying that lock when it finishes.
        synchronized (authenticator.getInitialisingLock()) {
          while(authenticator.isInitialising()) {
            Log.i("HDFeedback","Waiting for HDAuth to initialise");
            authenticator.getInitialisingLock().wait();
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean response) {
      if (authenticator.isInitialised()) {
        //make changes according to version
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String s = prefs.getString("autoresolution_version", "0");
        // When the stored version differs, "0" (never set) marks every pending record as uploaded,
        // and "1" gives auto-feedback records without a browser_uuid the session's. Any other
        // mismatching value is simply overwritten with "2".
        if (!s.equals("" + autoresolutionVersion)) {
          if (s.equals("0")) {//not set yet
            markAllNotUploaded();
          }
          else if (s.equals("1")) {
            // Load json arrays in file into memory
            s = readFile(".HDSpeedTestData");
            if (s.length() > 0) {
              JSONParser p = new JSONParser();
              try {
                JSONObject json = (JSONObject)p.parse(s);
                JSONArray results = (JSONArray)json.get("testresults");
                int size = results.size();
                boolean write_flag = false;
                for (int i = 0; i < size; i++) {
                  JSONObject obj = (JSONObject)results.get(i);
                  String testType = obj.get("test_type").toString();
                  if (testType != null) {
                    if (testType.equals("feedback")) {
                      if (obj.get("use_af") != null && obj.get("use_af").toString().equals("true")) {
                        if (obj.get("browser_uuid") == null) {
                          Session session = authenticator.getSessionManager().getLoginSession();
                          obj.put("browser_uuid", session.getBrowserUuid());
                          write_flag = true;
                        }
                      }
                    }
                  }
                }
                if (write_flag) {
                  writeFile(".HDSpeedTestData", json.toString());
                }
              }
              catch (Exception e) {
                Log.i("HDFeedback","Invalid/absent test data in persistent memory");
                e.printStackTrace();
              }
            }
          }
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("autoresolution_version", "2");
          editor.apply();
        }

        if (authenticator.getTokens() != null && authenticator.getConfiguration() != null) {
          // The configuration is copied and the arrays reloaded only when it differs from what the
          // API already holds.
          if (api.getConfiguration() == null || !api.getConfiguration().equals(authenticator.getConfiguration())) {
            api.setConfiguration(authenticator.getConfiguration());
            loadLocalisedArrays();
          }
          //Upload outstanding items, then sync the issue details
          UploadTask utask = new UploadTask();
          utask.execute();
          getIssueDetails(true);
          return;
        }
      }
      //No fetching or uploading without tokens
      if (issueDescriptions == null) {
        loadLocalisedArrays();
      }
    }
  }
}
