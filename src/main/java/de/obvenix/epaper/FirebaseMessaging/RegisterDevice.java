/*
 * Sends one device record to the backend as a form POST and only logs the outcome: the reply text
 * at debug level, or the stack trace of a Volley error. The caller fills a DeviceModel and calls
 * sendData; nothing is returned or retried.
 */
package de.obvenix.epaper.FirebaseMessaging;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers this device's push token with the backend (registerDevice.php). The reply is only
 * logged.
 */
public class RegisterDevice {

    private static final String TAG = "RegisterDevice";
    private final Context mContext;

    public RegisterDevice(Context context) {
        mContext = context;
    }

    /**
     * Posts deviceType, data (the push token), active and devicename as form fields.
     */
    public void sendData(DeviceModel device) {
        Map<String, String> params = new HashMap<>();
        // All four fields are sent as strings; active goes out as text, not as a boolean.
        params.put("deviceType", device.deviceType);
        params.put("data", device.data);
        params.put("active", device.active);
        params.put("devicename", device.devicename);

        // The URL is the configured CompletePath base with registerDevice.php appended. Nothing is
        // sent until startRequest is called.
        PostRequestWithVolley registerPost = new PostRequestWithVolley(new AppConfig().CompletePath + "registerDevice.php",
                mContext, params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, response);
            }

            @Override
            public void onFailed(VolleyError error) {
                error.printStackTrace();
            }
        });
        registerPost.startRequest();
    }
}
