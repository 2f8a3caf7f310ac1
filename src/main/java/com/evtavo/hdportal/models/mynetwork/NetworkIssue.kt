package com.evtavo.hdportal.models.mynetwork

/**
 * A network issue ("ni") or keep-me-posted subscription ("kmp") of the signed-in user, as the
 * portal's issue list sends it. Times are "yyyy-MM-dd HH:mm:ss Z".
 */
data class NetworkIssue(
    val id: Int,
    val otype: String,
    val issue: Int,
    val frequency: Int,
    val location: Int,
    val app_type: Int,
    val state: Int,
    val owp_state: Int,
    val led_status: Int?,
    val issue_location: String,
    val address: String,
    val comments: String,
    val timestamp: String,
    val updated: String,
    val created: String,
    val outage_heading_txt: String,
    val outage_message_txt: String?,
    val point: Point,
    val metadata: Metadata
) {
    data class Point(val lat: Double, val lon: Double)

    data class Metadata(val autofeedbackState: Int?)
}
