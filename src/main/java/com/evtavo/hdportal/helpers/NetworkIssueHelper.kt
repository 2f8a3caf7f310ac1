/*
 * Turns the numeric state codes of a NetworkIssue into display text, taking the words from the
 * configuration's localisation lists and falling back to built-in English. On construction it
 * reads the configuration, the auto-feedback state mapping and the states from HDAuthenticate,
 * then fills niStates and wpStates once. renderNiState and renderWpState only read those tables
 * afterwards. Property initialisers and init blocks run in the order written, so config and
 * localisation must stay declared above the block that calls getLoc.
 */
package com.evtavo.hdportal.helpers

import android.content.Context
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdportal.models.mynetwork.NetworkIssue
import com.evtavo.shared.entity.HdmobileAFstate
import com.evtavo.shared.entity.MainConfig
import kotlinx.serialization.json.JsonElement

class NetworkIssueHelper(context: Context) {
    private val config: MainConfig = HDAuthenticate.getInstance(context).configuration!!
    private val localisation: Map<String, JsonElement> = config.localisation
    private var statesMapping: Map<String, String>?
    private var states: Map<String, HdmobileAFstate>?

    init {
        val initParams = HDAuthenticate.getInstance(context).configuration!!.initParams
        statesMapping = initParams.hdmobileAFstatesmapping
        states = initParams.hdmobileAFstates
    }

    private val niStates = HashMap<Int, String>()
    private val wpStates = HashMap<Int, String>()

    init {
        niStates[0] = getLoc("mnNiStates", 1, "")
        niStates[10] = getLoc("mnNiStates", 2, "Error")
        niStates[100] = getLoc("mnNiStates", 3, "Auto feedback processing")
        niStates[110] = getLoc("mnNiStates", 3, "Auto feedback processing")
        niStates[120] = getLoc("mnNiStates", 3, "Auto feedback processing")
        niStates[125] = getLoc("mnNiStates", 3, "Auto feedback processing")
        niStates[130] = getLoc("mnNiStates", 3, "Auto feedback processing")
        niStates[705] = getLoc("mnNiStates", 4, "Complete")
        niStates[750] = getLoc("mnNiStates", 5, "Sorry, we cannot keep updated on this issue. This is usually because you already have another issue being monitored at the same location")
        niStates[1000] = getLoc("mnNiStates", 1, "Submitted")
        niStates[1010] = getLoc("mnNiStates", 2, "Submitted")
        niStates[1020] = getLoc("mnNiStates", 3, "Resolved")
        niStates[1030] = getLoc("mnNiStates", 4, "Deleted")
        niStates[-1] = getLoc("mnNiStates", 5, "")

        wpStates[0] = getLoc("mnWpStates", 1, "")
        wpStates[10] = getLoc("mnWpStates", 2, "Cleared")
        wpStates[20] = getLoc("mnWpStates", 3, "We're working hard to fix the issue and will be in touch within 48 hours or sooner if it's fixed")
        wpStates[40] = getLoc("mnWpStates", 4, "Cleared")
    }

    /**
     * Reads the list stored under key and returns the entry at index. A key absent from
     * localisation, or a list too short, gives the default: with three entries under mnNiStates,
     * index 3 falls back. The tables above only request indexes 1 to 5, never 0.
     */
    fun getLoc(key: String, index: Int, default: String) : String {
        if (!localisation.containsKey(key)) {
            return default
        }
        val values = config.getLocalisationStringList(key)!!
        return if (index < values.size) {
            values[index]
        } else default
    }

    fun renderNiState(issue: NetworkIssue) : String {
        // Precedence: an auto-feedback state of 705 on a state-1010 issue shows the 705 text, and
        // 750 shows the 750 text. Any other code goes through the configured mapping. With no
        // auto-feedback state, the issue state alone decides.
        var simpleState: String? = niStates[issue.state]
        if (issue.metadata.autofeedbackState != null) {
            if (issue.metadata.autofeedbackState == 705 && issue.state == 1010) {
                // Auto feedback complete on a submitted issue
                simpleState = niStates[705]
            } else if (issue.metadata.autofeedbackState != null && issue.metadata.autofeedbackState == 750) {
                simpleState = niStates[750]
            } else {
                // The auto-feedback code, as a string, maps to a key in states, whose t text is
                // shown. A missing mapping or state leaves simpleState unchanged.
                val key = statesMapping?.get(issue.metadata.autofeedbackState.toString())
                if (key != null) {
                    val afState = states?.get(key)
                    if (afState != null)
                        simpleState = afState.t
                }

            }
        }

        // Fallback for simple state if not provided
        if (simpleState == null) {
            // Reached when the issue state has no table entry and no auto-feedback rule supplied
            // text.
            simpleState = niStates[-1] ?: ""
        }

        return simpleState
    }

    fun renderWpState(issue: NetworkIssue) : String {
        // Any owp_state other than 0, 10, 20 or 40 renders as empty text.
        val wpState = wpStates[issue.owp_state] ?: ""
        return wpState
    }
}
