package com.evtavo.hdportal

import com.evtavo.hdportal.models.mynetwork.AddPwpResponse
import com.evtavo.hdportal.models.mynetwork.GeocodeResponse
import com.evtavo.hdportal.models.mynetwork.KmpResponse
import com.evtavo.hdportal.models.mynetwork.MnSummary
import com.evtavo.hdportal.models.mynetwork.NetworkIssueEvents
import com.evtavo.hdportal.models.mynetwork.NetworkIssueList
import com.evtavo.hdportal.models.mynetwork.PWPList
import com.evtavo.hdportal.models.mynetwork.PasswordRules
import com.evtavo.hdportal.models.mynetwork.SaveSettingsResponse
import com.evtavo.hdportal.models.mynetwork.Settings
import com.evtavo.hdportal.models.mynetwork.SettingsResponse
import com.evtavo.hdportal.models.mynetwork.WatchPointEvents

/**
 * The portal's calls to the backend, for the signed-in user. Each call blocks and throws a
 * FuelError when the request fails; refresh = true skips the cached answer.
 */
interface PortalApi {
    fun getMnSummary(refresh: Boolean): MnSummary
    fun getMnNetworkIssueList(refresh: Boolean): NetworkIssueList
    fun getMnNetworkIssueEvents(id: Int, refresh: Boolean): NetworkIssueEvents
    fun getMnNetworkKmpEvents(id: Int, refresh: Boolean): NetworkIssueEvents
    fun getMnPwpList(refresh: Boolean): PWPList
    fun getMnWpEvents(id: Int, refresh: Boolean): WatchPointEvents
    fun getQuota(): Int
    fun geocode(address: String): GeocodeResponse
    fun addPwp(data: List<Pair<String, String>>): AddPwpResponse
    fun editPwp(id: Int, name: String)
    fun delete(id: Int, type: String)
    fun getSettings(): SettingsResponse
    fun saveSettings(settings: Settings): SaveSettingsResponse
    fun registerVerifyEmail(email: String): Boolean
    fun registerVerifyEmailCode(email: String, code: String): Boolean
    fun registerVerifyMobile(mobile: String, auto: Boolean): Boolean
    fun registerVerifyMobileCode(mobile: String, code: String): Boolean
    fun getPasswordRules(): PasswordRules
    /** Keep-me-posted on the network at a place, for the signed-in user or a mobile number; a failed request answers isSuccess false. */
    fun registerKmp(name: String, lon: Double, lat: Double): KmpResponse
    fun registerKmpMobile(mobile: String, name: String, lon: Double, lat: Double): KmpResponse
    /** Forgets every cached answer, e.g. after another user signs in. */
    fun clear()
}
