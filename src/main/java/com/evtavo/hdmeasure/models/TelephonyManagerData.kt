/*
 * Holds a snapshot of telephony state as a mutable data class that Gson can turn into JSON. Most
 * status values, yes/no flags included, are kept as nullable strings, and every field starts as
 * null. A caller can therefore build an empty instance and fill in fields one at a time.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName
import cz.mroczis.netmonster.core.model.cell.ICell

data class TelephonyManagerData(
    var cells: List<ICell>? = null,
    @SerializedName("nr_state") var nrState: String? = null,
    @SerializedName("getSimState") var simState: String? = null,
    @SerializedName("getCallState") var callState: String? = null,
    @SerializedName("getSimOperator") var simOperator: String? = null,
    @SerializedName("getDataState") var dataState: String? = null,
    @SerializedName("getServiceState") var serviceState: String? = null,
    @SerializedName("isRadioOn") var radioOn: String? = null,
    @SerializedName("isVideoCall") var videoCall: String? = null,
    @SerializedName("isRinging") var ringing: String? = null,
    @SerializedName("isVoiceCapable") var voiceCapable: String? = null,
    @SerializedName("isVolteAvailable") var volteAvailable: String? = null,
    @SerializedName("isDataEnabled") var dataEnabled: String? = null,
    @SerializedName("isNetworkRoaming") var networkRoaming: String? = null,
    @SerializedName("isDataConnectivityPossible") var dataConnectivityPossible: String? = null,
    @SerializedName("isVolteEnabled") var volteEnabled: String? = null,
    @SerializedName("isWifiCallingAvailable") var wifiCallingAvailable: String? = null,
    @SerializedName("isWifiCallingEnabled") var wifiCallingEnabled: String? = null,
    @SerializedName("isWfcRegistered") var wfcRegistered: String? = null,
    var cellInfo: CellInfo? = null,
    @SerializedName("display_info") var displayInfo: DisplayInfo? = null
)
