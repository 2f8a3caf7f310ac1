/*
 * Talks to the survey backend through HDAuthenticate and keeps both downloaded survey entries and
 * queued user responses in a preference-backed SurveyStore. An entry is served from the store when
 * present; otherwise it is fetched, parsed with Gson and written back, and a failed fetch removes
 * the stored entry. A user's response is appended to the store's item array with a timestamp and,
 * when fine-location permission is granted, a last-known or freshly requested location.
 * uploadPending later posts each queued item, drops the handled ones and re-fetches the surveys
 * they belong to.
 */
package com.evtavo.hdmeasure.survey

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.location.LocationEnum
import com.evtavo.hdmeasure.location.LocationSingle
import com.evtavo.hdmeasure.models.survey.SurveyEntry
import com.evtavo.hdmeasure.models.survey.SurveyItem
import com.evtavo.hdmeasure.models.survey.SurveyUploadResponse
import com.evtavo.hdmeasure.survey.store.PreferenceStore
import com.evtavo.hdmeasure.survey.store.SurveyStore

import java.io.IOException
import java.util.Arrays

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class SurveyApi(mContext: Context) {
    private val context: Context = mContext
    /**
     * Holds the cached survey entries keyed by name and the array of queued SurveyItem responses.
     */
    val surveyStore: SurveyStore = PreferenceStore(mContext)

    /**
     * Collects names from the survey config list and from survey tests that name a survey, then
     * loads each through getSurvey, so names already stored are not fetched again. A name in both
     * lists is fetched once and then found in the store. One failure is logged and the loop moves
     * on. The !! throws if HDMeasure has no config.
     */
    private fun downloadConfiguredSurveys() {
        val config = HDMeasure.getConfig()!!
        val surveyConfig = config.surveyConfig
        val surveys: MutableList<String> = ArrayList<String>()
        if (surveyConfig != null) {
            for (item in surveyConfig.list) {
                surveys.add(item.survey)
            }
        }
        val tests = config.surveyTests
        if (tests != null) {
            for (item in tests) {
                if (item.survey==null){
                    continue
                }
                surveys.add(item.survey!!)
            }
        }
        for (survey in surveys) {
            try {
                getSurvey(survey)
            } catch (se: SurveyException) {
                se.printStackTrace()
            }
        }
    }

    private fun fetchSurvey(surveyName: String): SurveyEntry {
        try {
            val hda: HDAuthenticate = HDAuthenticate.getInstance(context)
            val crc = hda.CRCCheck("POST:" + "{}" + ":POST")
            // Checked before the token list is indexed, so an empty list surfaces as an
            // IOException and the catch below removes the stored entry; the index used below needs
            // at least 18 tokens.
            if (hda.tokens.isEmpty()) {
                throw IOException("no tokens for survey fetch")
            }
            val urlPath =
                hda.getUrlForFragment(
                    "/survey/2010-11-22/survey/" + surveyName + "/check/" + crc + hda.custAppId + hda.tokens[17]
                )
            val jsonData = hda.writeAPI(urlPath, hda.sessionManager.measSession, "{}")
            val entry = Gson().fromJson(jsonData, SurveyEntry::class.java)
            // The method returns what the store hands back after the update, not the freshly
            // parsed object; the !! throws if the store returns nothing.
            surveyStore.updateSurveyEntry(surveyName, entry)
            return surveyStore.getSurveyEntry(surveyName)!!
        } catch (io: IOException) {
            // Drops any stored entry for this name so the next getSurvey call goes to the network,
            // then rethrows for the caller.
            surveyStore.removeSurveyEntry(surveyName)
            throw io
        }
    }

    private fun addItem(
        surveyId: Int,
        surveyName: String,
        longitude: Double?,
        latitude: Double?,
        response: AnswerListBuilder
    ) {
        val items = surveyStore.items
        // Copies the array one slot longer and puts the new item in the last slot, e.g. 3 queued
        // items give a 4-slot array with the new item at index 3; the store only sees it once the
        // whole array is assigned back.
        val newItems = Arrays.copyOf(items, items.size + 1)
        newItems[items.size] = SurveyItem(
            surveyId, surveyName, System.currentTimeMillis(),
            longitude, latitude, response
        )
        surveyStore.items = newItems
    }

    /**
     * Target of the LocationSingle callback: queues the item with the result's coordinates, or
     * with null coordinates when no location came back; the success flag is not consulted.
     */
    private fun onLocationResult(
        surveyId: Int,
        surveyName: String,
        response: AnswerListBuilder,
        location: Ref.ObjectRef<Location?>,
        success: Boolean,
        result: Location?
    ) {
        addItem(
            surveyId, surveyName, (if (result == null) null else result.longitude),
            (if (result == null) null else result.latitude), response
        )
        // The shared ref is only overwritten when a location actually arrived.
        if (result != null) {
            location.element = result
        }
    }

    /**
     * Posts the item's payload to the submission path for its id and returns the server's success
     * flag. After a completed post, or a NullPointerException, the stored entry for the item's
     * survey is removed; any other exception propagates to the caller.
     */
    private fun uploadItem(item: SurveyItem): Boolean {
        val hda: HDAuthenticate = HDAuthenticate.getInstance(context)
        try {
            val payload = item.uploadPayload
            val crc = hda.CRCCheck("POST:" + payload + ":POST")
            val urlPath =
                hda.getUrlForFragment("/survey/2010-11-22/submission/" + item.id + "/check/" + crc + hda.custAppId + hda.tokens[17])
            val result = Gson().fromJson(
                hda.writeAPI(urlPath, hda.sessionManager.measSession, payload),
                SurveyUploadResponse::class.java
            )
            surveyStore.removeSurveyEntry(item.name)
            return result.success
        } catch (ne: NullPointerException) {
            ne.printStackTrace()
            surveyStore.removeSurveyEntry(item.name)
            return false
        }
    }

    /**
     * Check survey versions and update the store as needed.
     *
     * @param versions survey versions to check
     */
    fun checkAndUpdate(versions: Map<String, Int>?) {
        // A null map means there is nothing to compare, so the store is left untouched.
        if (versions == null) {
            return
        }
        val stored = surveyStore.getStoredSurveys()
        for (name in versions.keys) {
            // A stored survey is downloaded again only when the server version is greater, e.g.
            // stored 3 and server 4 triggers a download while server 3 does not; a null server
            // version or a missing stored entry skips it.
            if (stored.contains(name)) {
                val serverVersion = versions[name]
                if (serverVersion != null) {
                    val entry = surveyStore.getSurveyEntry(name)
                    if (entry != null && serverVersion > entry.version) {
                        downloadSurvey(name)
                    }
                }
            } else {
                // Surveys the store does not know yet are always downloaded.
                downloadSurvey(name)
            }
        }
    }

    /**
     * Helper async wrapper to download and update the stored survey.
     *
     * @param surveyName name of the survey to download
     */
    protected fun downloadSurvey(surveyName: String) {
        // Returns before the fetch finishes; only IOException is caught and logged here.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                fetchSurvey(surveyName)
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
        }
    }

    /** Pulls every survey named in the survey config or in the survey tests. */
    fun downloadAllAsync() {
        // The whole configured list runs on one IO coroutine, one survey after another.
        GlobalScope.launch(Dispatchers.IO) { downloadConfiguredSurveys() }
    }

    /**
     * Gets a survey either from the survey store or from the backend.
     *
     * @param surveyName name of survey to fetch
     * @return a SurveyEntry that can be used to display the survey
     */
    internal fun getSurvey(surveyName: String): SurveyEntry {
        // A stored entry is returned with no version check; only a missing one is fetched, and the
        // fetch's IOException is wrapped in SurveyException for callers such as Survey.
        val entry = surveyStore.getSurveyEntry(surveyName)
        if (entry == null) {
            try {
                Log.d(TAG, "Downloading survey")
                return fetchSurvey(surveyName)
            } catch (io: IOException) {
                throw SurveyException("could not get survey information", io)
            }
        } else {
            Log.d(TAG, "Survey in memory: " + entry.submission)
            return entry
        }
    }

    /**
     * Saves the user's response and location to the survey store.
     *
     * @param surveyId id of the submission
     * @param surveyName name of survey user responded to
     * @param response user's response
     */
    fun saveSurveyResults(
        context: Context, surveyId: Int, surveyName: String,
        response: AnswerListBuilder, callback: () -> Unit
    ) {
        Log.d(TAG, "saveSurveyResults: " + Gson().toJson(response.answers))
        // Mutable holder so the LocationSingle lambda and this method share one location slot.
        val location: Ref.ObjectRef<Location?> = Ref.ObjectRef<Location?>()
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Tries the GPS provider's last-known fix first, then falls back to the passive
            // provider.
            location.element = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location.element == null) {
                location.element = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            }
            if (location.element == null) {
                // On this path the item is queued from onLocationResult once LocationSingle
                // reports, and callback runs after that.
                LocationSingle(
                    this.context,
                    LocationEnum.BALANCED,
                    500,
                    10000
                ) { success, result ->
                    onLocationResult(
                        surveyId,
                        surveyName,
                        response,
                        location,
                        success,
                        result
                    )
                    callback()
                }
            } else {
                // A cached fix exists, so the item is queued synchronously and callback runs
                // before this method returns.
                addItem(
                    surveyId, surveyName, location.element?.longitude,
                    location.element?.latitude, response
                )
                callback()
            }
        } else {
            // Without fine-location permission the response is queued at once with no coordinates.
            addItem(surveyId, surveyName, null, null, response)
            callback()
        }
    }

    /** Uploads all surveys that are queued up to the backend. */
    fun uploadPending() {
        // Items are handled in queue order; reaching a null slot ends the method at once, before
        // any item is removed or any survey re-fetched.
        val items = surveyStore.items
        val removedItems: MutableList<Int> = ArrayList<Int>()
        val modifiedSurveys: MutableSet<String> = HashSet<String>()
        for (item in items) {
            if (item == null) {
                return
            }
            try {
                // An item counts as handled once this call returns, whatever success flag comes
                // back.
                uploadItem(item)
                modifiedSurveys.add(item.name)
                removedItems.add(item.id)
            } catch (br: HDAuthenticate.BadRequestException) {
                removedItems.add(item.id)
                modifiedSurveys.add(item.name)
                br.printStackTrace()
            } catch (io: IOException) {
                io.printStackTrace()
            }
        }
        // When every item was handled the whole queue is cleared, otherwise only the handled ids
        // are removed, e.g. 3 items with one IOException remove 2 ids and keep 1.
        if (removedItems.size == items.size) {
            surveyStore.removeItems()
        } else {
            surveyStore.removeItems(removedItems)
        }
        // Re-fetches each survey touched by an upload, since uploadItem removed its stored entry;
        // a failed fetch is only logged and leaves that entry absent.
        for (name in modifiedSurveys) {
            try {
                fetchSurvey(name)
            } catch (io: IOException) {
                io.printStackTrace()
            }
        }
    }

    companion object {
        private val TAG: String = SurveyApi::class.java.getSimpleName()
    }
}
