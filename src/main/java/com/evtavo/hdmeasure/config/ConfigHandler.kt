package com.evtavo.hdmeasure.config

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.hdauthenticate.PinFailure
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.ConfigHelper
import com.evtavo.hdmeasure.helpers.FcmHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.interfaces.IConfigListener
import com.evtavo.hdmeasure.location.LocationEnum
import com.evtavo.hdmeasure.location.LocationSingle
import com.evtavo.hdmeasure.models.MeasConfigRequest
import com.evtavo.hdmeasure.models.MeasConfigRequestLocation
import com.evtavo.hdmeasure.techsupport.TechSupportHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import java.net.MalformedURLException

class ConfigHandler(mHdAuth: IHDAuthenticate, mContext: Context) : LocationSingle.LocationSingleCallbacks {

    private val hdAuth: IHDAuthenticate = mHdAuth
    private val context: Context = mContext
    private var configListener: IConfigListener? = null
    private var lastLocation: Location? = null

    constructor(context: Context) : this(HDAuthenticate.getInstance(context), context)

    @SuppressLint("MissingPermission")
    private suspend fun getLocation(): Location? {
        return suspendCancellableCoroutine<Location?> { continuation ->
            LocationSingle(
                context,
                LocationEnum.BALANCED,
                500,
                10000,
                object : LocationSingle.LocationSingleCallbacks {
                    override fun onFinished(
                        satisfied: Boolean,
                        location: Location?
                    ) {
                        // Resumes with whatever LocationSingle delivers, which may be null.
                        continuation.resume(location, null)
                    }
                }
            )
        }
    }

