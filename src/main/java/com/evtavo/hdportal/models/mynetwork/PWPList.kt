package com.evtavo.hdportal.models.mynetwork

/**
 * The signed-in user's alert places (personal watch points), each with its network status.
 */
data class PWPList(val data: List<PWP>) {
    data class PWP(
        val id: Int,
        val name: String,
        val outage_heading_txt: String,
        val outage_message_txt: String,
        val led_status: Int
    )
}
