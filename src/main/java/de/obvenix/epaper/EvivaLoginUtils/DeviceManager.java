/*
 * Runs the device-registration steps that follow a successful login, as a chain of POSTs to the
 * device request URL in which each success callback starts the next request.
 * startProgressAfterLogin calls getConfig, which stores server texts in the public fields and in
 * the "deviceconfig" preferences and then calls isDeviceRegistered. A DEVICE_NOT_FOUND reply leads
 * to initRegisterDevice and, if devices are left, to registerDevice. The chain ends either by
 * storing mUsermodel through AppController and calling userIsLoggedIn, or by reporting the device
 * limit to the delegate. Network failures, JSON errors and unmatched statuses only print a trace,
 * so the delegate is not called for them.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {

    /**
     * Receives the outcome of the chain: userIsLoggedIn on success, or userLoginFailed plus
     * aboveMaxAllowedSessions when no device slot is left.
     */
    private final LoginHelperDelegate mLoginHelperDelegate;
    /**
     * Passed unchanged to AppController.setUserdata together with the user model.
     */
    private final boolean mDatenspeichern;
    private Context mContext;
    /**
     * Its login goes into the args of registerDevice, unregisterDevice, isDeviceRegistered and
     * initRegisterDevice, so it must be set before any of them runs.
     */
    private UserModel mUsermodel;

    /**
     * These are texts from the config reply, and they stay empty strings until getConfig succeeds.
     * initRegisterDevice passes mCallbackTextiOSNoFree to the delegate, and it holds the server
     * text by then because the chain reaches that step only after getConfig has filled the fields.
     */
    public String mLockTextA = "";
    public String mLockTextB = "";
    public String mCallbackTextiOSNoFree = "";
    public String mCallbackTextiOSBlocked = "";
    public String mCallbackTextNoFreeSession = "";

    /**
     * These are compared with response.status in the switches below, and DEVICE_MAX_REACHED is
     * also passed to userLoginFailed as the error code. A missing status reads as 0 through
     * optInt, which matches none of them.
     */
    private final int DEVICE_ALREADY_REGISTERED = 16,
            DEVICE_MAX_REACHED = 17,
            USER_NOT_FOUND = 256,
            REQUEST_SUCCESS = 257,
            DEVICE_NOT_FOUND = 272,
            DEVICE_BLOCKED = 273,
            DEVICE_FREE = 4097,
            REQUEST_FAILURE = 4096;

    /**
     * Private preferences file "deviceconfig", in which getConfig keeps the config texts under
     * fixed keys.
     */
    private SharedPreferences mPref;

    public DeviceManager(Context context, UserModel usermodel, LoginHelperDelegate loginHelperDelegate, boolean datenspeichern) {
        mContext = context;
        mUsermodel = usermodel;
        mLoginHelperDelegate = loginHelperDelegate;
        mDatenspeichern = datenspeichern;
        mPref = context.getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
    }

    /**
     * The whole device chain starts from the config request, so the config texts are in place
     * before any later step reads them.
     */
    public void startProgressAfterLogin() {
        getConfig();
    }

    public void registerDevice() {
        // methodName and namespace select the remote method, and args carries its JSON arguments
        // as one string.
        Map<String, String> params = new HashMap<>();
        params.put("methodName", "registerDevice");
        params.put("namespace", "m31\\API\\DeviceMethods");

        // Builds the args JSON by concatenation from the device's ANDROID_ID, the user's login and
        // clientID "1". For login "user1" the value reads {"deviceType": "android", "deviceID":
        // "<id>", "login": "user1", "clientID": "1" }.
        String arguments = "{\"deviceType\": \"android\",  \"deviceID\": \""
                + Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID)
                + "\", \"login\": \"" + mUsermodel.login + "\", \"clientID\": \"1\"  }";
        params.put("args", arguments);

        PostRequestWithVolley RegisterDevicePost = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params,
                new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            JSONObject responseJSONObject = response.getJSONObject("response");
                            // optInt gives 0 when status is absent, so such a reply falls through
                            // the switch and the login is never completed.
                            int statusCode = responseJSONObject.optInt("status");
                            switch (statusCode) {
                                case REQUEST_SUCCESS:
                                // A device the server already knows counts as registered, so both
                                // statuses finish the login the same way.
                                case DEVICE_ALREADY_REGISTERED:
                                    // The user is stored before the delegate is told, so the
                                    // stored data is in place when userIsLoggedIn runs.
                                    AppController.getInstance().setUserdata(mUsermodel, mDatenspeichern);
                                    mLoginHelperDelegate.userIsLoggedIn(mUsermodel);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        // A network failure ends the chain here, and the delegate is not notified.
                        error.printStackTrace();
                    }
                });
        RegisterDevicePost.startRequest();
    }

    public void getConfig() {
        Map<String, String> params = new HashMap<>();
        // getConfig sends no args, only the method name and namespace.
        params.put("methodName", "getConfig");
        params.put("namespace", "m31\\API\\DeviceMethods");

        PostRequestWithVolley getConfigPost = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params,
                new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            // getJSONObject throws when "response" is missing, and the catch below
                            // turns that into a printed trace and a stopped chain.
                            JSONObject responseJSONObject = response.getJSONObject("response");
                            int statusCode = responseJSONObject.optInt("status");
                            switch (statusCode) {
                                case REQUEST_SUCCESS:
                                    // A success reply must contain data. Without it the exception
                                    // skips both the stored texts and isDeviceRegistered.
                                    JSONObject JSONDataObject = responseJSONObject.getJSONObject("data");
                                    String lockTextA = JSONDataObject.optString("lockTextA");
                                    String lockTextB = JSONDataObject.optString("lockTextB");
                                    String callbackTextiOSBlocked = JSONDataObject.optString("callbackTextiOSBlocked");
                                    String callbackTextiOSNoFree = JSONDataObject.optString("callbackTextiOSNoFree");
                                    String callbackTextNoFreeSession = JSONDataObject.optString("callbackTextNoFreeSession");
                                    // callbackTextSessionTransfer has no field and is only written
                                    // to the preferences.
                                    String callbackTextSessionTransfer = JSONDataObject.optString("callbackTextSessionTransfer");

                                    mCallbackTextiOSNoFree = callbackTextiOSNoFree;
                                    mLockTextA = lockTextA;
                                    mLockTextB = lockTextB;
                                    mCallbackTextiOSBlocked = callbackTextiOSBlocked;
                                    mCallbackTextNoFreeSession = callbackTextNoFreeSession;

                                    // Each key is written through its own editor, and apply queues
                                    // the write asynchronously, while the fields above are set at
                                    // once. Code that reads these texts back must use the same key
                                    // names, and the last key has no "m" prefix.
                                    mPref.edit().putString("mCallbackTextiOSNoFree", mCallbackTextiOSNoFree).apply();
                                    mPref.edit().putString("mLockTextA", mLockTextA).apply();
                                    mPref.edit().putString("mLockTextB", mLockTextB).apply();
                                    mPref.edit().putString("mCallbackTextiOSBlocked", mCallbackTextiOSBlocked).apply();
                                    mPref.edit().putString("mCallbackTextNoFreeSession", mCallbackTextNoFreeSession).apply();
                                    mPref.edit().putString("callbackTextSessionTransfer", callbackTextSessionTransfer).apply();

                                    // The next step starts only after a successful config reply,
                                    // so a failed config stops the login at this point.
                                    isDeviceRegistered();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        error.printStackTrace();
                    }
                });
        getConfigPost.startRequest();
    }

    /**
     * Asks the server to drop this device for the login. logOutUser calls this when the device
     * limit was reached.
     */
    public void unregisterDevice() {
        Map<String, String> params = new HashMap<>();
        params.put("methodName", "unregisterDevice");
        params.put("namespace", "m31\\API\\DeviceMethods");

        String arguments = "{\"deviceID\": \"" + Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID) + "\", \"login\": \"" + mUsermodel.login + "\", \"clientID\": \"1\"  }";
        params.put("args", arguments);

        PostRequestWithVolley UnregisterDevicePost = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params,
                new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // only validates the response before logging it
                            new JSONObject(result);
                            // The reply is only logged, and neither this class nor the delegate
                            // reacts to the outcome.
                            Log.d("unregisterDevice", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        error.printStackTrace();
                    }
                });

        UnregisterDevicePost.startRequest();
    }

    /**
     * Checks whether the server knows this ANDROID_ID for the login. Only a DEVICE_NOT_FOUND reply
     * leads to registration.
     */
    public void isDeviceRegistered() {
        Map<String, String> params = new HashMap<>();
        params.put("methodName", "isDeviceRegistered");
        params.put("namespace", "m31\\API\\DeviceMethods");

        String arguments = "{\"deviceID\": \"" + Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID) + "\", \"login\": \"" + mUsermodel.login + "\", \"clientID\": \"1\" }";
        params.put("args", arguments);

        PostRequestWithVolley DeviceRegisteredPost = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params,
                new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            JSONObject responseJSONObject = response.getJSONObject("response");
                            int statusCode = responseJSONObject.optInt("status");
                            switch (statusCode) {
                                case DEVICE_NOT_FOUND:
                                    initRegisterDevice();
                                    break;
                                // Every other status completes the login, including DEVICE_BLOCKED
                                // and a missing status read as 0.
                                default:
                                    AppController.getInstance().setUserdata(mUsermodel, mDatenspeichern);
                                    mLoginHelperDelegate.userIsLoggedIn(mUsermodel);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        error.printStackTrace();
                    }
                });
        DeviceRegisteredPost.startRequest();
    }

    /**
     * Asks how many more devices this login may register. registerDevice runs only when
     * numberOfDevicesLeft is at least 1. Zero or a missing field (optInt gives 0) ends the login
     * with an empty failure and the device-limit text; a non-success status ends the chain without
     * notifying the delegate.
     */
    public void initRegisterDevice() {
        Map<String, String> params = new HashMap<>();
        params.put("methodName", "getNumDevicesLeft");
        params.put("namespace", "m31\\API\\DeviceMethods");

        String arguments = "{\"login\": \"" + mUsermodel.login + "\", \"clientID\": \"1\"  }";
        params.put("args", arguments);

        PostRequestWithVolley devicesLeftPost = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), mContext, params,
                new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            JSONObject responseJSONObject = response.getJSONObject("response");
                            int statusCode = responseJSONObject.optInt("status");
                            switch (statusCode) {
                                case REQUEST_SUCCESS:
                                    JSONObject data = responseJSONObject.getJSONObject("data");
                                    int numberOfDevicesLeft = data.optInt("numberOfDevicesLeft");

                                    // For example, 2 devices left registers this device. A
                                    // negative count takes the failure branch just as 0 does.
                                    if (numberOfDevicesLeft > 0) {
                                        registerDevice();
                                    } else {
                                        // no free device: the login ends (nothing stored) and the
                                        // limit is shown
                                        mLoginHelperDelegate.userLoginFailed("", DEVICE_MAX_REACHED);
                                        // The delegate gets an empty session list, false, no login
                                        // helper, and the no-free text that getConfig stored.
                                        mLoginHelperDelegate.aboveMaxAllowedSessions(new ArrayList<String>(), false, null, mCallbackTextiOSNoFree, "", "");
                                    }

                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        error.printStackTrace();
                    }
                });
        devicesLeftPost.startRequest();
    }

}
