/*
 * Opens a Google Play services client for the Credentials API as soon as the helper is built, and
 * uses it to show the system phone-number hint picker. The client connects in the background, so
 * requestHint has no effect until the connection is up. After close, hints stop working.
 */
package com.evtavo.hdportal.helpers

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient

class PortalHelper(private val context: Context) : GoogleApiClient.ConnectionCallbacks,
                                                  GoogleApiClient.OnConnectionFailedListener {

    private var client: GoogleApiClient

    private val keys = listOf("yV7qemEoonB")

    init {
        client = GoogleApiClient.Builder(context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Auth.CREDENTIALS_API)
            .build()

        client.connect()
    }

    fun close() {
        client.disconnect()
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(err: ConnectionResult) {

    }

    fun requestHint(activity: Activity) {
        // A call made too soon after construction returns without showing anything or telling the
        // caller.
        if(!client.isConnected)
            return

        val hintRequest = HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build()

        val intent = Auth.CredentialsApi.getHintPickerIntent(this.client, hintRequest)

        // The chosen number comes back to the activity's onActivityResult with request code 0.
        ActivityCompat.startIntentSenderForResult(activity, intent.intentSender, 0, null, 0, 0, 0, null)
    }

}
