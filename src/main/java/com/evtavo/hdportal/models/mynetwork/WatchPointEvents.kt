package com.evtavo.hdportal.models.mynetwork

/**
 * An alert place (first of owps) with the replies about it.
 */
data class WatchPointEvents(val owps: List<Owp>, val messages: List<NetworkIssueEvents.Message>) {
    data class Owp(
        val id: Int,
        val name: String,
        val address: String,
        val timestamp: String,
        val last_checked: String,
        val created: String,
        val led_status: Int?,
        val point: NetworkIssue.Point
    )
}
