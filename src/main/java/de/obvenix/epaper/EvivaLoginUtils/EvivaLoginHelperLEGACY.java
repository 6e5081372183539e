/*
 * Logs a user in to the e-paper service, either with username and password or with a stored
 * session, and hands the result to a LoginHelperDelegate. executeUserLogin picks the path: a
 * stored UserModel in AppController goes through checkUserSession, and otherwise
 * loginWithCredentials posts the credentials. Both paths end in parseLoginData, which reads the
 * XML reply into a UserModel and starts a new DeviceManager chain. The session path also calls
 * resumeSession afterwards. mDeviceManager is shared with logOutUser, which can unregister the
 * device only after a successful parse has created it.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class EvivaLoginHelperLEGACY {

    private final boolean mDatenspeichern;
    private final String mCompleteLoginUrl;
    private final DBConnect mDB;
    private final Context mContext;
    private final LoginHelperDelegate mLoginHelperDelegate;
    private String mUsername;
    private String mPasswort;
    private DeviceManager mDeviceManager;

    public EvivaLoginHelperLEGACY(Context context, String username, String password, boolean datenspeichern, LoginHelperDelegate loginHelperDelegate){

        mContext = context;
        // The login URL is read once here, while loginUserWithSession reads it again to build its
        // own query.
        mCompleteLoginUrl = AppConfig.getPostLoginURL();

        mDatenspeichern = datenspeichern;
        mLoginHelperDelegate = loginHelperDelegate;

        mPasswort = password;
        mUsername = username;

        // initialize runs with the given context before the shared instance is fetched.
        DBConnect.initialize(context);
        mDB = DBConnect.getInstance();
    }



    public void executeUserLogin() {

        // Check the stored session if there is one, otherwise log in with the credentials
        if (AppController.getInstance() != null) {
            UserModel curuserdata = AppController.getInstance().getUserdatamodel();
            if (curuserdata != null) {
                // The session comes from the stored model, and checkUserSession decides from the
                // server reply whether it can be reused.
                checkUserSession(curuserdata.session);
            } else {
                loginWithCredentials();
            }
        }
    }

    public String getUsername() {
        return mUsername;
    }
    public void setUsername(String username) {
        mUsername = username;
    }
    public Context getContext() {
        return mContext;
    }

    /**
     * With maxDevicesReached set, only the device is unregistered, and only if a successful parse
     * has created mDeviceManager. Otherwise the delegate gets failure 401 and
     * aboveMaxAllowedSessions, with session and session2 in the positions that this class's
     * aboveMaxAllowedSessions fills from smallText and bigText. In both cases the stored user is
     * deleted afterwards.
     */
    public void logOutUser(String text, boolean maxDevicesReached, String session, String session2) {
        if (maxDevicesReached) {
            if (mDeviceManager != null) {
                mDeviceManager.unregisterDevice();
            }
        } else {
            if (mLoginHelperDelegate != null) {

                mLoginHelperDelegate.userLoginFailed("", 401);
                mLoginHelperDelegate.aboveMaxAllowedSessions(new ArrayList<String>(), false, this,session,session2,"");

            }
        }

        if (AppController.getInstance() != null) {
            AppController.getInstance().deleteUser();
        }
    }

    /**
     * Posts the trimmed, URL-encoded credentials together with the ANDROID_ID. The XML reply goes
     * to parseLoginData, and a network failure is reported as a failed login.
     */
    public void loginWithCredentials() {
        Map<String, String> params = new HashMap<>();

        try {
            // Values are trimmed before encoding, so " user1 " is sent as "user1". A null username
            // or password throws NullPointerException here before any request is made.
            params.put("username", URLEncoder.encode(mUsername.trim(), "utf-8"));
            params.put("password", URLEncoder.encode(mPasswort.trim(), "utf-8"));
            // This is the same ANDROID_ID that DeviceManager sends as deviceID.
            params.put("deviceID", Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("info", "epaperapp");
            params.put("devicetyp", "android");
            params.put("puid", "2");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        PostRequestWithVolley loginPostRequest = new PostRequestWithVolley(mCompleteLoginUrl, getContext(), params,
                new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String result) {
                        parseLoginData(result);
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        error.printStackTrace();
                        // A null message with code 0 marks a network failure, unlike the 500 used
                        // for unreadable replies.
                        mLoginHelperDelegate.userLoginFailed(null, 0);
                    }
                });
        loginPostRequest.startRequest();
    }

    /**
     * Checks whether a stored session is still valid, and statusValue picks the next step. 2 logs
     * in again with credentials, 5 logs the user out, and 4 or any other value resumes the
     * session. A reply without status or statusValue is reported as a failed login. A network
     * failure only prints a trace, so the stored user stays signed in.
     */
    private void checkUserSession(final String session) {

        Map<String, String> params = new HashMap<>();
        params.put("scope", "sessionValid");
        params.put("sessionID", session);
        params.put("clientID", "1");
        params.put("devicetyp", "android");

        // Posts to the same device request URL as DeviceManager, but with scope and sessionID form
        // fields instead of methodName, namespace and args.
        PostRequestWithVolley checkValidSession = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(),
            getContext(), params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jResult = new JSONObject(result);
                    boolean status = jResult.getBoolean("status");
                    int statusCode = jResult.getInt("statusValue");

                    switch (statusCode) {

                        case 2:
                            loginWithCredentials();
                            break;

                        case 4:
                            loginUserWithSession(session);
                            break;

                        case 5:
                            // Passing false makes logOutUser tell the delegate about the failure
                            // instead of unregistering the device.
                            logOutUser(null, false, "", "");
                            break;

                        default:
                            loginUserWithSession(session);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLoginHelperDelegate.userLoginFailed("JSON Parser Failed", 500);
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                error.printStackTrace();
            }
        });
        checkValidSession.startRequest();
    }

    /**
     * Fetches the user data for a session. resumeSession runs after parseLoginData unless it
     * reported a failed login; a network failure is reported as a failed login.
     */
    public void loginUserWithSession(final String session) {

        // The session goes into the query string as it is, and the POST carries an empty parameter
        // map. For session "abc" the URL ends in "?method=get&sessionid=abc&puid=2".
        final String loginUrl = AppConfig.getPostLoginURL() + "?method=get&sessionid=" + session + "&puid=2";

        PostRequestWithVolley getSessionService = new PostRequestWithVolley(loginUrl,
                getContext(), new HashMap<String, String>(), new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String result) {
                // parseLoginData also returns true for 402 and other codes, so resumeSession runs
                // for those too. On 200 the device chain and the resume request run side by side.
                if (parseLoginData(result)) {
                    resumeSession(session);
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                error.printStackTrace();
                mLoginHelperDelegate.userLoginFailed(null, 0);
            }
        });
        getSessionService.startRequest();
    }

    /**
     * Tells the server to resume the session. Without an AppController instance nothing is sent.
     */
    private void resumeSession(String session) {
        if(AppController.getInstance() == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("methodName", "evivaSessionResume");
        params.put("namespace", "m31\\API\\EvivaMethods");

        // clientID is sent here as the number 1, while DeviceManager sends it as the string "1".
        String arguments = "{\"sessionID\": \"" + session + "\", \"clientID\": 1}";
        params.put("args", arguments);

        PostRequestWithVolley resumePostRequest = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(),
            getContext(), params, new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String result) {
                // Any successful HTTP reply counts: its content is only logged before the
                // delegate's resumeSession runs.
                Log.d("resumeSession", result);

                if (mLoginHelperDelegate != null) {
                    mLoginHelperDelegate.resumeSession();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                // A failed resume only prints a trace, and the delegate is not called.
                error.printStackTrace();
            }
        });
        resumePostRequest.startRequest();
    }

    /**
     * Reads the XML login reply with Jsoup. Code 200 builds a UserModel and starts the device
     * steps. 401 deletes the stored user and reports the failure. 402 and other codes do nothing.
     * Any exception, such as a missing result code or get(0) on an empty selection, is reported as
     * "JSON Parser Failed" with 500. Returns false when a failure was reported.
     */
    private boolean parseLoginData(String xmlRawdata) {

        try {
            // Jsoup.parse reads the reply with its HTML parser, and select finds matching tags
            // anywhere in the tree. So each get(0) below takes the first match in document order.
            Document xmlFile = Jsoup.parse(xmlRawdata);

            // attr on a selection returns the first code attribute found. If there is none, it
            // returns "" and parseInt throws, which leads to the 500 failure.
            int intCode = Integer.parseInt(xmlFile.select("result").attr("code"));
            switch (intCode) {
                case 200:

                    Elements userAccessLevelElement = xmlFile.select("accesslevel");

                    Elements userGivenElement = xmlFile.select("givenname");
                    Elements userSurnameElement = xmlFile.select("surname");
                    Elements userSalutationElement = xmlFile.select("salutation");

                    Elements userCustomerIDElement = xmlFile.select("custid");
                    Elements userSubscriptionNumberElement = xmlFile.select("subscriptionnumber");
                    Elements userLoginNameElement = xmlFile.select("login");
                    Elements userEmailElement = xmlFile.select("email");
                    Elements userProductListElement = xmlFile.select("products");
                    Elements userSessionElement = xmlFile.select("session");

                    String userGiven = userGivenElement.get(0).text();
                    String userSurname = userSurnameElement.get(0).text();
                    String userSalutation = userSalutationElement.get(0).text();
                    String userCustID = userCustomerIDElement.get(0).text();
                    String sessionID = userSessionElement.get(0).text();
                    String userSubscriptionNumber = "";
                    // subscriptionnumber is the only optional field, and every other get(0) throws
                    // on a missing tag.
                    if (userSubscriptionNumberElement.size() > 0) {
                        userSubscriptionNumber = userSubscriptionNumberElement.get(0).text();
                    }
                    String userLoginName = userLoginNameElement.get(0).text();
                    String userEmail = userEmailElement.get(0).text();
                    // A non-numeric accesslevel throws NumberFormatException and fails the whole
                    // login.
                    int userAccessLevel = Integer.parseInt(userAccessLevelElement.get(0).text());

                    UserModel resUsermodel = new UserModel();
                    resUsermodel.surname = userSurname;
                    resUsermodel.givenname = userGiven;
                    resUsermodel.accesslevel = userAccessLevel;
                    resUsermodel.salutation = userSalutation;
                    resUsermodel.custid = userCustID;
                    resUsermodel.subscriptionnumber = userSubscriptionNumber;
                    resUsermodel.login = userLoginName;
                    resUsermodel.email = userEmail;
                    // The password comes from this helper, not from the reply. On the session path
                    // it is whatever the constructor or setPassword supplied.
                    resUsermodel.passwort = mPasswort;
                    resUsermodel.session = sessionID;


                    LinkedList<UserProductsModel> userProductSubArray = new LinkedList<UserProductsModel>();

                    // Every child of each products element becomes one entry. For example,
                    // <products><p id="7">Daily</p></products> gives productname "Daily",
                    // productid "7" and the customer's custid. A child without its own text node
                    // makes get(0) throw, which fails the login.
                    for (Element wholelist : userProductListElement) {
                        Elements productsInList = wholelist.children();
                        for (Element product : productsInList) {
                            List<TextNode> fTextNode = product.textNodes();
                            TextNode curProduktNodeText = fTextNode.get(0);

                            UserProductsModel subdataProduct = new UserProductsModel();
                            subdataProduct.productname = curProduktNodeText.text();
                            subdataProduct.productid = product.attr("id");
                            subdataProduct.fk_custid = userCustID;
                            userProductSubArray.add(subdataProduct);
                        }
                    }
                    resUsermodel.userProducts = userProductSubArray;

                    // A new DeviceManager replaces any earlier one, so logOutUser always
                    // unregisters through the most recently parsed user.
                    mDeviceManager = new DeviceManager(mContext, resUsermodel, mLoginHelperDelegate, mDatenspeichern);
                    mDeviceManager.startProgressAfterLogin();

                    break;

                case 402:
                    break;

                case 401:
                    // The stored user is removed before the delegate receives code 401.
                    AppController.getInstance().deleteUser();
                    mLoginHelperDelegate.userLoginFailed(null, intCode);
                    return false;

                default:
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
            mLoginHelperDelegate.userLoginFailed("JSON Parser Failed", 500);
            return false;
        }
        return true;
    }

    /**
     * Forwards to the delegate with this helper inserted as the third argument.
     */
    public void aboveMaxAllowedSessions(ArrayList<String> sessions, boolean getServerAndStartEviva, String smallText, String bigText, String freeLockInfo) {
        mLoginHelperDelegate.aboveMaxAllowedSessions(sessions, getServerAndStartEviva, this, smallText, bigText, freeLockInfo);
    }

    /**
     * Affects the next loginWithCredentials call and the passwort copied into the next parsed
     * UserModel.
     */
    public void setPassword(String password) {
        mPasswort = password;
    }
}
