/*
 * Hosts one SlideLoginPortal fragment under the tag "tag", reusing a restored instance after
 * recreation, and forwards incoming intents and activity results to it. A RESULT_OK result goes to
 * verifyNumber with the Credential read from its data, any other result code with data goes to
 * autoNumberFailed, and results with null data are dropped.
 */
package com.evtavo.hdmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.credentials.Credential
import com.evtavo.hdmeasure.activities.BaseActivity

class LoginActivity : BaseActivity() {

    private fun handleIntent(intent: Intent?) {
        if(intent != null) {
            (slide as? SlideLoginPortal)?.processIntent(intent, this@LoginActivity)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        (slide as? SlideLoginPortal)?.let {

            if( data != null) {
                if ( resultCode == Activity.RESULT_OK) {
                    // On success the credential extra is required; a missing one throws.
                    val credential: Credential = data.getParcelableExtra(Credential.EXTRA_KEY)!!
                    it.verifyNumber(credential)
                }
                else{
                    it.autoNumberFailed()
                }
            }
        }

    }

    /**
     * Assigned in onCreate before any intent is handled; reading it earlier throws.
     */
    lateinit var slide: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)

        // Looking up the tagged fragment first stops a second copy from being added after
        // recreation.
        val restored = supportFragmentManager.findFragmentByTag("tag")
        if (restored != null) {
            slide = restored
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            slide = SlideLoginPortal.newInstance()
            transaction.add(R.id.login_container, slide, "tag")
            transaction.commit()
        }
        setupActionBar("Sign in")

        handleIntent(intent)
    }

    /**
     * Intents delivered to an existing instance take the same path as the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

}
