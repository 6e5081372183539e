package de.obvenix.epaper.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelperLEGACY;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.ConnectionBuilder;

import org.json.JSONException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sign-in client (AppAuth, authorization code flow with PKCE). The access token from the token
 * endpoint is the backend session: the session login and the device registration then run through
 * EvivaLoginHelperLEGACY and DeviceManager, which report to the delegate. The AuthState is kept in
 * the preferences file "ssoconfig".
 */
public class SsoParser {

    /**
     * MainActivity.onActivityResult hands results with this code to update(). It must fit in 16
     * bits: FragmentActivity.startActivityForResult refuses larger codes.
     */
    public static final int REQUEST_CODE_AUTH = 9001;

    private static final String SSO_HOST = "https://login.newspaper.example";
    private static final String CLIENT_ID = "epaperapp";
    private static final Uri REDIRECT_URI = Uri.parse("de.obvenix.epaper:/oauth2redirect");
    private static final String SCOPE = "openid";
    private static final String PREFS = "ssoconfig";
    private static final String PREF_AUTHSTATE = "authstate";

    public boolean mSyncInProgress = false;

    private final Context mContext;
    private final AuthorizationServiceConfiguration mServiceConfig;
    private final AppAuthConfiguration mAppAuthConfig;
    private final SharedPreferences mPref;
    private AuthState mAuthState;
    private LoginHelperDelegate mDelegate;

    /**
     * Opens connections like AppAuth's default builder, but also over plain http, so a local
     * backend stand-in (system property epaper.backend) can answer the token request.
     */
    private static final ConnectionBuilder CONNECTION_BUILDER = new ConnectionBuilder() {
        @Override
        public HttpURLConnection openConnection(Uri uri) throws java.io.IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(false);
            return conn;
        }
    };

    public SsoParser(Context appCtx) {
        mContext = appCtx;
        mServiceConfig = new AuthorizationServiceConfiguration(
                Uri.parse(AppConfig.url(SSO_HOST + "/sso/authorize")),
                Uri.parse(AppConfig.url(SSO_HOST + "/sso/token")));
        mAppAuthConfig = new AppAuthConfiguration.Builder().setConnectionBuilder(CONNECTION_BUILDER).build();
        mPref = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mAuthState = readAuthState();
    }

    public void setDelegate(LoginHelperDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Skips while a sync runs. With a valid token the backend session is checked (stored user) or
     * logged in (no stored user); otherwise, if interactive, the sign-in page is started for
     * result REQUEST_CODE_AUTH and the sync goes on in update().
     */
    public void sync(Activity act, boolean interactive) {
        if (mSyncInProgress) {
            return;
        }
        mSyncInProgress = true;

        if (mAuthState.isAuthorized() && !mAuthState.getNeedsTokenRefresh()) {
            mSyncInProgress = false;
            UserModel user = AppController.getInstance().getUserdatamodel();
            if (user != null && user.isValid) {
                new EvivaLoginHelperLEGACY(mContext, user.login, user.passwort, true, mLoginDelegate).executeUserLogin();
            } else {
                new EvivaLoginHelperLEGACY(mContext, "", "", true, mLoginDelegate).loginUserWithSession(mAuthState.getAccessToken());
            }
            return;
        }

        if (!interactive) {
            mSyncInProgress = false;
            return;
        }

        AuthorizationRequest request = new AuthorizationRequest.Builder(mServiceConfig, CLIENT_ID,
                ResponseTypeValues.CODE, REDIRECT_URI).setScope(SCOPE).build();
        AuthorizationService service = new AuthorizationService(mContext, mAppAuthConfig);
        try {
            Intent authIntent = service.getAuthorizationRequestIntent(request);
            act.startActivityForResult(authIntent, REQUEST_CODE_AUTH);
        } catch (ActivityNotFoundException e) {
            // no browser on the device to show the sign-in page
            mSyncInProgress = false;
            mLoginDelegate.userLoginFailed("Kein Browser f\u00fcr die Anmeldung", 0);
        } finally {
            service.dispose();
        }
    }

    /**
     * The result of the sign-in page: exchanges the code at the token endpoint, stores the state
     * and logs in to the backend with the access token as session.
     */
    public void update(AuthorizationResponse response, AuthorizationException exception) {
        if (response == null) {
            mSyncInProgress = false;
            mLoginDelegate.userLoginFailed(failureText(exception), exception != null ? exception.code : 0);
            return;
        }
        mAuthState = new AuthState(response, null);

        final AuthorizationService service = new AuthorizationService(mContext, mAppAuthConfig);
        service.performTokenRequest(response.createTokenExchangeRequest(),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                        service.dispose();
                        mSyncInProgress = false;
                        if (tokenResponse == null || tokenResponse.accessToken == null) {
                            clearAuthState();
                            mLoginDelegate.userLoginFailed(failureText(ex), ex != null ? ex.code : 0);
                            return;
                        }
                        mAuthState.update(tokenResponse, null);
                        mPref.edit().putString(PREF_AUTHSTATE, mAuthState.jsonSerializeString()).apply();

                        new EvivaLoginHelperLEGACY(mContext, "", "", true, mLoginDelegate)
                                .loginUserWithSession(tokenResponse.accessToken);
                    }
                });
    }

    /**
     * Forgets the sign-in; the caller deletes the stored user.
     */
    public void logout(Activity act) {
        mSyncInProgress = false;
        clearAuthState();
    }

    private void clearAuthState() {
        mAuthState = new AuthState();
        mPref.edit().remove(PREF_AUTHSTATE).apply();
    }

    private AuthState readAuthState() {
        String stored = mPref.getString(PREF_AUTHSTATE, null);
        if (stored != null) {
            try {
                return AuthState.jsonDeserialize(stored);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new AuthState();
    }

    private static String failureText(AuthorizationException ex) {
        if (ex != null && ex.errorDescription != null) {
            return ex.errorDescription;
        }
        if (ex != null && ex.error != null) {
            return ex.error;
        }
        return "Anmeldung fehlgeschlagen";
    }

    /**
     * Passes the login chain's results on to the current delegate. A logged-in user is marked
     * valid and put into AppController's cache (DeviceManager has stored it); a failed login drops
     * the sign-in, so the next sync asks again.
     */
    private final LoginHelperDelegate mLoginDelegate = new LoginHelperDelegate() {
        @Override
        public void userIsLoggedIn(UserModel usr) {
            usr.isValid = true;
            AppController.getInstance().setUserdata(usr, false);
            if (mDelegate != null) {
                mDelegate.userIsLoggedIn(usr);
            }
        }

        @Override
        public void userLoginFailed(String err, int errcode) {
            clearAuthState();
            if (mDelegate != null) {
                mDelegate.userLoginFailed(err != null ? err : "Anmeldung fehlgeschlagen (" + errcode + ")", errcode);
            }
        }

        @Override
        public void aboveMaxAllowedSessions(ArrayList<String> users, boolean loggedin, EvivaLoginHelperLEGACY loginHelper,
                                            String smallText, String bigText, String freeLockInfo) {
            if (mDelegate != null) {
                mDelegate.aboveMaxAllowedSessions(users, loggedin, loginHelper, smallText, bigText, freeLockInfo);
            }
        }

        @Override
        public void resumeSession() {
            if (mDelegate != null) {
                mDelegate.resumeSession();
            }
        }
    };
}
