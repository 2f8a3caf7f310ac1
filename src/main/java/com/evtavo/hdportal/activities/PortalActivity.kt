/*
 * Hosts the portal's screens in one container view, starting with the summary fragment, and only
 * after SecurityHelper's protection dialog succeeds when protection is on. Fragments call back
 * into it to open issue, alert, outage and account screens, each swapped into the same container
 * with slide animations and pushed on the back stack, with any data passed as argument strings or
 * ints. The toolbar's settings, delete and edit items stay hidden until a fragment registers a
 * listener, and clicks run the stored listener. showLogin starts the configured login activity and
 * hands its result back through a stored callback.
 */
package com.evtavo.hdportal.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.evtavo.hdportal.HDPortal
import com.evtavo.hdportal.R
import com.evtavo.hdportal.fragments.PortalAccount
import com.evtavo.hdportal.fragments.PortalAlertsAddFragment
import com.evtavo.hdportal.fragments.PortalAlertsFragment
import com.evtavo.hdportal.fragments.PortalBaseFragment
import com.evtavo.hdportal.fragments.PortalIssueDetails
import com.evtavo.hdportal.fragments.PortalIssuesFragment
import com.evtavo.hdportal.fragments.PortalPWPDetails
import com.evtavo.hdportal.fragments.PortalSummaryFragment
import com.evtavo.hdportal.helpers.SecurityHelper
import com.evtavo.hdportal.models.mynetwork.NetworkIssue
import com.evtavo.hdportal.models.mynetwork.NetworkIssueList
import com.evtavo.hdportal.models.mynetwork.PWPList

class PortalActivity : AppCompatActivity(), PortalActivityCallback {

    /*
    -------------------------------------------------------------------------------
    Instance
    -------------------------------------------------------------------------------
    */

    private var fragment: PortalBaseFragment? = null
    /**
     * Set by showLogin and invoked once the login activity returns; a second showLogin call
     * replaces the earlier callback.
     */
    private var loginCallback: ((Boolean) -> Unit)? = null
    /**
     * Null until onCreateOptionsMenu runs; while null, the listener setters only store the
     * listener and leave the menu untouched.
     */
    private var menu: Menu? = null
    private var settingsListener: (() -> Unit)? = null
    private var deleteListener: (() -> Unit)? = null
    private var editListener: (() -> Unit)? = null
    // A field, read and set by the portal's fragments; getForceRefresh and setForceRefresh below do the same.
    @JvmField var forceRefresh = false

    fun getForceRefresh() = forceRefresh

    companion object {
        private val defaultCode = 1
    }

    /**
     * Result of a menu click: invoke runs the listener if one is set, then let ignores its Unit
     * result and returns whether a listener is present, so the click counts as handled only when a
     * listener exists.
     */
    private fun invokeSettings(activity: PortalActivity) =
        activity.settingsListener?.invoke().let { activity.settingsListener != null }

    private fun invokeSettingsListener(activity: PortalActivity) =
        activity.settingsListener?.invoke().let { activity.settingsListener != null }

    private fun invokeDelete(activity: PortalActivity) =
        activity.deleteListener?.invoke().let { activity.deleteListener != null }

    private fun invokeEdit(activity: PortalActivity) =
        activity.editListener?.invoke().let { activity.editListener != null }

    /**
     * Stores the listener and, once the menu exists, shows the delete item only for a non-null
     * listener; onCreateOptionsMenu does not set up this item, so the listener is applied to the
     * menu only when this runs after the menu exists.
     */
    fun setOnDeleteListener(listener: (() -> Unit)?) {
        this.deleteListener = listener

        menu?.let {mu ->
            mu.findItem(R.id.action_delete).let {
                it.setOnMenuItemClickListener {
                    this.invokeDelete(this)
                }
            it.isVisible = listener != null
            }
        }
    }

    /**
     * Same pattern as the delete setter, for the edit item.
     */
    fun setOnEditListener(listener: (() -> Unit)?) {
        this.editListener = listener

        menu?.let {mu ->
            mu.findItem(R.id.action_edit).let {
                it.setOnMenuItemClickListener {
                    this.invokeEdit(this)
                }
            it.isVisible = listener != null
            }
        }
    }

    fun setForceRefresh(refresh: Boolean) {

        this.forceRefresh = refresh
    }

    /*
   -------------------------------------------------------------------------------
   Settings
   -------------------------------------------------------------------------------
   */

    override fun setOnSettingsListener(listener: (() -> Unit)?) {
        this.settingsListener = listener

        menu?.let {mu ->
            mu.findItem(R.id.action_settings).let {
                it.setOnMenuItemClickListener {
                    this.invokeSettingsListener(this)
                }
            it.isVisible = listener != null
            }
        }
    }

