/*
 * Gson shape of the settings answer; Settings.fromSettings copies the name, the alert channels and
 * the Monday hours from Values into a Settings that can be saved.
 */
package com.evtavo.hdportal.models.mynetwork

data class SettingsResponse(val settings: Values) {
    data class Values(
        val name: String,
        val email_alt: String,
        val mobile_local: String,
        val subscribe_email: Boolean,
        val subscribe_sms: Boolean,
        val send_mon_from: String,
        val send_mon_to: String
    )
}
