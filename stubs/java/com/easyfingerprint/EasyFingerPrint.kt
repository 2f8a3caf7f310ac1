// Stand-in for EasyFingerPrint (not served), a device's fingerprint sensor: this machine has none,
// so a scan ends at once in onError and callers take their PIN path.
package com.easyfingerprint

import android.app.Activity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

class EasyFingerPrint(private val activity: Activity) {
    private var listener: ResultFingerPrintListern? = null

    interface ResultFingerPrintListern {
        fun onSucess(cryptoObject: FingerprintManagerCompat.CryptoObject?)
        fun onError(mensage: String, code: Int)
    }

    fun setTittle(title: String) = this
    fun setSubTittle(subTitle: String) = this
    fun setDescription(description: String) = this

    fun setListern(listener: ResultFingerPrintListern): EasyFingerPrint {
        this.listener = listener
        return this
    }

    fun startScan() {
        activity.runOnUiThread { listener?.onError("No fingerprint sensor", NO_SENSOR) }
    }

    companion object {
        const val NO_SENSOR = 1
    }
}
