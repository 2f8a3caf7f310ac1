// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a Google host service, can't run here): a
// plain Service whose message and token callbacks are called by whoever delivers a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
