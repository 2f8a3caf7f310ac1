/*
 * Shows one network issue on a portal details screen. loadData reads the issue JSON from the
 * fragment arguments and records its id and type. It then fetches the issue's event messages on a
 * background thread and passes both to update, which rebuilds the details, map location and
 * message thread, with separate layouts for "ni" and "kmp" types. While resumed, the fragment
 * registers a confirm-then-delete listener on the hosting PortalActivity and clears it in onPause,
 * so callback must be set in onAttach first.
 */
package com.evtavo.hdportal.fragments

import android.content.Context
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivity
import com.evtavo.hdportal.helpers.NetworkIssueHelper
import com.evtavo.hdportal.models.mynetwork.NetworkIssue
import com.evtavo.hdportal.models.mynetwork.NetworkIssueEvents
import com.evtavo.shared.entity.Hdmobilefeedback

import kotlin.properties.Delegates

import kotlinx.serialization.json.JsonPrimitive

import org.jetbrains.anko.doAsync

import com.evtavo.hdportal.R

class PortalIssueDetails : PortalDetails() {
    companion object

    /**
     * issueId and type are assigned in loadData and read by the delete listener; reading them
     * before that throws IllegalStateException.
     */
    var issueId: Int by Delegates.notNull()
    var type: String by Delegates.notNull()

