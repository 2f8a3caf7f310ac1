package com.evtavo.hdportal.models.mynetwork

/**
 * The account settings the portal saves: name, the alert channels and the hours of each day in
 * which alerts may be sent.
 */
class Settings(
    var name: String,
    var subscribe_email: Boolean,
    var subscribe_sms: Boolean,
    var send_mon_from: String,
    var send_mon_to: String
) {
    var send_tue_from = send_mon_from
    var send_wed_from = send_mon_from
    var send_thu_from = send_mon_from
    var send_fri_from = send_mon_from
    var send_sat_from = send_mon_from
    var send_sun_from = send_mon_from
    var send_tue_to = send_mon_to
    var send_wed_to = send_mon_to
    var send_thu_to = send_mon_to
    var send_fri_to = send_mon_to
    var send_sat_to = send_mon_to
    var send_sun_to = send_mon_to

    companion object {
        fun fromSettings(response: SettingsResponse): Settings = with(response.settings) {
            Settings(name, subscribe_email, subscribe_sms, send_mon_from, send_mon_to)
        }
    }
}
