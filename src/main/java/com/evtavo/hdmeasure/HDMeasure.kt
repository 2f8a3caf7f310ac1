/*
 * A process-wide singleton sets up the measurement library, keeps the active Config in memory and
 * as JSON in preferences, and switches measurement collection on or off. init must run first. It
 * checks params, subscribes to FCM topics, loads the stored config, applies the stored enabled
 * state, handles first launch and app version changes, and sets isReady last. Enabling turns on
 * four receiver components, starts passive location and, when the config's job scheduler section
 * is enabled, schedules periodic test-run and upload jobs. Disabling reverses this and cancels all
 * jobs. setMeasurementsEnabledState stores the choice, and checkState tears collection down when
 * required permissions are missing.
 */
package com.evtavo.hdmeasure

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.helpers.ConfigHelper
import com.evtavo.hdmeasure.helpers.FcmHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.helpers.ReceiverHelper
import com.evtavo.hdmeasure.interfaces.IConfigUpdateListener
import com.evtavo.hdmeasure.location.LocationPassive
import com.evtavo.hdmeasure.models.Config
import com.evtavo.hdmeasure.receivers.BatteryReceiver
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver
import com.evtavo.hdmeasure.receivers.ConnectivityReceiver
import com.evtavo.hdmeasure.receivers.PhoneCallReceiver
import com.evtavo.hdmeasure.receivers.RunTestReceiver
import com.evtavo.hdmeasure.receivers.UserPresentReceiver
import com.evtavo.hdmeasure.service.TestRunJobService
import com.evtavo.hdmeasure.service.UploadJobService
import com.evtavo.hdmeasure.survey.SurveyApi
import com.evtavo.hdmeasure.techsupport.TechSupportManager
import com.evtavo.hdmeasure.techsupport.TechSupportManagerImpl
import com.evtavo.hdmeasure.testrun.SpeedTestInit
import java.util.Date

object HDMeasure {

    /**
     * Assigned in init before customer is checked, so it keeps the given params even when init
     * then throws for an empty customer.
     */
    var params: Params? = null
    @JvmField
    var debug: Boolean = false
    @JvmField
    var appIcon: Int = 0
    /**
     * Becomes true only as the last step of init, after every setup call has returned without
     * throwing.
     */
    @JvmField
    var isReady: Boolean = false
    /**
     * Null until init or setConfig assigns it, and saveConfig mirrors it to preferences.
     */
    private var currentConfig: Config? = null
    /**
     * The same instance writes and reads the stored Config JSON, so both directions use the
     * adapter factory registered from ConfigHelper.
     */
    @JvmField
    var gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(ConfigHelper.TestTypeAdapterFactory())
        .create()
    /**
     * A plain, unsynchronised HashSet, so adding the same listener twice keeps a single entry.
     */
    private val configUpdateListeners: MutableSet<IConfigUpdateListener> = HashSet<IConfigUpdateListener>()
    var customIds: List<String>? = null
    @JvmStatic
    var segmentedTopic: String? = null

    /**
     * Topic subscription hooks, with the implementation assigned to the nullable firebase field.
     */
    interface Firebase {
        fun subscribeToTopic(topicName:String)
        fun unsubscribeFromTopic(topicName: String)
    }
    var firebase: Firebase? = null

    interface CrashReporter {
        fun reportCrash(exception: Exception)
    }

    var crashReporter: CrashReporter? = null
    var fcmToken: String? = null

    /**
     * Builds a new TechSupportManagerImpl on each call and runs its startup check.
     */
    private fun startTechSupport(context: Context) {

        val tsm: TechSupportManager = TechSupportManagerImpl(context, null)
        tsm.startupCheck()
    }

