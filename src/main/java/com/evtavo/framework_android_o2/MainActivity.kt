/*
 * Runs the app's main screen: it hosts a start fragment, a side drawer and a list-based drawer
 * menu, and sends menu choices to other activities. onCreate sets up the action bar and drawer,
 * then builds DrawerItem entries whose listeners start activities, mostly ExtraActivity with a
 * component extra. It also registers itself for config updates and a local feedback broadcast, and
 * onDestroy removes both. updateNavigation only asks the adapter to redraw and runs after login
 * changes, app-mode changes, config updates and every resume. Feedback mail goes sendEmail, then
 * the permission result when needed, then sendEmailWithPerm.
 */
package com.evtavo.framework_android_o2

import android.Manifest
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.evtavo.framework_android_o2.databinding.ActivityMainBinding
import com.evtavo.framework_android_o2.menu.DrawerItem
import com.evtavo.framework_android_o2.menu.MenuAdapter
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.SurveyTest
import com.evtavo.hdmeasure.activities.BaseActivity
import com.evtavo.hdmeasure.activities.BenchmarkActivity
import com.evtavo.hdmeasure.activities.TestSettingsActivity
import com.evtavo.hdmeasure.activities.TwampActivity
import com.evtavo.hdmeasure.fragments.VisualTestsFragment
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.evtavo.hdmeasure.helpers.DebugHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.interfaces.IConfigUpdateListener
import com.evtavo.hdmobile.HDMobileStartFragment
import com.evtavo.hdmobile.LoginActivity
import com.evtavo.hdmobile.MeasActivity
import com.evtavo.hdmobile.WhatsNewIntro
import com.evtavo.hdmobile.WhatsNewMeas
import com.evtavo.hdmobile.interfaces.MainInterface
import com.evtavo.hdportal.activities.PortalActivity

import uk.co.o2.android.mynetwork.R