    /*
    -------------------------------------------------------------------------------
    Lifecycle
    -------------------------------------------------------------------------------
    */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.portal_main)
        setSupportActionBar(findViewById<View>(R.id.pToolBar) as Toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        // When protection is on, the summary fragment is added only after the dialog reports
        // success, and a failed or cancelled check finishes the activity, so the summary is never
        // shown unprotected.
        val security = SecurityHelper(this)

        // Set before any fragment loads, so the summary title shows even while the protection
        // dialog is open.
        this.updateTitle(R.string.title_summary)

        if (security.protected) {
            security.protectionDialog(this, true, false) {
                if (it) {
                    fragment = Fragment.instantiate(this, PortalSummaryFragment::class.java.name) as PortalBaseFragment
                    setFragment(fragment as PortalBaseFragment)
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.portal_container, fragment as Fragment)
                        .commit()
                }
                else {
                    finish()
                }
            }
        }
        else {
            fragment = Fragment.instantiate(this, PortalSummaryFragment::class.java.name) as PortalBaseFragment
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.portal_container, fragment as Fragment)
                .commit()
        }
    }

    /**
     * Request code 0 is the one showLogin uses; a result code of 10 counts as a successful login,
     * so resultCode 10 gives callback(true) and any other code, including a cancel, gives
     * callback(false).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 0) {
            loginCallback?.invoke(resultCode == 10)
        }
    }

    /**
     * The menu is kept for later listener setters, but only the settings item is configured here
     * from whatever listener is already stored.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.portal_options, menu)
        this.menu = menu

        menu.findItem(R.id.action_settings).let {
            it.setOnMenuItemClickListener {
                invokeSettings(this)
            }
            it.isVisible = settingsListener != null
        }

        return true
    }

    /**
     * After the back stack pops, the fragment now in the container is looked up; if it is the
     * summary again, it rebuilds its own menu, because the detail screen may have changed the
     * shared toolbar items.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        val frag = supportFragmentManager.findFragmentById(R.id.portal_container)

        if (frag is PortalSummaryFragment) frag.setupMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button, popping one screen off the back
            // stack.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /*
    -------------------------------------------------------------------------------
    Portal activity callback
    -------------------------------------------------------------------------------
    */

    fun updateTitle(text: String) {

        findViewById<TextView>(R.id.portal_title).text = text
    }

    override fun updateTitle(text: Int) {

        findViewById<TextView>(R.id.portal_title).setText(text)
    }

    /**
     * Each navigation method builds a new fragment by class name and replaces the container; the
     * first animation pair plays going forward, the second pair when the back stack pops, and
     * addToBackStack lets back return to the previous screen.
     */
    override fun onManageIssues(networkIssueList: NetworkIssueList?) {

        val fragment = Fragment.instantiate(this, PortalIssuesFragment::class.java.name)

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_rtl, R.anim.slide_out_rtl)
            .replace(
                R.id.portal_container,
                fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * The issue is serialized to JSON with Gson and passed under argJson, so the details fragment
     * gets a string rather than the object.
     */
    fun onIssueDetails(networkIssue: NetworkIssue) {

        val fragment = Fragment.instantiate(this, PortalIssueDetails::class.java.name)
        val args = Bundle()
        val json = Gson().toJson(networkIssue)
        args.putString("argJson", json)
        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_rtl, R.anim.slide_out_rtl)
            .replace(
                R.id.portal_container,
                fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onManageAlerts(pwpList: PWPList) {

        val fragment = Fragment.instantiate(this, PortalAlertsFragment::class.java.name)

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_rtl, R.anim.slide_out_rtl)
            .replace(
                R.id.portal_container,
                fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Id, header and message go into separate argument keys that the details fragment must read
     * under the same names.
     */
    fun onPwpDetails(id: Int, outageHeaderTxt: String, outageMessageTxt: String) {

        val fragment = Fragment.instantiate(this, PortalPWPDetails::class.java.name)
        val args = Bundle()
        args.putInt("argId", id)
        args.putString("argHeaderTxt", outageHeaderTxt)
        args.putString("argMsgTxt", outageMessageTxt)
        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_rtl, R.anim.slide_out_rtl)
            .replace(
                R.id.portal_container,
                fragment)
            .addToBackStack(null)
            .commit()
    }

    fun onAddAlertPlace() {

        val fragment = Fragment.instantiate(this, PortalAlertsAddFragment::class.java.name)

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_rtl, R.anim.slide_out_rtl)
            .replace(
                R.id.portal_container,
                fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onAccount() {

        val fragment = Fragment.instantiate(this, PortalAccount::class.java.name)

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_rtl, R.anim.slide_out_rtl)
            .replace(
                R.id.portal_container,
                fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun showLogin(callback: (Boolean) -> Unit) {

        this.loginCallback = callback

        // The login screen's class comes from HDPortal.sParams, and request code 0 routes its
        // result to onActivityResult above.
        val intent = Intent(this, HDPortal.sParams.loginClass)
        startActivityForResult(intent, 0)
    }

    fun setFragment(_fragment: PortalBaseFragment?) {

        fragment = _fragment
    }
}
