/*
 * Runs a four-step registration wizard (mobile, name, email, password) in one container, with a
 * row of dot indicators and a NEXT/DONE button. The slides list holds fragment instances used only
 * for their class names; each step shows a new fragment created from that name, and slideIndex
 * tracks the position. Advancing requires the shown fragment to allow it and to store its data
 * first. A result returned while the mobile step is current is delivered to that fragment as a
 * phone-number credential or a failure.
 */
package com.evtavo.hdportal.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.credentials.Credential
import com.evtavo.hdportal.R
import com.evtavo.hdportal.fragments.SlideFragment
import com.evtavo.hdportal.fragments.register.PortalRegisterEmailFragment
import com.evtavo.hdportal.fragments.register.PortalRegisterMobileFragment
import com.evtavo.hdportal.fragments.register.PortalRegisterNameFragment
import com.evtavo.hdportal.fragments.register.PortalRegisterPasswordFragment

class PortalRegisterActivity : AppCompatActivity() {

    /*
    -------------------------------------------------------------------------------
    Instance
    -------------------------------------------------------------------------------
    */

    private val slides = mutableListOf<SlideFragment>()
    /**
     * Index into slides of the step on screen; it only moves forward, via goToNextSlide.
     */
    private var slideIndex = 0
    /**
     * These public fields hold registration values; nothing in this class assigns them.
     */
    var name = ""
    var email = ""
    var email_verification = ""
    var mobile = ""
    var mobile_verification = ""
    var password = ""

    /**
     * The fragment last placed in the container; onActivityResult checks it to find the mobile
     * step.
     */
    lateinit var currentFragment: Fragment

    /*
   -------------------------------------------------------------------------------
   Slides
   -------------------------------------------------------------------------------
    */

    private fun addSlide(_fragment: SlideFragment) {

        slides.add(_fragment)

        this.updateIndicators()
    }

    /*
    -------------------------------------------------------------------------------
    Functions
    -------------------------------------------------------------------------------
    */

    private fun goToNextSlide() {
        // The step is read back from the container rather than from slides, because the shown
        // fragment is a separate instance from the list entry.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.portal_container) as SlideFragment

        if (!currentFragment.canSlide()) return

        // With four slides, index 3 is the last, so from there this returns without storing data
        // or changing the fragment.
        if (slideIndex >= slides.size - 1) return

        currentFragment.storeData()

        // Pre-increment moves the index before lookup, so from index 1 it opens slides[2], the
        // email step.
        val fragmentName = slides[++slideIndex].javaClass.name

        this.currentFragment = Fragment.instantiate(this, fragmentName)

        // No back stack entry is added, so back or up leaves the activity rather than returning to
        // an earlier step.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_out_left, R.anim.slide_in_left)
            .replace(
                R.id.portal_container,
                this.currentFragment)
            .commit()

        this.updateIndicators()
    }

    /**
     * Rebuilds the dots from scratch on each call, one per slide, with only the current index
     * highlighted.
     */
    private fun updateIndicators() {

        findViewById<LinearLayout>(R.id.portal_indicators).removeAllViews()

        for (index in 0 until slides.size) {
            val v = ImageView(this)

            if (index == slideIndex) {

                v.setImageResource(R.drawable.portal_indicator)
            }
            else {

                v.setImageResource(R.drawable.portal_indicator_disabled)
            }
            findViewById<LinearLayout>(R.id.portal_indicators).addView(v)
        }

        // On the last step the button reads DONE, otherwise NEXT; with four slides, index 3 gives
        // DONE.
        if (slideIndex == slides.size - 1) {

            findViewById<TextView>(R.id.portal_next).text = "DONE"
        }
        else {

            findViewById<TextView>(R.id.portal_next).text = "NEXT"
        }
    }

    /*
	-------------------------------------------------------------------------------
	Events
	-------------------------------------------------------------------------------
	*/

    private fun onNextClick(activity: PortalRegisterActivity, v: View) {

        activity.goToNextSlide()
    }

    /*
   -------------------------------------------------------------------------------
   Fragment Interface
   -------------------------------------------------------------------------------
   */

    fun nextSlide() {

        this.goToNextSlide()
    }

    /*
   -------------------------------------------------------------------------------
   Lifecycle
   -------------------------------------------------------------------------------
   */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only the mobile step reacts; a null data intent is ignored, RESULT_OK delivers the Play
        // services credential, and any other code reports failure to the fragment.
        super.onActivityResult(requestCode, resultCode, data)

        when (this.currentFragment) {
            is PortalRegisterMobileFragment -> {

                val fragment = this.currentFragment as PortalRegisterMobileFragment

                if (data != null) {

                    if (resultCode == Activity.RESULT_OK) {

                        val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)!!

                        fragment.verifyNumber(credential)
                    }
                    else {

                        fragment.autoNumberFailed()
                    }
                }
            }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.portal_register)
        setSupportActionBar(findViewById<View>(R.id.pToolBar) as Toolbar)
        findViewById<TextView>(R.id.portal_title).text = "Register"

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        // Each addSlide refreshes the indicators, so the dot count grows as slides are added while
        // the index stays 0.
        addSlide(PortalRegisterMobileFragment())

        addSlide(PortalRegisterNameFragment())

        addSlide(PortalRegisterEmailFragment())

        addSlide(PortalRegisterPasswordFragment())

        // The first step is created from the class name at slideIndex 0, like every later step.
        this.currentFragment = Fragment.instantiate(this, slides[slideIndex].javaClass.name)

        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.portal_container,
                this.currentFragment)
            .commit()

        findViewById<TextView>(R.id.portal_next).setOnClickListener {
            onNextClick(this, it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
