/*
 * Acts as the platform's carrier config service. When the system asks for config, it reads a
 * per-package block from the bundled cp_config.json asset and runs runCarrierConfigService. If
 * that returns true, it returns a bundle that turns on VoLTE and Wi-Fi calling keys. Along the way
 * the run makes sure an IMS APN row exists in the telephony provider with the wanted IP protocol,
 * choosing the modern or legacy APN path by API level, and records each result in one JSON
 * payload. Each gate exit and the success path store that payload in shared preferences, in raw
 * form and as a URL-encoded cpjson field stamped in UTC. While the service lives, an in-process
 * broadcast asks the platform to reload carrier config.
 */
package com.evtavo.hdmeasure.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;
import android.service.carrier.CarrierService;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsManager;
import android.telephony.ims.ImsMmTelManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdmeasure.helpers.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform creates and binds instances. The receiver below is active only between onCreate and
 * onDestroy.
 */
public class SampleCarrierConfigService extends CarrierService {

    /**
     * It is registered through LocalBroadcastManager, so only local broadcasts from this app's
     * process reach it. The action is still checked before acting.
     */
    private final BroadcastReceiver configUpdateReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
            Log.d("SampleCarrierConfigService", "STGW2 BroadcastReceiver on receive");
            if ("com.evtavo.hdmobile.services.UPDATE_CARRIER_CONFIG".equals(intent.getAction())) {
                handleConfigUpdate(SampleCarrierConfigService.this);
            }
        }
    };

    public SampleCarrierConfigService() {
        Log.d("SampleCarrierConfigService", "STGW2 Service created");
    }

    /**
     * Forwards to notifyCarrierConfigChanged on the given instance. That call does nothing below
     * API 28 or when the app lacks carrier privileges.
     */
    static void handleConfigUpdate(SampleCarrierConfigService sampleCarrierConfigService) {
        sampleCarrierConfigService.notifyCarrierConfigChanged();
    }

    /**
     * Inserts an IMS APN keyed by carrier_id instead of MCC and MNC; it is used when no IMS APN
     * with that carrier id exists. The two listed carrier ids get the pay-as-you-go name; they are
     * the same ids isPayg always treats as PAYG. Both createdNewAPN and modifiedAPNProtocol mirror
     * the insert result, so runCarrierConfigService counts a failed insert as no APN change, and
     * an error note is added.
     */
    private void createImsApnForCarrierId(ContentResolver contentResolver, Uri apnUri, JSONObject carrierConfigJson,
                                          int carrierId, String protocol) throws JSONException {
        String imsApnName = "Example IMS";
        if (carrierId == 100002 || carrierId == 10002) {
            imsApnName = "Example Pay As You Go IMS";
        }

        Log.d("SampleCarrierConfigService", "STGW2 Creating new IMS APN with carrier_id=" + carrierId + ", protocol=" + protocol);

        ContentValues values = new ContentValues();
        values.put("name", imsApnName);
        values.put("carrier_id", carrierId);
        values.put("carrier_enabled", 1);
        values.put("apn", "ims");
        values.put("type", "ims");
        values.put("protocol", protocol);
        values.put("roaming_protocol", protocol);
        values.put("user_visible", 1);

        // insert returns null when the provider does not create the row. A SecurityException from
        // it propagates to the catch in whichever configure method led here.
        Uri newApnUri = contentResolver.insert(apnUri, values);

        if (newApnUri != null) {
            Log.d("SampleCarrierConfigService", "STGW2 Successfully created IMS APN with ID: " + ContentUris.parseId(newApnUri));
            carrierConfigJson.put("createdNewAPN", true);
            carrierConfigJson.put("modifiedAPNProtocol", true);
        } else {
            Log.e("SampleCarrierConfigService", "STGW2 Failed to create IMS APN");
            carrierConfigJson.put("createdNewAPN", false);
            carrierConfigJson.put("modifiedAPNProtocol", false);
            carrierConfigJson.put("error", "Failed to insert new IMS APN");
        }
    }

    /**
     * Inserts an IMS APN matched only on MCC and MNC, with no mvno fields, so it applies to any
     * SIM on that network whatever its contract. numeric is the plain concatenation: mcc 234 and
     * mnc 10 give 23410. The protocol comes from the caller, which always passes IPV6.
     */
    private void createImsApnForMccMnc(ContentResolver contentResolver, Uri apnUri, JSONObject carrierConfigJson,
                                       String mcc, String mnc, String protocol) throws JSONException {
        Log.d("SampleCarrierConfigService", "STGW2 Creating new IMS APN with MCC=" + mcc + ", MNC=" + mnc + ", protocol=" + protocol + " (covers both PAYM and PAYG)");

        ContentValues values = new ContentValues();
        values.put("name", "Example IMS");
        values.put("carrier_enabled", 1);
        values.put("apn", "ims");
        values.put("type", "ims");
        values.put("mcc", mcc);
        values.put("mnc", mnc);
        values.put("numeric", mcc + mnc);
        values.put("protocol", protocol);
        values.put("roaming_protocol", protocol);
        values.put("user_visible", 1);

        Uri newApnUri = contentResolver.insert(apnUri, values);

        if (newApnUri != null) {
            Log.d("SampleCarrierConfigService", "STGW2 Successfully created IMS APN with ID: " + ContentUris.parseId(newApnUri));
            carrierConfigJson.put("createdNewAPN", true);
            carrierConfigJson.put("modifiedAPNProtocol", true);
        } else {
            Log.e("SampleCarrierConfigService", "STGW2 Failed to create IMS APN");
            carrierConfigJson.put("createdNewAPN", false);
            carrierConfigJson.put("modifiedAPNProtocol", false);
            carrierConfigJson.put("error", "Failed to insert new IMS APN");
        }
    }

    /**
     * Inserts an IMS APN limited by mvno_type gid to SIMs whose GID1 matches the given gid. The
     * name comes from isPayg called with carrier id 0, so only the GID prefix decides it: gid 61
     * gives the pay-as-you-go name, gid 40 the plain one. The gid is the key the caller matched
     * on, so a later applyMccMncGidApn query with the same key finds this row.
     */
    private void createImsApnForGid(ContentResolver contentResolver, Uri apnUri, JSONObject carrierConfigJson,
                                    String mcc, String mnc, String gid, String protocol) throws JSONException {
        String imsApnName = "Example IMS";
        if (isPayg(gid, 0)) {
            imsApnName = "Example Pay As You Go IMS";
        }

        Log.d("SampleCarrierConfigService", "STGW2 Creating new IMS APN with MCC=" + mcc + ", MNC=" + mnc + ", GID=" + gid + ", protocol=" + protocol);

        ContentValues values = new ContentValues();
        values.put("name", imsApnName);
        values.put("carrier_enabled", 1);
        values.put("apn", "ims");
        values.put("type", "ims");
        values.put("mcc", mcc);
        values.put("mnc", mnc);
        values.put("numeric", mcc + mnc);
        values.put("mvno_type", "gid");
        values.put("mvno_match_data", gid);
        values.put("protocol", protocol);
        values.put("roaming_protocol", protocol);
        values.put("user_visible", 1);

        Uri newApnUri = contentResolver.insert(apnUri, values);

        if (newApnUri != null) {
            Log.d("SampleCarrierConfigService", "STGW2 Successfully created IMS APN with ID: " + ContentUris.parseId(newApnUri));
            carrierConfigJson.put("createdNewAPN", true);
            carrierConfigJson.put("modifiedAPNProtocol", true);
        } else {
            Log.e("SampleCarrierConfigService", "STGW2 Failed to create IMS APN");
            carrierConfigJson.put("createdNewAPN", false);
            carrierConfigJson.put("modifiedAPNProtocol", false);
            carrierConfigJson.put("error", "Failed to insert new IMS APN");
        }
    }

    /**
     * Stores the compact JSON under CARRIER_CONFIG_OLD_PAYLOAD only when it differs from the
     * previous payload. It then builds a second form: the same JSON with a created field spliced
     * in, URL-encoded after cpjson=, saved under cpMessageForLogging on every call. Any exception
     * is logged and swallowed, so callers return their own status no matter what happens here.
     */
    private void logCarrierConfigPayload(String oldPayload, JSONObject payload) {
        try {
            String newPayload = payload.toString();
            Log.d("SampleCarrierConfigService", "STGW doCarrierConfigServiceLogging old " + oldPayload);
            Log.d("SampleCarrierConfigService", "STGW doCarrierConfigServiceLogging new " + newPayload);
            // oldPayload was read before this run started, so the comparison is against the
            // previous run. The stored copy has no created field, so two runs with identical
            // results compare equal; null on a first run always stores.
            if (oldPayload == null || !newPayload.equals(oldPayload)) {
                SharedPreferences.Editor edit = PreferenceHelper.getPreferenceEditor(getApplicationContext());
                edit.putString("CARRIER_CONFIG_OLD_PAYLOAD", newPayload);
                edit.apply();
            } else {
                Log.d("SampleCarrierConfigService", "STGW logs are unchanged");
            }

            Date date = new Date(System.currentTimeMillis());
            // Locale.UK pins the digit and field format and the zone is forced to UTC, which is
            // why a fixed +00:00 suffix is appended. A stamp then reads like 12:30:05 +00:00 after
            // the date.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String format = dateFormat.format(date);
            StringBuilder createdBuilder = new StringBuilder();
            createdBuilder.append(format);
            createdBuilder.append(" +");
            createdBuilder.append("00:00");
            String created = createdBuilder.toString();
            // Append the "created" timestamp as the last field of the JSON object
            StringBuilder payloadBuilder = new StringBuilder();
            // Drops the closing brace of the serialized object and appends the created field plus
            // a new brace. Callers always put fields before calling, so the object is never empty
            // and the leading comma still yields valid JSON, e.g. {"a":1} becomes
            // {"a":1,"created":"..."}.
            payloadBuilder.append(newPayload.substring(0, newPayload.length() - 1));
            payloadBuilder.append(",\"created\":\"");
            payloadBuilder.append(created);
            payloadBuilder.append("\"}");
            String timestampedPayload = payloadBuilder.toString();
            Log.d("SampleCarrierConfigService", "STGW doCarrierConfigServiceLogging " + timestampedPayload);
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("cpjson=");
            // Encodes the whole timestamped JSON so it can stand as the value of a form field;
            // quotes, braces and spaces become percent escapes or plus signs.
            messageBuilder.append(URLEncoder.encode(timestampedPayload, "UTF-8"));
            String messageForLogging = messageBuilder.toString();
            Log.d("SampleCarrierConfigService", "STGW messageForLogging " + messageForLogging);
            SharedPreferences.Editor messageEdit = PreferenceHelper.getPreferenceEditor(getApplicationContext());
            messageEdit.putString("cpMessageForLogging", messageForLogging);
            messageEdit.apply();
        } catch (Exception e) {
            Log.e("SampleCarrierConfigService", "Error in doCarrierConfigServiceLogging", e);
        }
    }

    /**
     * Reads on from the cursor's current position, before the first row when called from
     * configureApnsModern. It returns the first row whose mvno_match_data, compared upper-cased,
     * is a prefix of the SIM GID. Example: SIM GID 99AB and APN GID 99a become 99A, which equals
     * the first three SIM characters, so it matches; APN GID 99ABC is longer than the SIM GID and
     * is skipped. Null or empty match data is ignored. The caller must pass a non-null SIM GID and
     * closes the cursor.
     */
    private GidMatch findMatchingGidApn(Cursor cursor, String simGid) {
        String simGidUpper = simGid.toUpperCase();
        Log.d("SampleCarrierConfigService", "STGW2 Searching for GID match, SIM GID=" + simGidUpper);

        while (cursor.moveToNext()) {
            // A column missing from the result gives -1, and that row is skipped.
            int gidIndex = cursor.getColumnIndex("mvno_match_data");
            if (gidIndex >= 0) {
                String rawApnGid = cursor.getString(gidIndex);
                if (rawApnGid != null && !rawApnGid.isEmpty()) {
                    String apnGid = rawApnGid.toUpperCase();
                    int apnGidLength = apnGid.length();

                    Log.d("SampleCarrierConfigService", "STGW2 Checking APN GID=" + apnGid + " (length=" + apnGidLength + ")");

                    // The APN's GID matches when it is a prefix of the SIM's GID
                    if (simGidUpper.length() >= apnGidLength) {
                        String simGidPrefix = simGidUpper.substring(0, apnGidLength);
                        Log.d("SampleCarrierConfigService", "STGW2 Comparing APN GID=" + apnGid + " with SIM GID prefix=" + simGidPrefix);

                        if (simGidPrefix.equals(apnGid)) {
                            Log.d("SampleCarrierConfigService", "STGW2 GID MATCH FOUND: APN GID=" + rawApnGid + " matches SIM GID prefix=" + simGidPrefix);
                            return new GidMatch(apnGid);
                        } else {
                            Log.d("SampleCarrierConfigService", "STGW2 No match: " + simGidPrefix + " != " + apnGid);
                        }
                    } else {
                        Log.d("SampleCarrierConfigService", "STGW2 SIM GID too short (length=" + simGidUpper.length() + ") for APN GID length=" + apnGidLength);
                    }
                }
            }
        }

        Log.d("SampleCarrierConfigService", "STGW2 No GID match found for SIM GID=" + simGid);
        return null;
    }

    /**
     * Path for API 29 and up. It reads the SIM MCC, MNC and GID1, stops for the listed GID
     * prefixes, and records PAYG or PAYM and the mvno fields in both preferences and the result.
     * It then looks for the default data APN by the most specific key that exists: carrier_id
     * first, then MCC+MNC with a GID prefix match, then MCC+MNC alone. It keys the IMS APN the
     * same way. When nothing is found it falls back to the carrier_id form. The key used lands in
     * default_apn_specificity.
     */
    private void configureApnsModern(JSONObject result, int carrierId) throws JSONException {
        Log.d("SampleCarrierConfigService", "STGW2 handleApnConfiguration29Plus: Starting APN configuration for carrier_id=" + carrierId);

        Uri apnUri = Uri.parse("content://telephony/carriers");
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService("phone");

        String simOperator = telephonyManager.getSimOperator();
        // The SIM operator string is MCC followed by MNC: 23415 splits into 234 and 15. A string
        // of exactly three characters gives an empty MNC; anything shorter falls back to both
        // defaults.
        String mcc = simOperator.length() >= 3 ? simOperator.substring(0, 3) : "234";
        String mnc = simOperator.length() >= 3 ? simOperator.substring(3) : "10";
        String gid = telephonyManager.getGroupIdLevel1();
        // The first two GID1 characters, upper-cased; null when GID1 is absent or shorter than two
        // characters.
        String gidShort = (gid != null && gid.length() >= 2) ? gid.substring(0, 2).toUpperCase() : null;

        Log.d("SampleCarrierConfigService", "STGW2 SIM Details: MCC=" + mcc + ", MNC=" + mnc + ", GID1=" + gid + ", GID1_short=" + gidShort + ", carrier_id=" + carrierId);
        result.put("sim_mcc", mcc);
        result.put("sim_mnc", mnc);
        result.put("sim_gid1", gid);

        // SIMs with these GID prefixes belong to MVNOs and must not be configured
        if (gid != null && !gid.isEmpty()) {
            // The prefixes are tested on the upper-cased GID, so lower-case GID1 values match too.
            // The early return leaves contract_type, the mvno fields and default_apn_specificity
            // out of the result and does not touch preferences.
            String upperGid = gid.toUpperCase();
            if (upperGid.startsWith("508") || upperGid.startsWith("0A") || upperGid.startsWith("520") ||
                upperGid.startsWith("537") || upperGid.startsWith("519")) {
                Log.d("SampleCarrierConfigService", "STGW2 MVNO SIM detected (GID=" + gidShort + "), aborting");
                result.put("notes", "MVNO SIM detected - carrier privileges should not be granted");
                result.put("createdNewAPN", false);
                result.put("modifiedAPNProtocol", false);
                return;
            }
        }

        // isPayg checks the carrier id first, so a listed carrier id makes the SIM PAYG whatever
        // its GID says.
        boolean payg = isPayg(gid, carrierId);
        String contractType = payg ? "PAYG" : "PAYM";
        Log.d("SampleCarrierConfigService", "STGW2 Contract Type: " + contractType);
        result.put("contract_type", contractType);

        // Overwritten on every run that passes the GID check and cleared to empty strings when the
        // SIM has no GID1, so values saved for an earlier SIM do not linger.
        SharedPreferences.Editor edit = PreferenceHelper.getPreferenceEditor(getApplicationContext());
        if (gid != null && !gid.isEmpty()) {
            edit.putString("MVNO_TYPE", "gid");
            edit.putString("MVNO_MATCH_DATA", gid);
            result.put("mvno_type", "gid");
            result.put("mvno_match_data", gid);
        } else {
            edit.putString("MVNO_TYPE", "");
            edit.putString("MVNO_MATCH_DATA", "");
            result.put("mvno_type", "");
            result.put("mvno_match_data", "");
        }
        edit.apply();

        try {
            // Each lookup cursor is closed before the apply method opens its own. A null cursor
            // from the provider counts the same as no match.
            Cursor cursor = queryDefaultApnByCarrierId(contentResolver, apnUri, carrierId);
            if (cursor != null && cursor.moveToFirst()) {
                Log.d("SampleCarrierConfigService", "STGW2 Found default APN with carrier_id=" + carrierId);
                result.put("default_apn_specificity", "carrier_id");
                cursor.close();
                applyCarrierIdApn(contentResolver, apnUri, result, carrierId, payg);
                return;
            }
            if (cursor != null) {
                cursor.close();
            }

            // Tried only for a non-empty GID1, since findMatchingGidApn upper-cases the SIM GID
            // and would throw on null.
            if (gid != null && !gid.isEmpty()) {
                Cursor gidCursor = queryDefaultApnByMccMncGid(contentResolver, apnUri, mcc, mnc, gidShort);
                if (gidCursor != null) {
                    GidMatch gidMatch = findMatchingGidApn(gidCursor, gid);
                    gidCursor.close();
                    if (gidMatch != null) {
                        Log.d("SampleCarrierConfigService", "STGW2 Found default APN with MCC+MNC+GID (APN GID=" + gidMatch.gid + ")");
                        result.put("default_apn_specificity", "mcc_mnc_gid");
                        // The matched APN GID, not the SIM's, becomes the IMS key. SIM GID 99AB
                        // matched by default APN GID 99 looks for, or creates, an IMS APN with
                        // match data 99, and records apn_gid_length 2.
                        result.put("apn_gid_length", gidMatch.gid.length());
                        applyMccMncGidApn(contentResolver, apnUri, result, mcc, mnc, gidMatch.gid, payg);
                        return;
                    }
                }
            }

            // This lookup only accepts rows with no mvno_type, so GID-limited APNs of other groups
            // on the same network are not taken as this SIM's default.
            Cursor mccMncCursor = queryDefaultApnByMccMnc(contentResolver, apnUri, mcc, mnc);
            if (mccMncCursor != null && mccMncCursor.moveToFirst()) {
                Log.d("SampleCarrierConfigService", "STGW2 Found default APN with MCC+MNC only");
                result.put("default_apn_specificity", "mcc_mnc");
                mccMncCursor.close();
                applyMccMncApn(contentResolver, apnUri, result, mcc, mnc);
            } else {
                if (mccMncCursor != null) {
                    mccMncCursor.close();
                }
                Log.d("SampleCarrierConfigService", "STGW2 No default APN found, defaulting to carrier_id approach");
                result.put("default_apn_specificity", "none_found");
                // The fallback keys the new IMS APN by carrier_id even though no default APN uses
                // that key; the protocol still follows the PAYG result.
                applyCarrierIdApn(contentResolver, apnUri, result, carrierId, payg);
            }

        } catch (SecurityException e) {
            // The provider may raise SecurityException from query, insert or update. It is caught
            // so the run still finishes and reports the failure in notes and error. A
            // JSONException still propagates to runCarrierConfigService.
            Log.e("SampleCarrierConfigService", "STGW2 SecurityException when accessing APNs - device (likely Samsung) blocks APN access even with carrier privileges", e);
            result.put("notes", "SecurityException: Device blocks APN access");
            result.put("createdNewAPN", false);
            result.put("modifiedAPNProtocol", false);
            result.put("error", "SecurityException: " + e.getMessage());
        }
    }

    /**
     * Path below API 29. In practice it runs only on API 28, because runCarrierConfigService
     * returns earlier below 28. It matches the modern path for SIM details, the GID abort and
     * preferences, but it never uses carrier_id. A GID-limited default APN must equal the
     * two-character gidShort, and the final fallback creates an MCC+MNC IMS APN.
     */
    private void configureApnsLegacy(JSONObject result, int carrierId) throws JSONException {
        Log.d("SampleCarrierConfigService", "STGW2 handleApnConfigurationLegacy: Starting APN configuration for carrier_id=" + carrierId);

        Uri apnUri = Uri.parse("content://telephony/carriers");
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService("phone");
        String simOperator = telephonyManager.getSimOperator();

        String mcc = simOperator.length() >= 3 ? simOperator.substring(0, 3) : "234";
        String mnc = simOperator.length() >= 3 ? simOperator.substring(3) : "10";
        String gid = telephonyManager.getGroupIdLevel1();
        String gidShort = (gid != null && gid.length() >= 2) ? gid.substring(0, 2).toUpperCase() : null;

        Log.d("SampleCarrierConfigService", "STGW2 Legacy - SIM Details: MCC=" + mcc + ", MNC=" + mnc + ", GID1=" + gid + ", GID1_short=" + gidShort);
        result.put("sim_mcc", mcc);
        result.put("sim_mnc", mnc);
        result.put("sim_gid1", gid);

        // SIMs with these GID prefixes belong to MVNOs and must not be configured
        if (gid != null && !gid.isEmpty()) {
            String upperGid = gid.toUpperCase();
            if (upperGid.startsWith("508") || upperGid.startsWith("0A") || upperGid.startsWith("520") ||
                upperGid.startsWith("537") || upperGid.startsWith("519")) {
                Log.d("SampleCarrierConfigService", "STGW2 Legacy - MVNO SIM detected (GID=" + gidShort + "), aborting");
                result.put("notes", "MVNO SIM detected - carrier privileges should not be granted");
                result.put("createdNewAPN", false);
                result.put("modifiedAPNProtocol", false);
                return;
            }
        }

        boolean payg = isPayg(gid, carrierId);
        String contractType = payg ? "PAYG" : "PAYM";
        Log.d("SampleCarrierConfigService", "STGW2 Legacy - Contract Type: " + contractType);
        result.put("contract_type", contractType);

        SharedPreferences.Editor edit = PreferenceHelper.getPreferenceEditor(getApplicationContext());
        if (gid != null && !gid.isEmpty()) {
            edit.putString("MVNO_TYPE", "gid");
            edit.putString("MVNO_MATCH_DATA", gid);
            result.put("mvno_type", "gid");
            result.put("mvno_match_data", gid);
        } else {
            edit.putString("MVNO_TYPE", "");
            edit.putString("MVNO_MATCH_DATA", "");
            result.put("mvno_type", "");
            result.put("mvno_match_data", "");
        }
        edit.apply();

        try {
            // Exact equality on two upper-cased characters: a default APN stored with match data
            // 99 matches SIM GID 99AB, but one stored as 99A does not, unlike the prefix scan of
            // the modern path.
            if (gidShort != null && !gidShort.isEmpty()) {
                Cursor cursor = contentResolver.query(apnUri, null, "(type LIKE ? OR type LIKE ?) AND mcc = ? AND mnc = ? AND mvno_type = ? AND mvno_match_data = ?",
                        new String[]{"%default%", "%internet%", mcc, mnc, "gid", gidShort}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d("SampleCarrierConfigService", "STGW2 Legacy - Found default APN with MCC+MNC+GID");
                    result.put("default_apn_specificity", "mcc_mnc_gid");
                    cursor.close();
                    applyMccMncGidApn(contentResolver, apnUri, result, mcc, mnc, gidShort, payg);
                    return;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            Cursor mccMncCursor = queryDefaultApnByMccMnc(contentResolver, apnUri, mcc, mnc);
            if (mccMncCursor != null && mccMncCursor.moveToFirst()) {
                Log.d("SampleCarrierConfigService", "STGW2 Legacy - Found default APN with MCC+MNC only");
                result.put("default_apn_specificity", "mcc_mnc");
                mccMncCursor.close();
                applyMccMncApn(contentResolver, apnUri, result, mcc, mnc);
            } else {
                if (mccMncCursor != null) {
                    mccMncCursor.close();
                }
                Log.d("SampleCarrierConfigService", "STGW2 Legacy - No default APN found, defaulting to MCC+MNC approach");
                result.put("default_apn_specificity", "none_found");
                // Both branches make the same call; only default_apn_specificity tells them apart.
                applyMccMncApn(contentResolver, apnUri, result, mcc, mnc);
            }

        } catch (SecurityException e) {
            Log.e("SampleCarrierConfigService", "STGW2 Legacy - SecurityException when accessing APNs - device (likely Samsung) blocks APN access even with carrier privileges", e);
            result.put("notes", "SecurityException: Device blocks APN access");
            result.put("createdNewAPN", false);
            result.put("modifiedAPNProtocol", false);
            result.put("error", "SecurityException: " + e.getMessage());
        }
    }

    /**
     * Finds an IMS APN with apn ims for this carrier_id and sets its protocol, or creates one when
     * none exists. Only the first matching row is read and updated, so any further duplicates keep
     * their protocol.
     */
    private void applyCarrierIdApn(ContentResolver cr, Uri uri, JSONObject response, int carrierId, boolean payg) throws JSONException {
        Log.d("SampleCarrierConfigService", "STGW2 handleImsApnWithCarrierId: carrier_id=" + carrierId + ", isPayg=" + payg);

        Cursor cursor = cr.query(uri, null, "type LIKE ? AND apn = ? AND carrier_id = ?",
                new String[]{"%ims%", "ims", String.valueOf(carrierId)}, null);

        // PAYG SIMs get IPV6 and all others IPV4V6; a SIM with GID1 starting 61 and an unlisted
        // carrier id gets IPV6.
        String protocol = payg ? "IPV6" : "IPV4V6";

        // finally closes the cursor even when updateImsApnProtocol throws a JSONException or a
        // provider exception.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                updateImsApnProtocol(cr, uri, cursor, response, protocol);
            } finally {
                cursor.close();
            }
        } else {
            // Closed before the insert. The create method then reports through createdNewAPN and
            // modifiedAPNProtocol.
            if (cursor != null) cursor.close();
            createImsApnForCarrierId(cr, uri, response, carrierId, protocol);
        }
    }

    /**
     * Unlike the other two apply methods, this one always targets IPV6 whatever the contract type.
     * It looks only at rows with no mvno_type, the same kind createImsApnForMccMnc inserts, so a
     * repeat run updates that row instead of inserting another.
     */
    private void applyMccMncApn(ContentResolver cr, Uri uri, JSONObject response, String mcc, String mnc) throws JSONException {
        Log.d("SampleCarrierConfigService", "STGW2 handleImsApnWithMccMnc: MCC=" + mcc + ", MNC=" + mnc);

        Cursor cursor = cr.query(uri, null, "type LIKE ? AND apn = ? AND mcc = ? AND mnc = ? AND (mvno_type IS NULL OR mvno_type = '')",
                new String[]{"%ims%", "ims", mcc, mnc}, null);

        if (cursor != null && cursor.moveToFirst()) {
            try {
                updateImsApnProtocol(cr, uri, cursor, response, "IPV6");
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) cursor.close();
            createImsApnForMccMnc(cr, uri, response, mcc, mnc, "IPV6");
        }
    }

    /**
     * Matches IMS rows whose mvno_match_data equals the passed GID exactly; that is the value
     * createImsApnForGid writes, so a second run with the same key finds the row it made. PAYG
     * gets IPV6, others IPV4V6.
     */
    private void applyMccMncGidApn(ContentResolver cr, Uri uri, JSONObject response, String mcc, String mnc, String gidShort, boolean payg) throws JSONException {
        Log.d("SampleCarrierConfigService", "STGW2 handleImsApnWithMccMncGid: MCC=" + mcc + ", MNC=" + mnc + ", GID=" + gidShort + ", isPayg=" + payg);

        Cursor cursor = cr.query(uri, null, "type LIKE ? AND apn = ? AND mcc = ? AND mnc = ? AND mvno_type = ? AND mvno_match_data = ?",
                new String[]{"%ims%", "ims", mcc, mnc, "gid", gidShort}, null);

        String protocol = payg ? "IPV6" : "IPV4V6";

        if (cursor != null && cursor.moveToFirst()) {
            try {
                updateImsApnProtocol(cr, uri, cursor, response, protocol);
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) cursor.close();
            createImsApnForGid(cr, uri, response, mcc, mnc, gidShort, protocol);
        }
    }

    // Pay-as-you-go SIMs are recognised by carrier id or by GID1 prefix
    private boolean isPayg(String gid, int carrierId) {
        // The carrier id is checked first. With carrier id 0, GID 85F0 returns true by its 85
        // prefix, GID 40 returns false, and a null or empty GID returns false.
        if (carrierId == 100002 || carrierId == 10002) {
            return true;
        }

        if (gid == null || gid.isEmpty()) {
            return false;
        }

        gid = gid.toUpperCase();
        return gid.startsWith("99") || gid.startsWith("61") || gid.startsWith("67") || gid.startsWith("85");
    }

    /**
     * Linear scan using org.json getInt, which coerces numeric strings, so an entry "42" matches
     * 42. Entries that cannot be read as an int are skipped instead of ending the search.
     */
    private boolean jsonArrayContainsInt(JSONArray array, int value) {
        for (int index = 0; index < array.length(); index++) {
            try {
                if (array.getInt(index) == value) {
                    return true;
                }
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * Compares with equals on the stored element, so only the same type and exact value match. For
     * model strings this includes case and the single space between manufacturer and model.
     */
    private boolean jsonArrayContainsValue(JSONArray array, Object value) {
        for (int index = 0; index < array.length(); index++) {
            try {
                if (array.get(index).equals(value)) {
                    return true;
                }
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * Reads the whole asset and parses it as one JSON object. On a read or parse failure the empty
     * object is returned, so the package lookup in onLoadConfig throws and no overrides are set.
     */
    private JSONObject loadCarrierConfigJson() {
        JSONObject config = new JSONObject();
        try {
            InputStream stream = getAssets().open("cp_config.json");
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            config = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            Log.d("SampleCarrierConfigService", "STGW2 cp_config.json loaded successfully");
        } catch (IOException | JSONException e) {
            Log.e("SampleCarrierConfigService", "STGW2 Error loading cp_config.json", e);
        }
        return config;
    }

    /**
     * Asks the platform to reload carrier config for the default subscription. It is skipped below
     * API 28 and when the app lacks carrier privileges; notifyConfigChangedForSubId is a call that
     * needs those privileges.
     */
    private void notifyCarrierConfigChanged() {
        Log.d("SampleCarrierConfigService", "STGW notifyCarrierConfigChanged");
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        if (((TelephonyManager) getApplicationContext().getSystemService("phone")).hasCarrierPrivileges()) {
            CarrierConfigManager carrierConfigManager = (CarrierConfigManager) getSystemService("carrier_config");
            // getSystemService may return null for this service name; then there is nothing to
            // notify.
            if (carrierConfigManager == null) {
                return;
            }
            carrierConfigManager.notifyConfigChangedForSubId(SubscriptionManager.getDefaultSubscriptionId());
        }
    }

    /**
     * Default data APNs are rows whose type list contains default or internet. The surrounding %
     * lets LIKE match inside comma-separated lists such as default,supl.
     */
    private Cursor queryDefaultApnByCarrierId(ContentResolver cr, Uri uri, int carrierId) {
        return cr.query(uri, null, "(type LIKE ? OR type LIKE ?) AND carrier_id = ?",
                new String[]{"%default%", "%internet%", String.valueOf(carrierId)}, null);
    }

    /**
     * Excludes rows with any mvno_type, so APNs limited to GID or other MVNO groups are not
     * counted as the network-wide default.
     */
    private Cursor queryDefaultApnByMccMnc(ContentResolver cr, Uri uri, String mcc, String mnc) {
        return cr.query(uri, null, "(type LIKE ? OR type LIKE ?) AND mcc = ? AND mnc = ? AND (mvno_type IS NULL OR mvno_type = '')",
                new String[]{"%default%", "%internet%", mcc, mnc}, null);
    }

    /**
     * Returns the default APNs on the network with mvno_type gid. The per-row GID comparison is
     * left to findMatchingGidApn, which tests each row's match data as a prefix of the SIM GID.
     */
    private Cursor queryDefaultApnByMccMncGid(ContentResolver cr, Uri uri, String mcc, String mnc, String gidShort) {
        return cr.query(uri, null, "(type LIKE ? OR type LIKE ?) AND mcc = ? AND mnc = ? AND mvno_type = ?",
                new String[]{"%default%", "%internet%", mcc, mnc, "gid"}, null);
    }

    /**
     * Works on the row the cursor currently points at. createdNewAPN is false because the row
     * already exists. The row is rewritten unless both protocol and roaming_protocol already equal
     * the target, so protocol IPV6 with roaming IPV4V6 and target IPV6 still updates. The update
     * is by _id, so only this row changes.
     */
    private void updateImsApnProtocol(ContentResolver cr, Uri uri, Cursor cursor, JSONObject response, String targetProtocol) throws JSONException {
        response.put("createdNewAPN", false);
        int apnId = cursor.getInt(cursor.getColumnIndex("_id"));
        String currentProtocol = cursor.getString(cursor.getColumnIndex("protocol"));
        String currentRoamingProtocol = cursor.getString(cursor.getColumnIndex("roaming_protocol"));

        if (currentProtocol != null && currentRoamingProtocol != null &&
            targetProtocol.equals(currentProtocol) && targetProtocol.equals(currentRoamingProtocol)) {
            Log.d("SampleCarrierConfigService", "STGW2 IMS APN protocols already correct: " + targetProtocol);
            response.put("modifiedAPNProtocol", false);
        } else {
            Log.d("SampleCarrierConfigService", "STGW2 Updating IMS APN protocols to: " + targetProtocol);
            ContentValues values = new ContentValues();
            values.put("protocol", targetProtocol);
            values.put("roaming_protocol", targetProtocol);

            // A count of 0 means the provider changed nothing; that is reported as an error field,
            // not thrown.
            int rowsUpdated = cr.update(uri, values, "_id=?", new String[]{String.valueOf(apnId)});
            if (rowsUpdated > 0) {
                Log.d("SampleCarrierConfigService", "STGW2 IMS APN protocols updated successfully");
                response.put("modifiedAPNProtocol", true);
            } else {
                Log.e("SampleCarrierConfigService", "STGW2 Failed to update IMS APN protocols");
                response.put("modifiedAPNProtocol", false);
                response.put("error", "Failed to update IMS APN protocols");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only logs. The binder comes from CarrierService, and the platform calls onLoadConfig
        // through it.
        Log.d("SampleCarrierConfigService", "STGW2 Carrier Privs: Service bound");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so update broadcasts are acted on only
        // while this service exists.
        IntentFilter intentFilter = new IntentFilter("com.evtavo.hdmobile.services.UPDATE_CARRIER_CONFIG");
        LocalBroadcastManager.getInstance(this).registerReceiver(configUpdateReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configUpdateReceiver);
    }

    @Override
    public PersistableBundle onLoadConfig(CarrierIdentifier carrierIdentifier) {
        // Looks up the config block named by this app's package. If that block is absent, or
        // runCarrierConfigService returns false, the returned bundle stays empty and overrides
        // nothing. On success the VoLTE and Wi-Fi calling keys are set; some are added only from a
        // given API level up, e.g. the Diffie-Hellman group list from 31.
        Log.d("SampleCarrierConfigService", "STGW2 onLoadConfig called");
        String packageName = getApplicationContext().getPackageName();
        PersistableBundle persistableBundle = new PersistableBundle();
        JSONObject appConfig = null;
        try {
            appConfig = loadCarrierConfigJson().getJSONObject(packageName);
            // appConfig is assigned before this lookup. A block without disabledDevices therefore
            // still reaches runCarrierConfigService; only a missing package block leaves appConfig
            // null.
            Log.d("SampleCarrierConfigService", "STGW2 disabledDevices for " + packageName + ": " + appConfig.get("disabledDevices"));
        } catch (JSONException e) {
            Log.d("SampleCarrierConfigService", "STGW2 No config found for application ID: " + packageName);
        }
        if (appConfig != null) {
            Log.d("SampleCarrierConfigService", "STGW2 Running runCarrierConfigService");
            // The bundle is filled only when the run returns true.
            if (runCarrierConfigService(appConfig)) {
                Log.d("SampleCarrierConfigService", "STGW2 Running Core BG Service");
                if (Build.VERSION.SDK_INT >= 29) {
                    persistableBundle.putBoolean("enhanced_4g_lte_on_by_default_bool", true);
                }
                persistableBundle.putBoolean("carrier_volte_available_bool", true);
                if (Build.VERSION.SDK_INT >= 24) {
                    persistableBundle.putBoolean("require_entitlement_checks_bool", false);
                }
                persistableBundle.putBoolean("carrier_volte_provisioning_required_bool", false);
                if (Build.VERSION.SDK_INT >= 29) {
                    persistableBundle.putInt("carrier_default_wfc_ims_mode_int", 2);
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    persistableBundle.putBoolean("carrier_default_wfc_ims_enabled_bool", true);
                }
                persistableBundle.putBoolean("carrier_wfc_ims_available_bool", true);
                if (Build.VERSION.SDK_INT >= 31) {
                    // Overrides the IWLAN Diffie-Hellman group list with these four values, in
                    // this order.
                    persistableBundle.putIntArray("iwlan.diffie_hellman_groups_int_array", new int[]{31, 16, 15, 14});
                    Log.d("SampleCarrierConfigService", "STGW2 KEY_DIFFIE_HELLMAN_GROUPS_INT_ARRAY rewritten to config");
                }
            }
        }
        return persistableBundle;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only logs; the value returned by CarrierService decides whether onRebind is called
        // later.
        Log.d("SampleCarrierConfigService", "STGW2 Carrier Privs: Service unbound");
        return super.onUnbind(intent);
    }

    /**
     * Runs the gates in a fixed order: settings present, API 28 or higher, device model not
     * disabled, carrier privileges held, SIM carrier id allowed. Each failed gate writes a notes
     * reason, stores the payload and returns false. Passing them all adds subscriber and IMS
     * state, runs the APN path for the API level, sets preference flags from the outcome and
     * returns true even if the APN step reported an error. A JSONException or missing package info
     * returns false without storing anything.
     */
    public boolean runCarrierConfigService(JSONObject carrierPrivilegesSettings) {
        // Read before any work, so the payload stored at the end is compared against the previous
        // run's payload; null on a first run.
        String cpOldPayload = PreferenceHelper.getPreferences(getApplicationContext()).getString("CARRIER_CONFIG_OLD_PAYLOAD", null);
        JSONObject carrierConfigJson = new JSONObject();
        try {
            // Session ids and device fields go in first, so every stored payload, including early
            // exits, carries them.
            HDAuthenticate hdAuthenticate = HDAuthenticate.Companion.getInstance(getApplicationContext());
            carrierConfigJson.put("browserUuid", hdAuthenticate.getSessionManager().getMeasSession().getBrowserUuid());
            carrierConfigJson.put("userUuid", hdAuthenticate.getSessionManager().getMeasSession().getUserUuid());
            String model = Build.MANUFACTURER + " " + Build.MODEL;
            carrierConfigJson.put("deviceModel", model);
            int sdkInt = Build.VERSION.SDK_INT;
            carrierConfigJson.put("androidVersion", sdkInt);

            if (carrierPrivilegesSettings == null) {
                Log.d("SampleCarrierConfigService", "STGW runCarrierConfigService no carrierPrivilegesSettings, returning");
                carrierConfigJson.put("notes", "No carrierPrivilegesSettings");
                logCarrierConfigPayload(cpOldPayload, carrierConfigJson);
                return false;
            }

            String packageName = getApplicationContext().getPackageName();
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            carrierConfigJson.put("appVersion", packageInfo.versionName + "(" + packageInfo.versionCode + ")");
            Log.d("SampleCarrierConfigService", "STGW Carrier Privs - " + packageInfo.versionCode);

            // Checked after appVersion is recorded, so the payload keeps the app version even on
            // older releases. getSimCarrierId below needs API 28.
            if (sdkInt < 28) {
                Log.d("SampleCarrierConfigService", "STGW runCarrierConfigService Android version < 28, returning");
                carrierConfigJson.put("notes", "Android version less than 28");
                logCarrierConfigPayload(cpOldPayload, carrierConfigJson);
                return false;
            }

            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService("phone");
            JSONArray disabledDevices = carrierPrivilegesSettings.optJSONArray("disabledDevices");
            // Compared against the same manufacturer-plus-model string stored as deviceModel; a
            // list entry must read exactly MANUFACTURER, one space, MODEL.
            if (disabledDevices != null && jsonArrayContainsValue(disabledDevices, model)) {
                Log.d("SampleCarrierConfigService", "STGW disabled device model, returning");
                carrierConfigJson.put("notes", "Disabled device model");
                logCarrierConfigPayload(cpOldPayload, carrierConfigJson);
                return false;
            }

            // The subscriber reads and APN writes below rely on carrier privileges, so the run
            // stops here without them.
            if (!telephonyManager.hasCarrierPrivileges()) {
                Log.d("SampleCarrierConfigService", "STGW runCarrierConfigService no carrier privs, returning");
                carrierConfigJson.put("notes", "No carrier privileges");
                logCarrierConfigPayload(cpOldPayload, carrierConfigJson);
                return false;
            }

            JSONArray allowedSimCarrierIds = carrierPrivilegesSettings.optJSONArray("allowedSimCarrierIds");
            int simCarrierId = telephonyManager.getSimCarrierId();
            // A missing allowedSimCarrierIds list rejects every SIM rather than allowing all of
            // them.
            if (allowedSimCarrierIds == null || !jsonArrayContainsInt(allowedSimCarrierIds, simCarrierId)) {
                Log.d("SampleCarrierConfigService", "STGW simCarrierId not on the list, returning");
                carrierConfigJson.put("notes", "simCarrierId not on list");
                logCarrierConfigPayload(cpOldPayload, carrierConfigJson);
                return false;
            }

            // IMSI and ICCID become part of the stored payload.
            carrierConfigJson.put("imsi", telephonyManager.getSubscriberId());
            carrierConfigJson.put("iccid", telephonyManager.getSimSerialNumber());

            // IMS settings and carrier config are read for the default data subscription, while
            // notifyCarrierConfigChanged targets the default subscription.
            int defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();

            if (Build.VERSION.SDK_INT >= 30) {
                // ImsManager exists from API 30, hence the guard; below that these two fields are
                // left out.
                ImsMmTelManager imsMmTelManager = getApplicationContext().getSystemService(ImsManager.class).getImsMmTelManager(defaultDataSubscriptionId);
                boolean isAdvancedCallingSettingEnabled = imsMmTelManager.isAdvancedCallingSettingEnabled();
                carrierConfigJson.put("isAdvancedCallingSettingEnabled", isAdvancedCallingSettingEnabled);
                boolean isVoWiFiSettingEnabled = imsMmTelManager.isVoWiFiSettingEnabled();
                carrierConfigJson.put("isVoWiFiSettingEnabled", isVoWiFiSettingEnabled);
            }

            PersistableBundle carrierConfig = ((CarrierConfigManager) getApplicationContext().getSystemService("carrier_config")).getConfigForSubId(defaultDataSubscriptionId);
            if (carrierConfig != null) {
                // getBoolean returns false for a missing key, so an absent key reads as
                // unavailable and later sets MADE_CHANGES_TO_VOLTE_ANDOR_VOWIFI. A null config
                // leaves both fields out and the APN step still runs.
                boolean isVolteAvailable = carrierConfig.getBoolean("carrier_volte_available_bool");
                carrierConfigJson.put("KEY_CARRIER_VOLTE_AVAILABLE_BOOL", isVolteAvailable);
                Log.d("SampleCarrierConfigService", "STGW VoLTE Available: " + isVolteAvailable);
                boolean isVoWiFiAvailable = carrierConfig.getBoolean("carrier_wfc_ims_available_bool");
                carrierConfigJson.put("KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL", isVoWiFiAvailable);
                Log.d("SampleCarrierConfigService", "STGW VoWiFi Available: " + isVoWiFiAvailable);
            } else {
                Log.e("SampleCarrierConfigService", "STGW CarrierConfig not available for subId " + defaultDataSubscriptionId);
            }

            // The allow-listed simCarrierId is the carrier_id the modern path uses for its APN
            // lookups.
            if (Build.VERSION.SDK_INT >= 29) {
                configureApnsModern(carrierConfigJson, simCarrierId);
            } else {
                configureApnsLegacy(carrierConfigJson, simCarrierId);
            }

            Object volteAvailableValue = carrierConfigJson.opt("KEY_CARRIER_VOLTE_AVAILABLE_BOOL");
            Object createdNewApnValue = carrierConfigJson.opt("createdNewAPN");
            Object modifiedApnProtocolValue = carrierConfigJson.opt("modifiedAPNProtocol");
            Object voWifiAvailableValue = carrierConfigJson.opt("KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL");

            // Set when either APN flag is true; this method never resets it to false.
            if ((createdNewApnValue != null && createdNewApnValue.equals(true)) ||
                    (modifiedApnProtocolValue != null && modifiedApnProtocolValue.equals(true))) {
                SharedPreferences.Editor edit = PreferenceHelper.getPreferenceEditor(getApplicationContext());
                edit.putBoolean("MADE_CHANGES_TO_APN", true);
                edit.apply();
            }

            if ((volteAvailableValue == null || !volteAvailableValue.equals(false))
                    && (createdNewApnValue == null || !createdNewApnValue.equals(true))
                    && modifiedApnProtocolValue != null) {
                modifiedApnProtocolValue.equals(true);
            }

            if (voWifiAvailableValue != null) {
                voWifiAvailableValue.equals(false);
            }

            // Always false in the payload.
            carrierConfigJson.put("rebootModem", false);

            // Set when either capability read false from the current config; a null config leaves
            // both values unset and skips this.
            if ((volteAvailableValue != null && volteAvailableValue.equals(false)) ||
                    (voWifiAvailableValue != null && voWifiAvailableValue.equals(false))) {
                SharedPreferences.Editor edit = PreferenceHelper.getPreferenceEditor(getApplicationContext());
                edit.putBoolean("MADE_CHANGES_TO_VOLTE_ANDOR_VOWIFI", true);
                edit.apply();
            }

            // The success path stores the payload too, so APN results and SIM details are kept.
            logCarrierConfigPayload(cpOldPayload, carrierConfigJson);
            return true;
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            // Only these two checked exceptions land here. A SecurityException from APN access is
            // handled inside the configure methods, and a payload cut short here is not stored.
            Log.e("SampleCarrierConfigService", "Error in runCarrierConfigService", e);
            return false;
        }
    }

    /**
     * Holds the upper-cased match data of the APN row that findMatchingGidApn accepted; a null
     * result from that method means no row matched.
     */
    private static class GidMatch {
        String gid;
        GidMatch(String gid) { this.gid = gid; }
    }
}
