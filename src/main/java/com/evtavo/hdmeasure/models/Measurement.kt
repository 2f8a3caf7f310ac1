package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * One measurement as stored in test_result.result and uploaded: what was tested, its result, and
 * the state of the device, network, location and phone when it ran. The runners give the test
 * type; RunTestScripts.setCommonDictionaryValues fills the rest.
 *
 * @param testTypeId numeric kind of the measurement (for example 70 timed transfer, 130 TWAMP ping,
 * 140 size download, 90 web page, 100 video)
 * @param testType test name, such as "httptimeget", "ping_twamp" or "signal"
 * @param port server port of the test, where the test has one
 * @param url tested url, where the result does not carry it
 */
class Measurement(
    @SerializedName("test_type_id")
    var testTypeId: Int? = null,
    @SerializedName("test_type")
    var testType: String? = null,
    var port: Int? = null,
    var url: String? = null
) {
    /** Number of the test run this measurement belongs to; all tests of one run share it. */
    @SerializedName("test_run")
    var testRun: Int? = null

    @SerializedName("test_run_uuid")
    var testRunUUID: String? = null

    /** Start of the run, UTC, "yyyy-MM-dd HH:mm:ss"; stored as the row's timestamp. */
    @SerializedName("start_datetime_utc")
    var startDatetimeUTC: String? = null

    /** Start of the run, device time zone. */
    @SerializedName("start_datetime")
    var startDatetime: String? = null

    @SerializedName("current_time_ms")
    var currentTimeMS: Long? = null

    /** ms since the newest stored result, set on insert. */
    @SerializedName("time_since_last_entry")
    var timeSinceLastEntry: Long? = null

    /** The trigger code that started the run (10 manual, 20 interval, 70 geofence, ...). */
    @SerializedName("meas_trigger")
    var measTrigger: Int? = null

    @SerializedName("survey_id")
    var surveyID: Int? = null

    @SerializedName("custom_ids")
    var customIds: List<String>? = null

    @SerializedName("test_result")
    var testResult: BaseTestResult? = null

    @SerializedName("trigger_data")
    var triggerData: TriggerData? = null

    @SerializedName("device_data")
    var deviceData: DeviceData? = null

    /** Device traffic counters, keyed getMobileRxBytes, getMobileTxBytes, getWifiRxBytes, getWifiTxBytes. */
    @SerializedName("traffic_stats")
    var trafficStats: Map<String, Long>? = null

    @SerializedName("network_data")
    var networkData: NetworkData? = null

    @SerializedName("bearer_data")
    var bearerData: BearerData? = null

    @SerializedName("phone_location")
    var phoneLocation: PhoneLocation? = null

    @SerializedName("phone_state")
    var phoneState: PhoneState? = null

    @SerializedName("wifi_data")
    var wifiData: WifiData? = null

    @SerializedName("telephony_manager")
    var telephonyManager: TelephonyManagerData? = null

    var android: Android? = null

    /**
     * Battery, processor and uptime figures. Battery level is a percentage kept as text; times are
     * in ms.
     */
    data class DeviceData(
        @SerializedName("battery_level")
        var batteryLevel: String? = null,
        @SerializedName("battery_state")
        var batteryState: String? = null,
        /** Percent per hour lost since the previous measurement, while discharging. */
        @SerializedName("battery_discharge_rate")
        var batteryDischargeRate: Double? = null,
        @SerializedName("cpu_load")
        var cpuLoad: Float? = null,
        /** Battery temperature in degrees Celsius. */
        var temperature: Float? = null,
        @SerializedName("time_since_any_charge")
        var timeSinceAnyCharge: Long? = null,
        @SerializedName("time_since_full_charge")
        var timeSinceFullCharge: Long? = null,
        @SerializedName("time_since_reboot")
        var timeSinceReboot: Long? = null,
        var manufacturer: String? = null,
        var model: String? = null
    )

    /**
     * The serving network. bearer is the transport in use (10 for Wi-Fi, otherwise the radio
     * bearer); radioBearer is the mobile radio technology, coded network type * 10 + 20.
     */
    data class NetworkData(
        @SerializedName("cell_id")
        var cellID: Long? = null,
        var lac: Long? = null,
        /** MCC and MNC of the serving network, such as "23410". */
        @SerializedName("network_id")
        var networkID: String? = null,
        @SerializedName("network_name")
        var networkName: String? = null,
        var bearer: Int? = null,
        @SerializedName("radio_bearer")
        var radioBearer: Int? = null,
        var roaming: Boolean? = null
    )

    /**
     * Where the measurement was taken. confidence (0 to 1) and valid come from the location checks
     * against earlier results; distance is metres from the previous result.
     */
    data class PhoneLocation(
        @SerializedName("Latitude")
        var latitude: Double = 0.0,
        @SerializedName("Longitude")
        var longitude: Double = 0.0,
        var accuracy: Float? = null,
        /** Speed in m/s as text, with HasSpeed "true" or "false". */
        @SerializedName("Speed")
        var speed: String? = null,
        @SerializedName("HasSpeed")
        var hasSpeed: String = "false",
        var altitude: Double? = null,
        var bearing: Float? = null,
        var provider: String? = null,
        /** Time of the fix, ms since the epoch. */
        var time: Long? = null,
        /** Age of the fix when the measurement was taken, ms. */
        @SerializedName("Age")
        var age: Long? = null,
        @SerializedName("quad_key")
        var quadKey: String? = null,
        var confidence: Float? = null,
        @SerializedName("Valid")
        var valid: Boolean? = null,
        var distance: Float? = null
    )

    /**
     * Call and data state, as the TelephonyManager names them (for example "IDLE", "CONNECTED").
     */
    data class PhoneState(
        @SerializedName("call_state")
        var callState: String? = null,
        @SerializedName("service_state")
        var serviceState: ServiceState? = null,
        @SerializedName("data_connection_state")
        var dataConnectionState: String? = null,
        @SerializedName("data_activity")
        var dataActivity: String? = null
    )
}