import org.json.simple.JSONObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The callbacks overridden from the implemented interfaces are onNavigationItemSelected,
 * openSpeedTest, openSurveyTest, globalOutageClicked, updateNavigation and configUpdated.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, MainInterface, IConfigUpdateListener, SurveyTest.SurveyTestHandler {
    private lateinit var binding: ActivityMainBinding
    /**
     * Points at this activity once onCreate assigns it; the drawer listeners and the mail helpers
     * read it, so none of them may run before onCreate.
     */
    private lateinit var context: Context
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Found in the layout in onCreate and swapped for a fresh instance in onResume; onBackPressed
     * and onRequestPermissionsResult dereference it with !!, so it must be set by then.
     */
    private var startFragment: HDMobileStartFragment? = null
    /**
     * The NavigationView's own menu, assigned at the end of setupDrawer; while it is null the
     * feedback receiver changes nothing.
     */
    private var menu: Menu? = null
    private var menuAdapter: MenuAdapter? = null

    /**
     * One tap counter shared by the help header and the version footer, so 4 header taps plus 3
     * footer taps also reach seven; onResume and each seventh tap reset it to 0.
     */
    private var advancedClickCount: Int = 0
    /**
     * Set when onResume starts the what's-new screen, so that the next resume rebuilds the start
     * fragment.
     */
    private var pendingFragmentReplace: Boolean = false
    private lateinit var authenticate: IHDAuthenticate

    /**
     * When a feedback-created broadcast arrives, this makes the feedback history item visible in
     * the NavigationView menu.
     */
    private val feedbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (menu != null) {
                menu?.findItem(R.id.nav_feedback_history)?.apply {
                    isVisible = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("MainActivity", "onCreate")
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        context = this

        // Used later by the seven-tap title check and the sign-out dialog.
        authenticate = HDAuthenticate.getInstance(applicationContext)

        // Setup toolbar and the drawer
        setupActionBar()
        // The !! throws if setupActionBar left no action bar. The custom view must contain actionbar_title.
        val title = supportActionBar!!.customView.findViewById<TextView>(R.id.actionbar_title)
        // This counter is separate from advancedClickCount and onResume does not reset it. On the
        // seventh tap it returns to 0 and opens IntroActivity only when logged in; when logged
        // out, those seven taps are just lost.
        val clicks = intArrayOf(0)
        title.setOnClickListener {
            ++clicks[0]
            if(clicks[0] == 7) {
                clicks[0] = 0
                if(this.authenticate.isLoggedIn) {
                    startActivity(Intent(this, IntroActivity::class.java))
                }
            }
        }
        // Sets drawerLayout, navigationView and menu, which onBackPressed, the receiver and the
        // nav listener rely on.
        setupDrawer()
        // Find the HDMobileStartFragment
        startFragment = supportFragmentManager.findFragmentById(R.id.mainFragment) as HDMobileStartFragment
        // configUpdated is called back through this registration and refreshes the drawer list.
        HDMeasure.addConfigUpdateListener(this)
        // The optional extras go in first, then the component under the fixed fragment key, so a
        // same-named key in extras is overwritten.
        fun startExtraActivity(component: ExtraActivity.Component, extras: Bundle? = null) {
            val intent = Intent(context, ExtraActivity::class.java)
            if (extras != null) {
                intent.putExtras(extras)
            }
            intent.putExtra("com.evtavo.framework_android_verizon.extra_activity.EXTRA_FRAGMENT", component)
            startActivity(intent)
        }
        // Headers get empty listeners. The visibility values are flags, combined with bitwise or
        // on the feedback entry, and MenuAdapter receives them with each item.
        val items = mutableListOf<DrawerItem>(
            DrawerItem(
                label = R.string.sb_navHeaderRunTests,
                isHeader = true,
                listener = {}
            ),

            DrawerItem(
                label = R.string.sb_navSpeedTest,
                listener = { startExtraActivity(ExtraActivity.Component.SPEED_TEST) }
            ),

            DrawerItem(
                label = R.string.sb_navWebTest,
                listener = {
                    val extras = Bundle()
                    extras.putString(VisualTestsFragment.EXTRA_TEST, VisualTestsFragment.TEST_WEB)
                    startExtraActivity(ExtraActivity.Component.VISUAL_TEST, extras)
                }
            ),

            DrawerItem(
                label = R.string.sb_navVideoTest,
                listener = {
                    val extras = Bundle()
                    extras.putString(VisualTestsFragment.EXTRA_TEST, VisualTestsFragment.TEST_VIDEO)
                    startExtraActivity(ExtraActivity.Component.VISUAL_TEST, extras)
                }
            ),

            DrawerItem(
                label = R.string.sb_navHeaderHelp,
                isHeader = true,
                visibility = DrawerItem.NO_CONNECTIVITY,
                listener = {
                    if (++advancedClickCount == 7) {
                        // On the seventh header tap this sets mode 1 regardless of the current
                        // mode, so a mode of 2 drops back to 1. The counter is then reset and the
                        // list redrawn.
                        AppModeHelper.setAppMode(context, 1)
                        Toast.makeText(context, "Advanced menus enabled", Toast.LENGTH_SHORT).show()
                        advancedClickCount = 0
                        updateNavigation()
                    }
                }
            ),

            DrawerItem(
                label = R.string.sb_navWhatsNew,
                visibility = DrawerItem.NO_CONNECTIVITY,
                listener = {
                    val intent = Intent(context, WhatsNewIntro::class.java)
                    startActivity(intent)
                }
            ),

            DrawerItem(
                label = R.string.sb_navFaq,
                visibility = DrawerItem.NO_CONNECTIVITY,
                listener = { startExtraActivity(ExtraActivity.Component.HELP) }
            ),
            DrawerItem(
                label = R.string.sb_navPrivacy,
                listener = {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://www.network-operator.example/termsandconditions/privacy-policy")
                    startActivity(intent)
                }
            ),

            DrawerItem(
                label = R.string.sb_navHeaderExperience,
                isHeader = true,
                listener = {}
            ),

            DrawerItem(
                label = R.string.sb_Portal_Nav_Summary,
                listener = {
                    val intent = Intent(context, PortalActivity::class.java)
                    startActivity(intent)
                }
            ),

            DrawerItem(
                label = R.string.sb_navSignIn,
                visibility = DrawerItem.LOGGED_OUT,
                listener = {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                }
            ),

            DrawerItem(
                label = R.string.sb_navSignOut,
                visibility = DrawerItem.LOGGED_IN,
                listener = {
                    val builder =
                        MaterialDialog.Builder(this)
                            .title("Are you sure?")
                            .negativeText("No")
                            .positiveText("Yes")
                    builder.onPositive { _, _ ->
                        authenticate.logout()
                        // Redraws after logout so the adapter can re-evaluate the logged-in and
                        // logged-out entries.
                        updateNavigation()
                    }.show()
                }
            ),

            DrawerItem(
                label = R.string.sb_navDev,
                isHeader = true,
                visibility = DrawerItem.ADVANCED,
                listener = {}
            ),

            DrawerItem(
                label = R.string.sb_navUsage,
                visibility = DrawerItem.ADVANCED,
                listener = { startExtraActivity(ExtraActivity.Component.MY_USAGE) }
            ),
            DrawerItem(
                label = R.string.sb_navProvideFeedback,
                visibility = DrawerItem.LOGGED_IN or DrawerItem.SUPER_ADVANCED,
                listener = { sendEmail() }
            ),
            DrawerItem(
                label = R.string.sb_navBenchmark,
                visibility = DrawerItem.SUPER_ADVANCED,
                listener = {
                    val intent = Intent(context, BenchmarkActivity::class.java)
                    startActivity(intent)
                }
            ),
            DrawerItem(
                label = R.string.sb_navTwamp,
                visibility = DrawerItem.SUPER_ADVANCED,
                listener = {
                    val intent = Intent(context, TwampActivity::class.java)
                    startActivity(intent)
                }
            ),

            DrawerItem(
                label = R.string.sb_navSettings,
                visibility = DrawerItem.ADVANCED,
                listener = {
                    val intent = Intent(context, TestSettingsActivity::class.java)
                    startActivity(intent)
                }
            )
        )

        // The adapter keeps this list; updateNavigation later calls notifyDataSetChanged on it.
        menuAdapter = MenuAdapter(this, items)
        binding.navViewList.adapter = menuAdapter

        // The action string must match the one the feedback sender broadcasts, or onReceive never
        // fires.
        val filter = IntentFilter("com.evtavo.hdmobile.ACTION_FEEDBACK_CREATED")
        // Registered only here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(feedbackReceiver, filter)
    }

    /**
     * Enables the home button, attaches the drawer toggle and wires up the navigation view and its menu
     */
    private fun setupDrawer() {
        // Returning here leaves drawerLayout, drawerToggle and navigationView uninitialised, and
        // menu null.
        if (supportActionBar == null) {
            return
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        drawerLayout = findViewById(R.id.drawer_layout)
        // An anonymous subclass with no overrides; the same string resource serves as both the
        // open and the close content description.
        drawerToggle = object : ActionBarDrawerToggle(
            this, drawerLayout,
            R.string.sb_okay,
            R.string.sb_okay
        ) {
        }

        drawerLayout.addDrawerListener(drawerToggle)
        // Brings the toggle's indicator in line with whether the drawer is open right now.
        drawerToggle.syncState()

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        navigationView = findViewById(R.id.navigation_view)
        // Taps on items of the NavigationView's XML menu arrive in onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this)

        menu = navigationView.menu
        // The title becomes the version label, a space, then versionName; for versionName 1.2.3 it
        // reads "<label> 1.2.3".
        menu?.findItem(R.id.nav_footer_version)?.title =
            getString(R.string.sb_navVersion) + " " + packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun openSpeedTest() {
        startActivityExtra(ExtraActivity.Component.SPEED_TEST)
    }

    /**
     * Forwards the survey type to the visual test screen under EXTRA_TEST.
     */
    override fun openSurveyTest(type: String) {
        val extras = Bundle()
        extras.putString(VisualTestsFragment.EXTRA_TEST, type)
        startActivityExtra(ExtraActivity.Component.VISUAL_TEST, extras)
    }

    /**
     * Builds the same intent as the local helper in onCreate: the extras first, then the component
     * under the fixed key, so that key always wins.
     */
    private fun startActivityExtra(component: ExtraActivity.Component, extras: Bundle? = null) {
        val intent = Intent(context, ExtraActivity::class.java)
        if (extras != null) {
            intent.putExtras(extras)
        }
        intent.putExtra("com.evtavo.framework_android_verizon.extra_activity.EXTRA_FRAGMENT", component)
        startActivity(intent)
    }

    /**
     * Only the speed, video and settings branches return true, which tells NavigationView to show
     * the item as selected; every other branch ends at the false below.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val intent: Intent
        when (item.itemId) {
            R.id.nav_speed_test -> {
                startActivityExtra(ExtraActivity.Component.SPEED_TEST)
                return true
            }
            R.id.nav_web_test -> {
                val extras = Bundle()
                extras.putString(VisualTestsFragment.EXTRA_TEST, VisualTestsFragment.TEST_WEB)
                startActivityExtra(ExtraActivity.Component.VISUAL_TEST, extras)
            }
            R.id.nav_video_test -> {
                val extras = Bundle()
                extras.putString(VisualTestsFragment.EXTRA_TEST, VisualTestsFragment.TEST_VIDEO)
                startActivityExtra(ExtraActivity.Component.VISUAL_TEST, extras)
                return true
            }
            R.id.nav_provide_feedback -> {
                sendEmail()
            }
            R.id.nav_my_usage -> {
                startActivityExtra(ExtraActivity.Component.MY_USAGE)
            }
            R.id.nav_faq_item -> {
                startActivityExtra(ExtraActivity.Component.HELP)
            }
            // Writes loggedIn=false straight into the hdauth preferences instead of calling
            // authenticate.logout(), then redraws and turns measurements off.
            R.id.nav_logout -> {
                val preferences = applicationContext.getSharedPreferences("hdauth", Context.MODE_PRIVATE)
                preferences.edit().putBoolean("loggedIn", false).apply()
                updateNavigation()
                HDMeasure.setMeasurementsEnabledState(this, false)
            }
            R.id.nav_settings -> {
                intent = Intent(context, TestSettingsActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.nav_benchmark -> {
                intent = Intent(context, BenchmarkActivity::class.java)
                startActivity(intent)
            }
            // Trace: with mode below 2 and logged in, the seventh tap sets mode 2 (mode 0 jumps
            // straight to 2); logged out, it opens IntroActivity. With mode 2 or more and logged
            // out, the seventh tap opens IntroActivity. With mode 2 or more and logged in, taps
            // are not counted.
            R.id.nav_footer_version -> {
                val preferences = applicationContext.getSharedPreferences("hdauth", Context.MODE_PRIVATE)
                val loggedIn: Boolean = preferences.getBoolean("loggedIn", false)
                if (AppModeHelper.getAppMode(context) < 2) {
                    if (++advancedClickCount == 7) {
                        if (loggedIn) {
                            AppModeHelper.setAppMode(context, 2)
                            Toast.makeText(context, "Super advanced menus enabled", Toast.LENGTH_SHORT).show()
                            updateNavigation()
                        }
                        else {
                            intent = Intent(context, IntroActivity::class.java)
                            startActivity(intent)
                        }
                        advancedClickCount = 0
                    }
                } else if(!loggedIn) {
                    if (++advancedClickCount == 7) {
                        intent = Intent(context, IntroActivity::class.java)
                        startActivity(intent)
                        advancedClickCount = 0
                    }
                }
            }
        }
        return false
    }

    /**
     * An open drawer takes the back press first. Otherwise the fragment decides: true finishes the
     * activity, false does nothing more, because super is not called.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (startFragment!!.onBackPressed()) {
                finish()
            }
        }
    }

    /**
     * Lets the drawer toggle handle the home button before the base class sees the item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (drawerToggle.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Shows the what's new screen once and replaces the [HDMobileStartFragment] when returning from it
     */
    override fun onResume() {
        Log.d("MainActivity", "onResume")
        super.onResume()
        // Resetting here means hidden tap sequences must be finished within one visit to this
        // screen.
        advancedClickCount = 0
        updateNavigation()
        val preferences = applicationContext.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        // MeasActivity starts again on every resume while grants are missing, and it can start in
        // the same resume as the what's-new screen below.
        if (!HDMeasure.checkPermissionGrants(this)) {
            val intent = Intent(this, MeasActivity::class.java)
            intent.putExtra(WhatsNewMeas.MEAS_ENABLED_NO_PERMISSIONS, true)
            startActivity(intent)
        }

        // portalUpgrade is written true right after launch, so the screen appears once per
        // preference store. Returning from it takes the else branch, which clears the pending
        // flag.
        if (!preferences.getBoolean("portalUpgrade", false)) {
            pendingFragmentReplace = true
            val whatsNew = Intent(this, WhatsNewIntro::class.java)
            whatsNew.putExtra(WhatsNewIntro.SHOW_MEAS, true)
            whatsNew.putExtra(WhatsNewIntro.WHATS_NEW_TITLE, true)
            startActivity(whatsNew)
            preferences.edit().putBoolean("portalUpgrade", true).apply()
        }
        else if(pendingFragmentReplace) {
            pendingFragmentReplace = false
            val transaction = supportFragmentManager.beginTransaction()
            // Reassigning startFragment keeps back handling and permission forwarding pointed at
            // the new instance, not the one that was replaced.
            startFragment = HDMobileStartFragment()
            transaction.replace(R.id.mainFragment, startFragment!!)
            transaction.commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the listener added in onCreate so HDMeasure stops calling back into a
        // destroyed activity.
        HDMeasure.removeConfigUpdateListener(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedbackReceiver)
    }

    override fun globalOutageClicked() {
        // The null check keeps outage clicks safe before startFragment is found.
        if (startFragment != null) {
            startFragment!!.showGlobalOutage()
        }
    }

    override fun configUpdated() {
        updateNavigation()
    }

    override fun updateNavigation() {
        // Only a redraw; any show/hide logic for items runs inside MenuAdapter when it rebinds.
        menuAdapter?.notifyDataSetChanged()
    }

    /**
     * checkSelfPermission on Context needs API level 23, hence the annotation. With no grant, the
     * flow resumes in onRequestPermissionsResult under permissionRequestCode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun sendEmail() {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            sendEmailWithPerm()
        }
        else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode) //onRequestPermissionsResult will be called with permissionRequestCode
        }
    }

    /**
     * The mail continues only when the code matches and the first result is granted; a denial ends
     * the flow silently. Every result, whatever its code, is then passed to startFragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendEmailWithPerm()
        }
        startFragment!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun sendEmailWithPerm() {
        //Generate header to send email with
        var versionName = "n/a"
        // If the package lookup fails, the subject keeps "n/a" as the version.
        try {
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val preferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        // The body fields come from user_info; a missing key gives an empty value after its label.
        var text = "Name: " + preferences.getString("name", "")
        text += "\nEmail: " + preferences.getString("email", "")
        text += "\nPhone: " + preferences.getString("phone", "")
        text += "\nDepartment: " + preferences.getString("department", "")
        text += "\nDevice ID: " + HDAuthenticate.getInstance(context).sessionManager.loginSession.browserUuid
        text += "\nDevice model: " + Build.MODEL
        text += "\nPN code: " + PreferenceHelper(context).getString(R.string.sb_pnCode, "")
        // Z appends the numeric zone offset, such as +0100. HH is the 24-hour field.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault())
        text += "\nTimestamp: " + timestamp.format(Date())
        text += "\n\nPlease describe your problem report below\n\n"

        // Each preference value is stringified for the JSON dump, so a null value is written as
        // the text "null".
        val m = PreferenceHelper.getPreferences(context).all

        val jsonObject = JSONObject()
        for (key in m.keys) {
            jsonObject.put(key, m[key].toString())
        }
        // A null path leaves the stream list empty, and the mail is sent with no attachment.
        val file = DebugHelper.writePreferencesToJson(jsonObject.toJSONString())

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "vnd.android.cursor.item/email"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@measurement-vendor.example"))
        AppModeHelper.getAppMode(context)

        val uris = ArrayList<Uri>()
        if(file != null) {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or getUriForFile throws.
            val fileUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", File(file))
            uris.add(fileUri)
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        // The subject combines the customer_name resource with the version found above.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + getString(R.string.customer_name) + " My Network - Android - " + versionName)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser lets the user pick the mail app each time instead of using a saved default.
        startActivity(Intent.createChooser(intent, "Send mail using..."))
    }

    companion object {
        /**
         * The request code is shared by sendEmail and onRequestPermissionsResult; any other
         * permission request here needs a different value.
         */
        private const val permissionRequestCode = 1
    }
}
