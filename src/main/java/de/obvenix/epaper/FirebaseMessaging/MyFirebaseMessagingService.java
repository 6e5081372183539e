/*
 * Receives Firebase Cloud Messaging callbacks for the app. A refreshed token is registered with
 * the backend through RegisterDevice. An incoming data push is saved in the "appconfig"
 * preferences and, when allowed, shown as a system notification. onMessageReceived passes data
 * payloads to handleNow, which stores the HTML text and calls sendNotification. sendNotification
 * first creates the "default" channel through initChannels and then posts a notification under
 * that channel id.
 */
package de.obvenix.epaper.FirebaseMessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.SplashScreen;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN",token);
        sendRegistrationToServer(token, getApplicationContext());
    }

    /**
     * The device record sets deviceType "2" and active "1", carries the token as its data, and
     * uses the ANDROID_ID secure setting as the device name; RegisterDevice.sendData does the
     * sending.
     */
    private void sendRegistrationToServer(String token, Context context){
        if(context != null){
            RegisterDevice dev = new RegisterDevice(context);
            DeviceModel device = new DeviceModel();
            device.deviceType = "2";
            device.data = token;
            device.active = "1";
            device.devicename = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            dev.sendData(device);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow(remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Reads two data keys. "messageHtml" is saved as "pushmessage" before the enabled check, so it
     * is stored even when notifications are off. The plain "message" becomes the notification
     * body. apply() writes asynchronously.
     */
    private void handleNow(RemoteMessage remoteMessage) {
        Log.d(TAG, "Short lived task is done.");
        Map<String, String> datamap = remoteMessage.getData();
        String message = datamap.get("message");
        String messageHtml = datamap.get("messageHtml");
        SharedPreferences sp = getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        sp.edit().putString("pushmessage",messageHtml).apply();
        // Push counts as enabled until the preference has been written once. A push without a
        // "message" text is stored but not notified.
        if (sp.getBoolean("pushenabled", true) && message != null) {
            sendNotification(message,getResources().getString(R.string.app_name));
        }
    }

    /**
     * Creates the channel with id "default" that sendNotification posts to; it runs before every
     * notification, and creating a channel whose id already exists does not add a second one.
     */
    public void initChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "default";
        String channelName = "Channel name";
        String channelDescription = "Channel description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * app_name becomes the notification title, and messageBody is the HTML-capable text of the
     * push.
     */
    private void sendNotification(String messageBody,String app_name) {
        initChannels(getApplicationContext());
        Intent intent = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps the low 28 bits of the current time, so it is never negative and
        // stays below 268,435,456; FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent
        // before this one is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = "default";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_pushicon)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.ic_pushicon))
                        .setContentTitle(app_name)
                        .setContentText(Html.fromHtml(messageBody))
                        .setTicker(Html.fromHtml(messageBody))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(messageBody)))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        notificationBuilder.setColor(getResources().getColor(R.color.defaultcolor));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // A fixed notification id of 0 means each new push replaces the one still shown
            // instead of adding another.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

}
