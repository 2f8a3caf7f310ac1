/*
 * Maps each PortalApi call onto an alerts path, sends it through send(), and parses the JSON
 * answer with Gson into the model type. Reads use read() and the shared cache. Writes use write()
 * or success() and leave the cache as it is, so a read after a write needs refresh = true to see
 * the change.
 */
package com.evtavo.hdportal

import android.content.Context
import com.evtavo.hdauthenticate.HDAuthenticate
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
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The portal's REST client. Requests go through Fuel, whose HDAuthenticate interceptor fills in
 * the customer, the alerts (or geocoder) token and the path's checksum and adds the stored
 * cookies, so the backend answers for the signed-in user. A failed request throws its FuelError
 * (keep-me-posted requests answer isSuccess false instead).
 */
class PortalApiImpl(context: Context) : PortalApi {

    companion object {
        /** The alerts API's path prefix and token, as register() uses for settings/save. */
        private const val ALERTS = "/alerts/2010-11-22/"
        /**
         * Appended after each alerts path, so the cache key "mn/pwp" is requested as ALERTS +
         * "mn/pwp" + this.
         */
        private const val ALERTS_AUTH = "/<customer>/<auth>/<token[14]>"
        /**
         * A full path: geocode() sends it on its own, with the address as its q parameter, and
         * never caches the answer.
         */
        private const val GEOCODE = "/geocode/2010-11-22/search/<customer>/<auth>/<token[11]>"

        /** Answers by path, shared by every instance until clear(). */
        private val cache = ConcurrentHashMap<String, String>()
    }

    init {
        // Sets up the Fuel base path and interceptor the requests rely on.
        HDAuthenticate.getInstance(context)
    }

    private val gson = Gson()

    // Like HDAuthenticate's own requests, each on a connection of its own.
    private fun send(request: Request): String = request.header("Connection", "close").responseString().third.get()

    /**
     * Every fetched answer replaces the cached one, so refresh = true also refreshes what later
     * cached reads return. The default of true makes getQuota, getSettings and getPasswordRules
     * always fetch.
     */
    private fun read(path: String, refresh: Boolean = true): String {
        // For example, getMnPwpList(false) after an earlier fetch of "mn/pwp" returns the stored
        // string without a request.
        if (!refresh) cache[path]?.let { return it }
        // A failed request throws before also runs, so the cache keeps its last good answer.
        return send(Fuel.get(ALERTS + path + ALERTS_AUTH)).also { cache[path] = it }
    }

    /**
     * Form values may be of any type, so Booleans and Doubles are sent alongside strings.
     */
    private fun write(path: String, form: List<Pair<String, Any?>>): JsonObject =
        gson.fromJson(send(Fuel.post(ALERTS + path + ALERTS_AUTH, form)), JsonObject::class.java)

    /**
     * Only the answer's success field is read, as a Boolean.
     */
    private fun success(path: String, vararg form: Pair<String, Any?>) = write(path, form.toList()).get("success").asBoolean

    override fun getMnSummary(refresh: Boolean): MnSummary =
        gson.fromJson(read("mn/summary", refresh), MnSummary::class.java)

    override fun getMnNetworkIssueList(refresh: Boolean): NetworkIssueList =
        gson.fromJson(read("mn/issues", refresh), NetworkIssueList::class.java)

    /**
     * Each id is cached separately: id 7 uses "mn/ni/7/events", and getMnNetworkKmpEvents(7) uses
     * "mn/kmp/7/events".
     */
    override fun getMnNetworkIssueEvents(id: Int, refresh: Boolean): NetworkIssueEvents =
        gson.fromJson(read("mn/ni/$id/events", refresh), NetworkIssueEvents::class.java)

    override fun getMnNetworkKmpEvents(id: Int, refresh: Boolean): NetworkIssueEvents =
        gson.fromJson(read("mn/kmp/$id/events", refresh), NetworkIssueEvents::class.java)

    override fun getMnPwpList(refresh: Boolean): PWPList =
        gson.fromJson(read("mn/pwp", refresh), PWPList::class.java)

    override fun getMnWpEvents(id: Int, refresh: Boolean): WatchPointEvents =
        gson.fromJson(read("mn/pwp/$id/events", refresh), WatchPointEvents::class.java)

    /**
     * Only the quota number is taken from the answer.
     */
    override fun getQuota(): Int = gson.fromJson(read("mn/quota"), JsonObject::class.java).get("quota").asInt

    override fun geocode(address: String): GeocodeResponse =
        gson.fromJson(send(Fuel.get(GEOCODE, listOf("q" to address))), GeocodeResponse::class.java)

    override fun addPwp(data: List<Pair<String, String>>): AddPwpResponse =
        gson.fromJson(write("mn/pwp/add", data), AddPwpResponse::class.java)

    /**
     * The answer is parsed but dropped; the caller learns only of a failed request, which throws.
     */
    override fun editPwp(id: Int, name: String) {
        write("mn/pwp/$id/rename", listOf("name" to name))
    }

    /**
     * The type picks the collection: delete(7, "ni") posts an empty form to "mn/ni/7/delete".
     */
    override fun delete(id: Int, type: String) {
        write("mn/$type/$id/delete", emptyList())
    }

    override fun getSettings(): SettingsResponse = gson.fromJson(read("settings"), SettingsResponse::class.java)

    /**
     * The whole Settings object goes as one JSON string in the formdata field.
     */
    override fun saveSettings(settings: Settings): SaveSettingsResponse =
        gson.fromJson(write("settings/save", listOf("formdata" to gson.toJson(settings))), SaveSettingsResponse::class.java)

    /**
     * The same path serves both steps: this call sends only the email, and registerVerifyEmailCode
     * adds the code. The mobile pair works the same way.
     */
    override fun registerVerifyEmail(email: String) = success("signup/verify/email", "email" to email)

    override fun registerVerifyEmailCode(email: String, code: String) =
        success("signup/verify/email", "email" to email, "code" to code)

    override fun registerVerifyMobile(mobile: String, auto: Boolean) =
        success("signup/verify/mobile", "mobile" to mobile, "auto" to auto)

    override fun registerVerifyMobileCode(mobile: String, code: String) =
        success("signup/verify/mobile", "mobile" to mobile, "code" to code)

    override fun getPasswordRules(): PasswordRules = gson.fromJson(read("password_rules"), PasswordRules::class.java)

    // The start screen reads a refused or failed request as isSuccess false.
    private fun kmp(vararg form: Pair<String, Any?>) =
        KmpResponse(try { success("mn/kmp/register", *form) } catch (e: FuelError) { false })

    /**
     * Both post to "mn/kmp/register"; the mobile variant adds the number first.
     */
    override fun registerKmp(name: String, lon: Double, lat: Double) = kmp("name" to name, "lon" to lon, "lat" to lat)

    override fun registerKmpMobile(mobile: String, name: String, lon: Double, lat: Double) =
        kmp("mobile" to mobile, "name" to name, "lon" to lon, "lat" to lat)

    /**
     * Empties the cache that every instance shares, so the next read of each path goes to the
     * network.
     */
    override fun clear() = cache.clear()
}