    lateinit var callback: PortalActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must be a PortalActivity, otherwise this cast throws
        // ClassCastException.
        callback = activity as PortalActivity
    }

    override fun onPause() {
        super.onPause()
        // Clearing the listener stops the activity's delete action from reaching this fragment
        // while it is off screen.
        callback.setOnDeleteListener(null)
    }

    override fun onResume() {
        super.onResume()
        callback.setOnDeleteListener {
            // If the fragment has no context at tap time, nothing is shown and nothing is deleted.
            context?.also {
                MaterialDialog.Builder(it)
                        .content("Are you sure you want to delete this issue?")
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive { _, _ ->
                            doAsync {
                                // The delete runs on a background thread, and the back navigation
                                // below does not wait for it to finish.
                                PortalApiImpl(callback).delete(issueId, type)
                            }

                            (activity as PortalActivity).forceRefresh = true
                            callback.onBackPressed()
                        }
                        .show()
            }
        }
    }

    override fun ready(refresh: Boolean, done: () -> Unit) {
        loadData(refresh, done)
    }

    @Suppress("SameParameterValue")
    private fun lookupLabel(obj: Hdmobilefeedback, key: Int): String {
        var index = 0
        for (eVal in obj.eVals) {
            if (eVal.toInt() == key) {
                return obj.items[index]
            }
            ++index
        }
        return "Unknown"
    }

    private fun loadData(refresh: Boolean, done: () -> Unit) {
        val context = requireContext()
        val client = PortalApiImpl(context)

        // The "argJson" argument must be present as a String, or the cast throws.
        val json: String = requireArguments().get("argJson") as String
        val response = Gson().fromJson(json, NetworkIssue::class.java)

        issueId = response.id
        type = response.otype

        // done is invoked once here, right after parsing and before any network call, and again
        // after the fetch completes or fails.
        done()

        doAsync {
            try {
                // "kmp" issues use the KMP events call, and every other type uses the issue events
                // call.
                if (response.otype == "kmp") {
                    val resp = client.getMnNetworkKmpEvents(response.id, refresh)
                    update(response, resp)
                } else {
                    val resp = client.getMnNetworkIssueEvents(response.id, refresh)
                    update(response, resp)
                }
            } catch (ex: Exception) {
                // On failure the stack trace is printed and a toast is shown on the UI thread, and
                // done below still runs.
                requireActivity().runOnUiThread {
                    ex.printStackTrace()
                    Toast.makeText(requireContext(), "Error occurred", Toast.LENGTH_LONG).show()
                }
            }

            done()
        }
    }

    fun update(response: NetworkIssue, events: NetworkIssueEvents) {
        // Clearing first keeps a refresh from appending a second copy of every detail and message.
        clear()

        setLocation(LatLng(response.point.lat, response.point.lon))

        // Only "ni" and "kmp" get details and messages; any other type ends with just the map
        // location before updateView.
        if (response.otype == "ni") {
            addDetail(
                    getString(R.string.labelReference),
                    getString(R.string.valueReferenceNi, response.id)
            )

            addDetail(
                    getString(R.string.labelLocation),
                    response.issue_location
            )

            addDetail(
                    getString(R.string.labelSubmittedVia),
                    renderSource(response.app_type)
            )

            addDetail(
                    getString(R.string.labelSubmitted),
                    response.timestamp.substring(0, response.timestamp.lastIndexOf(" "))
            )

            addDetail(
                    getString(R.string.labelLastChecked),
                    response.updated.substring(0, response.updated.lastIndexOf(" "))
            )

            val helper = NetworkIssueHelper(requireContext())

            addDetail(
                    getString(R.string.labelStatus),
                    helper.renderNiState(response)
            )


            // These label/value pairs become the rows of the opening submitted message.
            val pairs = ArrayList<Pair<String, String>>()
            pairs.add(Pair("Reference", "NI-${response.id}"))
            pairs.add(Pair("Place", response.issue_location))

            // configuration must already be loaded, or the !! throws NullPointerException.
            var conf = HDAuthenticate
                    .getInstance(requireContext()).configuration!!
            var params = HDAuthenticate.getInstance(requireContext()).configuration!!.initParams
            params.hdmobilefeedbacklocale

            var issueType: String? = null
            // Unlike lookupLabel, this loop never stops early, so the last matching eVal across
            // all issue lists decides issueType.
            for (issue in params.hdmobilefeedbackissues) {
                var index = 0
                for (eVal in issue.eVals) {
                    if (eVal.toInt() == response.issue) {
                        issueType = issue.items[index];
                    }
                    ++index
                }
            }

            // Each label comes from the server localisation when that key holds a JSON primitive,
            // and otherwise falls back to the English default.
            pairs.add(Pair(
                    (conf.localisation["healthFeedbackIssueTypes"] as? JsonPrimitive)?.content ?: "Issue Type:",
                    issueType ?: "Unknown"
            ))

            pairs.add(Pair(
                    (conf.localisation["healthFeedbackFreq"] as? JsonPrimitive)?.content ?: "Frequency:",
                    lookupLabel(params.hdmobilefeedbackfrequency, response.frequency)
            ))

            pairs.add(Pair(
                    (conf.localisation["healthFeedbackLoc"] as? JsonPrimitive)?.content ?: "Location:",
                    lookupLabel(params.hdmobilefeedbacklocale, response.location)
            ))

            pairs.add(Pair(
                    (conf.localisation["healthFeedbackComments"] as? JsonPrimitive)?.content ?: "Comments:",
                    response.comments
            ))

            addMessage(FromMessage(
                    pairs,
                    response.created
            ))

            // Each event message follows the submission as a reply in list order.
            for (message in events.messages) {
                addMessage(ToMessage(
                        message.message_data.message,
                        message.message_data.timestamp
                ))
            }
        } else if (response.otype == "kmp") {
            addDetail(
                    getString(R.string.labelReference),
                    getString(R.string.valueReferenceKmp, response.id)
            )

            addDetail(
                    getString(R.string.labelLocation),
                    response.address
            )

            addDetail(
                    getString(R.string.labelSubmittedVia),
                    renderSource(response.app_type)
            )

            addDetail(
                    getString(R.string.labelSubmitted),
                    response.timestamp.substring(0, response.timestamp.lastIndexOf(" "))
            )

            val helper = NetworkIssueHelper(requireContext())

            addDetail(
                    getString(R.string.labelStatus),
                    helper.renderWpState(response)
            )

            // KMP threads open with a fixed text instead of a field list.
            addMessage(FromMessageKmp("Keep Me Posted Submitted", response.created))

            for (message in events.messages) {
                addMessage(ToMessage(
                        message.message_data.message,
                        message.message_data.timestamp
                ))
            }

            // The outage banner is set only when an outage message is present.
            if (response.outage_message_txt != null) {
                setStatusMessage(
                        response.outage_heading_txt,
                        response.outage_message_txt,
                        response.led_status
                )
            }
        }

        // The view is redrawn only after every detail and message has been added.
        updateView()
    }
}