    @SuppressLint("MissingPermission")
    @Throws(
        HDAuthenticate.BadRequestException::class,
        HDAuthenticate.MethodNotAllowedException::class,
        MalformedURLException::class
    )
    private fun postConfigRequest(pincode: String?, location: Location?, params: Map<String, Any>?, config_uuid: String, reason: String) : String {
        val topics = FcmHelper.getSubscribedTopics(context)
        val loc = if (location != null) {
            MeasConfigRequestLocation(location.latitude, location.longitude)
        } else {
            null
        }
        val session= hdAuth.sessionManager.measSession
        val manager :TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // An empty network operator is sent as "0"
        var network_opertator = manager.networkOperator
        if(network_opertator==null || network_opertator=="")
        {
            network_opertator="0"
        }

        val network_operator_name = manager.networkOperatorName
        var serial_number: String? = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Get only the first 8 characters
                val imei = manager.deviceId
                // A deviceId shorter than 8 characters leaves serial_number null. A null deviceId
                // or a refused read throws, is logged, and also sends null.
                if (imei.length >= 8) {
                    serial_number = imei.substring(0,8)
                }
            } catch (e: Exception) {
                Log.e(TAG, "could not get device id: " + e.message)
            }
        }


        val subscribedTopics = topics.toList()
        val techSupportEnabled = TechSupportHelper.isEnabled(context)
        var config = MeasConfigRequest(
            "0.1.0-SNAPSHOT",
            HDMeasure.isMeasurementsEnabled(context),
            hdAuth.appVersionNumber,
            session.browserUuid,
            subscribedTopics,
            "0.1.0-SNAPSHOT",
            config_uuid,
            hdAuth.androidVersion,
            Build.BRAND,
            hdAuth.androidApiVersion.toString(),
            session.userUuid,
            hdAuth.phoneModel,
            network_operator_name,
            network_opertator,
            hdAuth.appVersionNumber,
            HDMeasure.customIds,
            Build.MANUFACTURER,
            techSupportEnabled,
            session.hash,
            hdAuth.getUserAgentString(),
            Build.DISPLAY,
            context.packageName,
            session.timestamp,
            pincode,
            loc,
            HDMeasure.getGrantedPermissions(context).second,
            serial_number
        )
        val json = Gson().toJson(config)

        // The URL token is the CRC of the JSON body wrapped in POST markers, followed by custAppId
        // and tokens[18].
        val sessionString=hdAuth.CRCCheck("POST:$json:POST")
        val token = sessionString +  hdAuth.custAppId +  hdAuth.tokens[18]
        var urlstring= hdAuth.getUrlForFragment(HDAuthenticate.SubDomain.CONFIG, "/meas/2010-11-22/config/v1/check/$token", true)
        urlstring+="?reason="+ hdAuth.tidyup(reason)

        // A null result from writeAPI throws here, and launchConfigUpdate's catch handles it.
        return hdAuth.writeAPI(urlstring, session, json)!!
    }


    fun setConfigListener(listener: IConfigListener?) {
        configListener = listener
    }

    @Throws(
        HDAuthenticate.BadRequestException::class,
        HDAuthenticate.MethodNotAllowedException::class,
        MalformedURLException::class
    )
    private fun fetchConfig(pincode: String?, location: Location?, params: Map<String, Any>?, config_uuid: String, reason: String): JSONObject? {
        // The lock lives in the companion object, so config requests are serialised across all
        // instances.
        synchronized(lock) {
            val res = postConfigRequest(pincode,location,params, config_uuid, reason)
            // An empty body gives null. Any other body must parse as a JSON object; otherwise the
            // parse or cast throws, and launchConfigUpdate logs the exception.
            if ("" != res) {
                val parser = JSONParser()
                return parser.parse(res) as JSONObject
            }
        }
        return null
    }

    private fun launchConfigUpdate(location: Location?, params: Map<String, Any>?, reason: String) {
        GlobalScope.launch {
            try {
                val config = HDMeasure.getConfig()
                val measConfigUuid = config?.measConfigUuid
                // No request is sent until a config with a measConfigUuid exists.
                if (measConfigUuid != null) {
                    val response = fetchConfig(
                        HDMeasure.fcmToken,
                        location,
                        params,
                        measConfigUuid,
                        reason
                    )
                    if (response == null) {
                        Log.i(TAG, "Did not receive config update from remote server")
                    } else { // Notify the listener that the config was updated
                        // A missing or non-string meas_config_uuid throws here. Neither the
                        // listener nor the valid-config flag is then updated.
                        val new_config_uuid = response.get("meas_config_uuid") as String
                        if (configListener != null) {
                            // configUpdated is posted to the main thread, while complete() in the
                            // finally block runs directly on the coroutine's thread.
                            Handler(Looper.getMainLooper()).post {
                                configListener!!.configUpdated(
                                    measConfigUuid,
                                    new_config_uuid,
                                    response
                                )
                            }
                        }
                        // Setting this flag lets the hdmeasure_pauseConfigTime pause take effect
                        // on later calls.
                        context.getSharedPreferences("ConfigStore", Context.MODE_PRIVATE).edit().putBoolean(hasValidConfigKey,true).apply()
                    }
                }
            } catch (pincodefail: PinFailure) {

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every path, including PinFailure, a config with no measConfigUuid, and a
                // null response.
                configListener?.complete()
            }
        }
    }


    fun asyncUpdateConfig(reason: String, params: Map<String, Any>?) {
        Log.d(TAG, "Reason: $reason")
        val updateTime= PreferenceHelper.getPreferences(context).getLong(
            "hdmeasure_pauseConfigTime", 0)
        val preferences = context.getSharedPreferences("ConfigStore", Context.MODE_PRIVATE)

        // The pause time is honoured only once a valid config has been stored. Without that flag
        // an update always runs, and the default of 0 never pauses.
        if(System.currentTimeMillis()<updateTime && preferences.getBoolean(hasValidConfigKey,false) )
        {
            Log.d(TAG,"Not performing config update until after: $updateTime")
            return
        }

        // The default listener, which stores the new config through ConfigHelper, is installed
        // only if none was set.
        if (configListener == null) {
            setConfigListener(object : IConfigListener {
                override fun configUpdated(oldVersion: String, newVersion: String, jsonObject: JSONObject) {
                    ConfigHelper.updateConfig(context,oldVersion, newVersion, jsonObject)

                }
                override fun complete() {}
            } )
        }
        GlobalScope.launch {
            try {
                val initialisingLock = hdAuth.getInitialisingLock()
                initialisingLock.first.lock()
                try {
                    // Waits in a loop until hdAuth finishes initialising. If the wait throws, the
                    // exception is only logged and the update continues.
                    while (hdAuth.isInitialising) {
                        initialisingLock.second.await()
                    }
                } finally {
                    initialisingLock.first.unlock()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Without location permission, update with the last known location
                Log.d(TAG,"Location not granted performing config update")
                // lastLocation is null if no location has been obtained yet.
                launchConfigUpdate(this@ConfigHandler.lastLocation, params, reason)
                return@launch
            } else
            {
                // Blocks this coroutine's thread until LocationSingle reports back. The result is
                // cached, so later calls made without permission can reuse it.
                lastLocation = runBlocking {
                    getLocation()
                }
                Log.d(TAG,"Performing config update with location")
                launchConfigUpdate(lastLocation, params, reason)
            }

        }
    }

    fun asyncUpdateConfig(reason: String) {
        // Throttle shared by every instance because lastUpdateTime lives in the companion object:
        // a call within 30000 ms (30 s) of the last one does nothing. The time is stored after the
        // two-argument overload returns, which happens straight after it launches its background
        // work.
        if (System.currentTimeMillis() - lastUpdateTime > 30000) {
            asyncUpdateConfig(reason, null)
            lastUpdateTime = System.currentTimeMillis()
        }
    }

    /**
     * Caches a location for this instance. getLocation supplies its own callback instead.
     */
    override fun onFinished(satisfied: Boolean, location: Location?) {
        lastLocation = location
    }

    companion object {
        private const val hasValidConfigKey="hdmeasure_hasValidConfig"
        private var lastUpdateTime = 0L
        private val TAG = ConfigHandler::class.java.simpleName
        private val lock=Object()
    }
}
