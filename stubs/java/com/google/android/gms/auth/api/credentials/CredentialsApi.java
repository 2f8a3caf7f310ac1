// Stand-in for Google Play services auth's CredentialsApi (Play services can't run here).
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import com.google.android.gms.common.api.GoogleApiClient;

public final class CredentialsApi {

    /** The phone-number hint picker needs a connected client; none connects here. */
    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        throw new IllegalStateException("Google Play services are not available");
    }
}