    private fun createSurveyNotificationChannel(context: Context) {

        // Create the Notification Channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "SURVEYS"
            val channelName = "Survey notifications"
            val channelDescription = ""
            val channelImportance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, channelImportance).apply {
                description = channelDescription
            }

            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            // Creating a channel whose ID already exists does not add a second one, so running
            // this on every init does not produce duplicates.
            notificationManager!!.createNotificationChannel(channel)
        }
    }
    /**
     * The receivers that enableMeasurements and disableMeasurements switch on and off as one
     * group.
     */
    private val receiverClasses = mutableListOf<Class<*>>(
        BatteryReceiver::class.java,
        ConnectivityReceiver::class.java,
        PhoneCallReceiver::class.java,
        UserPresentReceiver::class.java
    )

    /**
     * Disables each receiver, stops passive location, turns tech support off if it is on, and
     * cancels jobs. The stored enabled preference is left unchanged.
     */
    private fun disableMeasurements(context: Context) {

        val application = context.applicationContext
        receiverClasses.forEach {
            val pm: PackageManager = application.packageManager
            val componentName = ComponentName(application, it)
            // A failure for one receiver is logged and the loop goes on with the rest.
            // DONT_KILL_APP keeps the process alive when the component state changes.
            try {
                pm.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        // The application context must be an Application instance or this cast throws ClassCastException.
        LocationPassive.getInstance(application as Application).stopListening()

        val tsm: TechSupportManager = TechSupportManagerImpl(application, null)
        if (tsm.isEnabled()) {
            tsm.disable()
        }

        // Cancel all future jobs
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
        jobScheduler!!.cancelAll()
    }

    /**
     * updatedState is true only right after a switch from off to on, and only then is an exact
     * RunTestReceiver alarm registered as well.
     */
    private fun enableMeasurements(
        context: Context,
        updatedState: Boolean
    ) {
        val application = context.applicationContext
        receiverClasses.forEach {
            val pm: PackageManager = application.packageManager
            val componentName = ComponentName(application, it)
            try {
                pm.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        LocationPassive.getInstance(context as Application).startListening()
        // Needs currentConfig to be set, otherwise getConfig throws IllegalStateException.
        val config = getConfig()

        // The jobs are scheduled only when job_scheduler exists and enabled is exactly true. A
        // null section or null flag cancels all jobs instead.
        if (config.triggerConfig?.job_scheduler?.enabled == true) {
            Log.d("HDMeasure", "Setting up JobScheduler")
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?

            var builder = JobInfo.Builder(1, ComponentName(context, TestRunJobService::class.java))
                .setRequiresCharging(false)

            // Converts seconds to milliseconds. For example, 900 gives a period of 900000 ms.
            builder = builder.setPeriodic(config.triggerConfig?.job_scheduler?.interval_secs!! * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setPersisted(true)

            // setRequiresBatteryNotLow exists only from API 26.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = builder.setRequiresBatteryNotLow(true)
            }

            jobScheduler!!.schedule(
                builder.build()
            )

            var ub = JobInfo.Builder(2, ComponentName(context, UploadJobService::class.java))
                .setRequiresCharging(false)


            // uploadBatchTime is treated as minutes, so 30 becomes 30 * 60 * 1000 = 1800000 ms.
            // Upload jobs run only on an unmetered network.
            ub = ub.setPeriodic(getConfig().uploadBatchTime.toLong() * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPersisted(true)

            jobScheduler.schedule(
                ub.build()
            )

        } else {
            Log.d("HDMeasure", "Cancelling jobs")
            // Cancel all future jobs
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
            jobScheduler!!.cancelAll()
        }

        if(updatedState) {
            ReceiverHelper.registerExactAlarm(
                application,
                RunTestReceiver::class.java,
                10,
                0,
                "test - meas enable",
                170
            )
        }
    }

    /**
     * Writes under the same JSON_CONFIG_OBJECT key that init reads back at startup.
     */
    private fun saveConfig(appContext: Context) {
        PreferenceHelper.getPreferences(appContext).edit()
            .putString("JSON_CONFIG_OBJECT", gson.toJson(currentConfig)).apply()
    }

    @JvmStatic
    fun getConfig() : Config {
        // Throws until init or setConfig has assigned a config.
        return currentConfig ?: throw IllegalStateException("HDMeasure was not initialised")
    }
    @JvmStatic
    fun getConfigUpdateListenerSet() : Set<IConfigUpdateListener> {
        // Returns the live backing set with a read-only type, so later add or remove calls show
        // through it.
        return configUpdateListeners
    }

    @JvmStatic
    fun init(params: Params?, appContext: Context, customIds: Array<String>?) {
        if(params == null) {
            throw RuntimeException("params cannot be null")
        }
        this.params = params
        if(params.customer.isEmpty()) {
            throw RuntimeException("params.customer cannot be empty")
        }
        HDAuthenticate.getInstance(appContext).addVersion("HDMeasure-sbMap", "0.1.0-SNAPSHOT")
        // For customer x, this subscribes to the topic x_android_default.
        FcmHelper.subscribeToTopic(appContext, "${params.customer}_android_default")
        segmentedTopic = "${params.customer}_android_segment_"
        FcmHelper.setSegmentedTopic(appContext)

        val prefs = PreferenceHelper.getPreferences(appContext)
        appIcon = appContext.applicationInfo.icon

        try {
            // With nothing stored, the default "{}" parses into a Config with default fields. Any
            // parse exception falls back to a new Config().
            val storedString: String? = prefs.getString("JSON_CONFIG_OBJECT", "{}")
            currentConfig = gson.fromJson(storedString, Config::class.java)
        } catch(e: Exception) {
            e.printStackTrace()
            currentConfig = Config()
        }
        // The stored flag defaults to true, so on a fresh install this branch enables measurements
        // before the first-init block below disables them.
        if (isMeasurementsEnabled(appContext)) {
            Log.d("HDMeasure", "Measurements are enabled")
            enableMeasurements(appContext, false)
        } else {
            Log.d("HDMeasure", "Measurements are disabled")
            disableMeasurements(appContext)
        }
        // Runs once per install. It forces the enabled flag off, undoes the enabling above,
        // schedules a ConfigUpdateReceiver alarm, and then clears the first-init flag so later
        // inits skip this block.
        if (prefs.getBoolean(appContext.getString(R.string.pref_firstInit), true)) {
            prefs.edit().putBoolean(appContext.getString(R.string.pref_measurementsEnabled), false).apply()
            disableMeasurements(appContext)
            ReceiverHelper.registerExactAlarm(
                appContext,
                ConfigUpdateReceiver::class.java,
                20,
                1000,
                "config - first init",
                90
            )
            prefs.edit().putBoolean(appContext.getString(R.string.pref_firstInit), false).apply()
        }

        SurveyApi(appContext).downloadAllAsync()
        startTechSupport(appContext)
        // IDs passed in are stored and sent to HDAuthenticate. Otherwise the stored IDs are
        // restored, and their original order is lost because they were saved as a set.
        if(customIds != null) {
            setCustomIds(appContext, customIds)
            this.customIds = customIds.toList()
        } else {
            val currentId = prefs.getStringSet("customIds", null)
            if(currentId != null) this.customIds = currentId.toList()
        }
        // -1 and null mean no earlier record exists, so the first run counts as a version change.
        val versionCodeOld = prefs.getInt("versionCode", -1)
        val versionNameOld = prefs.getString("versionName", null)
        try {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.getPackageName(), 0)
            val versionName = packageInfo.versionName
            val versionCode = packageInfo.versionCode
            // A config update is requested when either the stored code or the stored name differs
            // from the installed package. The new pair is then saved, so a later init of the same
            // build skips this.
            if(versionCode != -1 && versionName != null && (versionCode != versionCodeOld || versionName != versionNameOld)) {
                ConfigHandler(appContext).asyncUpdateConfig("version update")
                prefs.edit()
                    .putInt("versionCode", versionCode)
                    .putString("versionName", versionName)
                    .apply()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        createSurveyNotificationChannel(appContext)
        SpeedTestInit().init(appContext)
        isReady = true
    }

    @JvmStatic
    fun isMeasurementsEnabled(context: Context) : Boolean {
        // Defaults to true when the preference has never been written.
        return PreferenceHelper.getPreferences(context).getBoolean(context.getString(R.string.pref_measurementsEnabled), true)
    }

    @JvmStatic
    fun pauseConfigUpdate(context: Context, time_secs: Int) {
        // Stores an absolute deadline in epoch milliseconds. Multiplying by 1000L keeps the
        // arithmetic in Long, so 3600 gives now + 3600000.
        PreferenceHelper.getPreferences(context).edit()
            .putLong("hdmeasure_pauseConfigTime", Date().time + time_secs*1000L).apply()
    }

    @JvmStatic
    fun setConfig(context: Context, config: Config) {
        Log.d("HDMeasure", "Setting new config: ${config.measConfigUuid}")
        currentConfig = config
        saveConfig(context)
    }

    @JvmStatic
    fun setCustomIds(context: Context, customIds: Array<String>?) {
        val prefs = PreferenceHelper.getPreferences(context)
        this.customIds = customIds?.toList()
        if (customIds != null) {
            val stringSet = HashSet(customIds.toList())
            HDAuthenticate.getInstance(context).setCustomIds(customIds.toList())
            prefs.edit().putStringSet("customIds", stringSet).apply()
        } else {
            prefs.edit().remove("customIds").apply()
        }
    }

    @JvmStatic
    fun setMeasurementsEnabledState(context: Context, state: Boolean) {
        val applicationContext = context.applicationContext

        // The old value is read before the new one is written, so the check below sees whether the
        // state really changed.
        val enabledState = isMeasurementsEnabled(applicationContext)

        PreferenceHelper.getPreferenceEditor(applicationContext).putBoolean(applicationContext.getString(R.string.pref_measurementsEnabled), state).apply()
        // A ConfigUpdateReceiver alarm is scheduled only on a real change. The two branches differ
        // only in their label.
        if(enabledState != state) {
            if(state) {
                ReceiverHelper.registerExactAlarm(
                    applicationContext,
                    ConfigUpdateReceiver::class.java,
                    20,
                    1000,
                    "config - meas enable",
                    170
                )
            } else {
                ReceiverHelper.registerExactAlarm(
                    applicationContext,
                    ConfigUpdateReceiver::class.java,
                    20,
                    1000,
                    "config - meas disable",
                    170
                )
            }
        }
        if (state) {
            // The argument is true only on a switch from off to on, which makes enableMeasurements
            // register a RunTestReceiver alarm too.
            enableMeasurements(applicationContext, !(enabledState == state))
        } else {
            disableMeasurements(applicationContext)
        }
        // Enabling subscribes to the segmented FCM topic built from segmentedTopic, and disabling
        // unsubscribes from it.
        if (state) {
            FcmHelper.setMeasSegmentTopic(applicationContext, segmentedTopic, false)
        } else {
            FcmHelper.unsubscribeMeasSegmentTopic(applicationContext)
        }
    }

    fun addConfigUpdateListener(listener: IConfigUpdateListener) {
        configUpdateListeners.add(listener)
    }

    fun checkPermissionGrants(context: Context): Boolean {
        // True when measurements are off, since no permissions are needed then, or when every
        // required permission is granted.
        return !isMeasurementsEnabled(context) || getGrantedPermissions(context).first
    }

    fun checkState(_context: Context): Boolean {
        if (checkPermissionGrants(_context)) return true
        // Collection is torn down but the stored enabled flag stays true, so the next init turns
        // it back on.
        disableMeasurements(_context)
        return false
    }

    fun getCustomIdsArray(): Array<String>? {
        return this.customIds?.toTypedArray()
    }



    /**
     * Returns whether every required permission is granted, together with the names of the
     * permissions that are granted.
     */
    fun getGrantedPermissions(context: Context): Pair<Boolean, List<String>> {
        var grantedPermissionsCount = 0
        val permissionsAllowed: MutableList<String> = ArrayList()
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            grantedPermissionsCount++
            permissionsAllowed.add("ACCESS_FINE_LOCATION")
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            grantedPermissionsCount++
            permissionsAllowed.add("ACCESS_COARSE_LOCATION")
        }
        if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            grantedPermissionsCount++
            permissionsAllowed.add("READ_PHONE_STATE")
        }
        // Below API 29 three permissions are required. From API 29 background location makes four.
        // On API 29 with fine, coarse and phone state granted but not background, the count is 3
        // of 4, so first is false and the list holds three names.
        var permissionsNeeded = 3
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionsNeeded = 4
            if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissionsCount++
                permissionsAllowed.add("ACCESS_BACKGROUND_LOCATION")
            }
        }
        val allPermissionsGranted = grantedPermissionsCount == permissionsNeeded
        return Pair(allPermissionsGranted, permissionsAllowed)
    }

    fun removeConfigUpdateListener(listener: IConfigUpdateListener) {
        configUpdateListeners.remove(listener)
    }

}
