/*
 * Hosts a WhatsNewMeas fragment in fragment_container, passing it the MEAS_ENABLED_NO_PERMISSIONS
 * extra, false when absent, and forwards permission results to that fragment. The fragment is
 * added only on first creation; after recreation the restored one is reused.
 */
package com.evtavo.hdmobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evtavo.hdmobile.databinding.ActivityMeasBinding

class MeasActivity : AppCompatActivity() {

    private var binding: ActivityMeasBinding? = null

    /**
     * Throws if called before onCreate sets binding.
     */
    private fun getBinding(): ActivityMeasBinding {
        return binding!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMeasBinding.inflate(layoutInflater)
        setContentView(getBinding().root)

        // On recreation the fragment manager restores the fragment, so adding again would stack a
        // duplicate.
        if (savedInstanceState == null) {
            val slide = WhatsNewMeas.newInstance(intent.getBooleanExtra(WhatsNewMeas.MEAS_ENABLED_NO_PERMISSIONS, false))
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, slide).commit()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The cast requires the container to hold a WhatsNewMeas; anything else, or an empty
        // container, throws.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        (fragment as WhatsNewMeas).onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


}
