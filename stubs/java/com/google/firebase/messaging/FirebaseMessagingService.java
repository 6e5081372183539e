// Stand-in for Firebase Cloud Messaging's service base (com.google.firebase.messaging
// .FirebaseMessagingService): a plain started Service. An intent with action
// "com.google.firebase.MESSAGING_EVENT" becomes onMessageReceived(new RemoteMessage(extras)); one
// with action "com.google.firebase.messaging.NEW_TOKEN" and the extra "token" becomes onNewToken.
// There is no connection to a push server.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String TAG = "FirebaseMessaging";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Not bound; messages arrive through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "message from " + message.getFrom());
    }

    public void onNewToken(String token) {
        Log.d(TAG, "new token " + token);
    }
}
