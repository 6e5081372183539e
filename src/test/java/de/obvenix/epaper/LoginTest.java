/*
 * Robolectric tests that drive MainActivity through sign-in and sign-out, the profile page, the
 * reading-session rules and the subscription dialog. Each test checks the shown views, the user in
 * the AppController and DBConnect singletons, and what the backend server recorded.
 * signInAtBrowser plays the browser step: it takes the sign-in activity that MainActivity started
 * with request code 9001 and runs AppAuth's AuthorizationManagementActivity. It then fetches the
 * sign-in URL without following redirects and passes the redirect back, so the result reaches
 * MainActivity. Before each test, phone installs a browser package so that AppAuth finds one.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.openid.appauth.AuthorizationManagementActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelperLEGACY;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;

/** Sign in/out, profile, session control, subscription dialog. */
public class LoginTest extends AppTestBase {

    /**
     * Account that signInAtBrowser uses with the password "geraete"; the server lists two devices
     * for it, and the test expects that to hit the device limit.
     */
    static final String VOLL = "voll@newspaper.example";
    /**
     * Issue id passed to openCard and issue(); tests expect opening it to need a subscription, a
     * purchase or a session takeover.
     */
    static final int PAYWALLED = 2101;

    // ------------------------------------------------------------------ sign in and out

    @Test
    public void accountPopupSignsInRegistersTheDeviceAndSignsOut() throws Exception {
        MainActivity main = startApp();
        View popup = accountPopup(main);
        TextView anmelden = popup.findViewById(R.id.anmelde_btn);
        assertEquals("Anmelden", anmelden.getText().toString());
        // The click only starts the sign-in activity for result; signInAtBrowser consumes that
        // started intent and completes the flow.
        anmelden.performClick();
        signInAtBrowser(main, null, null);
        TextView as = popup.findViewById(R.id.loggedin_as);
        // The label changes only after the asynchronous token exchange and login, so it is polled
        // with a 10000 limit; the current text is the failure message.
        assertTrue(as.getText().toString(), waitFor(() -> as.getText().toString().equals("Angemeldet als: " + LESER), 10000));
        assertEquals("Abmelden", anmelden.getText().toString());
        // "robo-device-1" is the id under which this device shows up in the server's device list
        // for LESER.
        assertTrue("the device is registered", server.devices(LESER).contains("robo-device-1"));
        UserModel user = AppController.getInstance().getUserdatamodel();
        assertTrue(user.isValid);
        // LESER has accesslevel 0 on the server, so the account counts as having no subscription.
        assertEquals("no subscription", 0, (int) user.accesslevel);
        assertTrue("stored", DBConnect.getInstance().getUser().isValid);

        // The popup is opened again, but the button found in the first popup is clicked; the
        // asserts rely on both popups sharing one content view, whose button now reads Abmelden.
        accountPopup(main);
        anmelden.performClick();
        assertEquals("Anmelden", anmelden.getText().toString());
        assertFalse(AppController.getInstance().getUserdatamodel().isValid);
        assertFalse("the stored user is gone", DBConnect.getInstance().getUser().isValid);
    }

    @Test
    public void wrongPasswordAndCancelReportTheFailure() throws Exception {
        MainActivity main = startApp();
        View popup = accountPopup(main);
        TextView anmelden = popup.findViewById(R.id.anmelde_btn);
        anmelden.performClick();
        // Wrong credentials are appended to the sign-in URL, so the sign-in page redirects back
        // without a valid login.
        signInAtBrowser(main, LESER, "falsch");
        assertTrue(waitFor(() -> "Login ung\u00fcltig!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Anmelden", anmelden.getText().toString());
        assertFalse(AppController.getInstance().getUserdatamodel().isValid);

        // the user closes the sign-in page: the next try starts again
        ShadowToast.reset();
        anmelden.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("a new sign-in starts", started);
        // RESULT_CANCELED stands for the user closing the sign-in page; it must give the same
        // "Login ungültig!" toast as a wrong password.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Login ung\u00fcltig!", ShadowToast.getTextOfLatestToast());
        // A cancelled attempt must not leave a sign-in pending, so a further click starts a new
        // one.
        anmelden.performClick();
        assertNotNull("and another one", shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aLoginRequestThatFailsIsReportedAsAFailedLogin() throws Exception {
        MainActivity main = startApp();
        ProfilPage profile = openProfile(main);
        View v = profile.getView();
        v.findViewById(R.id.anmelde_btn).performClick();
        // The current backend address is kept so that the finally block can restore it for later
        // tests.
        String live = System.getProperty("epaper.backend");
        try {
            // the sign-in page and its token still answer, the session login gets no answer
            System.setProperty("epaper.backend", "http://127.0.0.1:9");
            signInAtBrowser(main, null, null);
            // The profile's spinner hides once the failed login is handled; the poll limit here is
            // 15000.
            assertTrue("the spinner stops", waitFor(() -> v.findViewById(R.id.loadingimage).getVisibility() == View.GONE, 15000));
            // After the failure, the profile falls back to its signed-out panel.
            assertEquals(View.VISIBLE, v.findViewById(R.id.switchprofil_login).getVisibility());

            // the login with the credentials reports it as well
            List<Integer> failed = new ArrayList<>();
            // Only userLoginFailed records anything; each call adds its error code, so the list
            // size counts the failures reported.
            LoginHelperDelegate delegate = new LoginHelperDelegate() {
                public void userIsLoggedIn(UserModel usr) { }
                public void userLoginFailed(String err, int errcode) { failed.add(errcode); }
                public void aboveMaxAllowedSessions(ArrayList<String> users, boolean loggedin, EvivaLoginHelperLEGACY obj,
                                                    String eviva_encpwd, String eviva_psuniqid, String encoded_loginKey) { }
                public void resumeSession() { }
            };
            // A second route to the same failure: the credentials login against the unreachable
            // backend must call userLoginFailed.
            new EvivaLoginHelperLEGACY(main, LESER, "lesen123", true, delegate).loginWithCredentials();
            // Exactly one failure is expected, not a repeated report.
            assertTrue("credentials", waitFor(() -> failed.size() == 1, 15000));
        } finally {
            // Restores the saved address even when an assertion in the try fails.
            System.setProperty("epaper.backend", live);
        }
    }

    @Test
    public void deviceLimitShowsMaximaleGeraeteAndSignsNobodyIn() throws Exception {
        MainActivity main = startApp();
        View popup = accountPopup(main);
        popup.<TextView>findViewById(R.id.anmelde_btn).performClick();
        // With this password the server answers that VOLL is at its device limit.
        signInAtBrowser(main, VOLL, "geraete");
        assertTrue(waitFor(() -> dialogShowing("Maximale Ger\u00e4te"), 10000));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("H\u00f6chstzahl an Ger\u00e4ten"));
        // The server still lists only the account's two devices, so this device was not
        // registered.
        assertEquals(2, server.devices(VOLL).size());
        // The limit dialog leaves nobody signed in and the popup still offers Anmelden.
        assertFalse(AppController.getInstance().getUserdatamodel().isValid);
        assertEquals("Anmelden", popup.<TextView>findViewById(R.id.anmelde_btn).getText().toString());
    }

    @Test
    public void offlineThePopupOnlyToastsAndTheBannerShows() throws Exception {
        MainActivity main = startApp();
        // The current network info is kept so that the test can go online again later.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        View popup = accountPopup(main);
        popup.findViewById(R.id.anmelde_btn).performClick();
        // Offline, the Anmelden click only shows this toast and starts no sign-in.
        assertEquals("F\u00fcr diese Aktion ben\u00f6tigen Sie Internet!", ShadowToast.getTextOfLatestToast());
        // Drains every activity started for result; none may carry 9001, the sign-in request code.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertTrue("no sign-in started", r.requestCode != 9001);
        }
        popup.findViewById(R.id.abbrechen_btn).performClick();

        View banner = main.findViewById(R.id.inet_info_container);
        // Moves the main looper's clock on by 7 seconds so that the app's connectivity check has
        // run before the banner is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(texts(banner).contains("Keine Verbindung zum Internet!"));
        // Restores the saved network; after another 7 seconds the banner must be hidden again.
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ------------------------------------------------------------------ profile

    @Test
    public void profileShowsUserDataDevicesVoucherAndSubscribeLink() throws Exception {
        MainActivity main = startApp();
        signInFromPopup(main);
        ProfilPage profile = openProfile(main);
        View v = profile.getView();
        // Once signed in, the profile shows the user-data panel instead of the login panel.
        assertEquals(View.VISIBLE, v.findViewById(R.id.switchprofil).getVisibility());
        String shownText = texts(v);
        // Name, login and "100234" are values the server returns for LESER.
        assertTrue(shownText, shownText.contains("Lea Leser"));
        assertTrue(shownText.contains(LESER));
        assertTrue(shownText.contains("100234"));
        // LESER has accesslevel 0, so the no-subscription marker is visible.
        assertEquals("no subscription", View.VISIBLE, v.findViewById(R.id.abo_ungueltig).getVisibility());

        // The device list is fetched from the server first, and its dialog appears only after the
        // answer arrives.
        v.findViewById(R.id.geraeteliste_btn).performClick();
        assertTrue(waitFor(() -> dialogShowing("Aktive Ger\u00e4te"), 10000));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        // Each row is built directly from the adapter, so the check does not depend on which list
        // rows have been laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(texts(list.getAdapter().getView(i, null, list)));
        }
        // Both the account's other device "tablet-7f3a" and this device must be listed.
        assertTrue(rows.toString(), rows.toString().contains("tablet-7f3a") && rows.toString().contains("robo-device-1"));
        ShadowDialog.getLatestDialog().dismiss();

        v.findViewById(R.id.gutscheincode_btn).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gutscheincode_edit));
        ShadowDialog.getLatestDialog().dismiss();

        // The subscribe button opens the website's subscription page through an ACTION_VIEW intent
        // with AppConfig.urlWebsiteAbo.
        v.findViewById(R.id.aboerwerben_btn).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(AppConfig.urlWebsiteAbo, web.getDataString());

        // Signing out here turns the profile back to its login panel at once, with no waiting.
        v.findViewById(R.id.abmelde_btn).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.switchprofil_login).getVisibility());
        assertFalse(AppController.getInstance().getUserdatamodel().isValid);
    }

    @Test
    public void theDeviceListShowsNoDialogOnceTheProfileIsLeft() throws Exception {
        MainActivity main = startApp();
        signInFromPopup(main);
        ProfilPage profile = openProfile(main);
        // The request count before the click, so the later search only covers requests made after
        // it.
        int before = server.requests().size();
        profile.getView().findViewById(R.id.geraeteliste_btn).performClick();
        // the user leaves the profile before the list arrives (the answer waits in the main looper)
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the pending fragment transactions so that isAdded reflects the pop.
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(profile.isAdded());
        // Waits until the device-list request reached the server, so its answer has been handled
        // before the next check.
        assertTrue(waitFor(() -> server.requests().subList(before, server.requests().size()).stream().anyMatch(r -> r.contains("request.php")), 15000));
        // A short 1000 limit is enough here: the poll is expected to fail because no dialog may
        // show over the screen left behind.
        assertFalse("no dialog over the screen now shown", waitFor(() -> dialogShowing("Aktive Ger\u00e4te"), 1000));
    }

    @Test
    public void signInFromTheProfileSwitchesItToTheUsersData() throws Exception {
        MainActivity main = startApp();
        ProfilPage profile = openProfile(main);
        View v = profile.getView();
        // Signed out, the profile shows only its login panel.
        assertEquals(View.VISIBLE, v.findViewById(R.id.switchprofil_login).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.switchprofil).getVisibility());
        v.findViewById(R.id.anmelde_btn).performClick();
        signInAtBrowser(main, null, null);
        assertTrue(waitFor(() -> v.findViewById(R.id.switchprofil).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, v.findViewById(R.id.switchprofil_login).getVisibility());
        // The loading spinner must be hidden once the profile has switched to the user's data.
        assertEquals(View.GONE, v.findViewById(R.id.loadingimage).getVisibility());
        assertTrue(texts(v).contains("Lea Leser"));

        // the account popup shows the user signed in here
        View popup = accountPopup(main);
        assertEquals("Angemeldet als: " + LESER, popup.<TextView>findViewById(R.id.loggedin_as).getText().toString());
        assertEquals("Abmelden", popup.<TextView>findViewById(R.id.anmelde_btn).getText().toString());
        // Dismissed so that the popup does not stay over the screen; accountPopup later asserts
        // that the newest popup is showing.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // Abmelden on the same view signs that user out
        v.findViewById(R.id.abmelde_btn).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.switchprofil_login).getVisibility());
        assertFalse(AppController.getInstance().getUserdatamodel().isValid);
        assertFalse("the stored user is gone", DBConnect.getInstance().getUser().isValid);
        // The account popup follows the sign-out made from the profile.
        assertEquals("Anmelden", accountPopup(main).<TextView>findViewById(R.id.anmelde_btn).getText().toString());
        // The view from the earlier popup now carries the signed-out prompt, which again relies on
        // the popups sharing one content view.
        assertTrue(popup.<TextView>findViewById(R.id.loggedin_as).getText().toString().startsWith("Bitte klicken Sie auf \"Anmelden\""));
    }

    // ------------------------------------------------------------------ session control

    @Test
    public void openingAnIssueTakesOverTheSessionAndTheOtherDeviceEndsItAgain() throws Exception {
        MainActivity main = startApp();
        signInFromPopup(main);
        // The server account has accesslevel 0; setting 1 in memory lets the app treat the
        // paywalled issue as covered by a subscription.
        AppController.getInstance().getUserdatamodel().accesslevel = 1; // a subscriber, set by the test
        // Signs the same user in as "other-phone" and keeps that session id.
        String other = otherDeviceLogin();
        // Makes the other phone the reading device; the returned status is not checked.
        deviceApi("m31\\API\\EvivaMethods", "evivaSessionTransfer", other); // the other phone reads

        // The session is held by the other device, so opening the issue asks first through the
        // "Maximale Sitzungen" dialog.
        openCard(main, PAYWALLED);
        assertTrue(waitFor(() -> dialogShowing("Maximale Sitzungen"), 10000));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with the positive button takes the session over and the reader opens.
        assertTrue("the issue opens", waitFor(() -> shown(main) instanceof einzelseite_pdf_ansicht, 10000));
        // A substring match on the server's JSON, so it depends on the field order the server
        // writes; ended true means the takeover closed the other session.
        assertTrue("the other device's session ended", server.stateJson().contains("\"sessionID\":\"" + other + "\",\"login\":\"" + LESER
                + "\",\"deviceID\":\"other-phone\",\"reading\":false,\"paused\":false,\"ended\":true"));

        // now this device reads: the issue opens again without asking
        loaded(main);
        // After going back, the same issue opens at once, because this device now holds the
        // session.
        back(main);
        openCard(main, PAYWALLED);
        assertTrue(waitFor(() -> shown(main) instanceof einzelseite_pdf_ansicht, 10000));
        assertFalse(dialogShowing("Maximale Sitzungen"));

        // the other device signs in again and takes the session back: this one is ended remotely
        String again = otherDeviceLogin();
        deviceApi("m31\\API\\EvivaMethods", "epubValid", again);
        deviceApi("m31\\API\\EvivaMethods", "evivaSessionTransfer", again);
        // Moves the looper clock on by 7 seconds so that the app's next session check runs and
        // finds its session ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(waitFor(() -> dialogShowing("Sitzung beendet"), 10000));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("auf ein anderes Ger\u00e4t \u00fcbertragen"));
        // After a short settle, the reader has been closed and only one back-stack entry remains.
        settle(300);
        assertEquals("back at the start screen", 1, main.getSupportFragmentManager().getBackStackEntryCount());

        // the next return to the app checks the session: it has ended, so the user is signed out
        ShadowDialog.getLatestDialog().dismiss();
        // A pause followed by a resume makes the app check the session again; because it has
        // ended, the user is signed out both in memory and in the database.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(waitFor(() -> !AppController.getInstance().getUserdatamodel().isValid, 10000));
        assertFalse(DBConnect.getInstance().getUser().isValid);
    }

    @Test
    public void pausingTheAppPausesTheSession() throws Exception {
        MainActivity main = startApp();
        signInFromPopup(main);
        // This device's session id, used to find its entry in the server state.
        String session = AppController.getInstance().getUserdatamodel().session;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Pausing marks the session paused on the server, with reading false and an empty
        // deviceID.
        assertTrue(waitFor(() -> server.stateJson().contains("\"sessionID\":\"" + session + "\",\"login\":\"" + LESER
                + "\",\"deviceID\":\"\",\"reading\":false,\"paused\":true"), 5000));
    }

    // ------------------------------------------------------------------ subscription dialog

    @Test
    public void paywalledIssueOpensTheSubscriptionDialogWhosePurchasesEndUnpaid() throws Exception {
        MainActivity main = startApp();
        // Signed out, the paywalled issue opens the subscription dialog with the login card
        // visible and the no-permission note hidden.
        openCard(main, PAYWALLED);
        Dialog abo = ShadowDialog.getLatestDialog();
        assertNotNull(abo.findViewById(R.id.anmelde_card));
        assertEquals(View.VISIBLE, abo.findViewById(R.id.anmelde_card).getVisibility());
        assertEquals(View.GONE, abo.findViewById(R.id.keineBerechtigung).getVisibility());

        // The trial card opens the subscription website and closes the dialog.
        abo.findViewById(R.id.probeabo_card).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(AppConfig.urlWebsiteAbo, web.getDataString());
        assertFalse(abo.isShowing());

        openCard(main, PAYWALLED);
        Dialog shop = ShadowDialog.getLatestDialog();
        // The in-app purchase card reveals the purchase buttons with their prices in the same
        // dialog.
        shop.findViewById(R.id.inappkauf_card).performClick();
        assertTrue(texts(shop.getWindow().getDecorView()).contains("Einzelausgabe:"));
        for (int button : new int[]{R.id.einenmonat_btn, R.id.einzelausgabe_btn}) {
            // Cleared on each pass so that every button must produce its own toast.
            ShadowToast.reset();
            shop.findViewById(button).performClick();
            // Without a paid answer from the store, each purchase ends with this toast.
            assertTrue(waitFor(() -> "Der Kauf wurde nicht abgeschlossen.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        }
        // issue() builds a model holding only the id, which is what the purchase lookup is asked
        // about.
        assertFalse(DBConnect.getInstance().isProductPurchased(issue(PAYWALLED)));
        assertFalse("the reader stays closed", shown(main) instanceof einzelseite_pdf_ansicht);

        // the login card starts the sign-in
        openCard(main, PAYWALLED);
        ShadowDialog.getLatestDialog().findViewById(R.id.anmelde_card).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The login card starts the same sign-in as the account popup, with request code 9001.
        assertEquals(9001, started.requestCode);
    }

    @Test
    public void signedInUserWithoutSubscriptionSeesNoPermissionInsteadOfLogin() throws Exception {
        MainActivity main = startApp();
        signInFromPopup(main);
        openCard(main, PAYWALLED);
        Dialog abo = ShadowDialog.getLatestDialog();
        // Signed in without a subscription, the dialog shows no-permission in place of the login
        // card.
        assertEquals(View.VISIBLE, abo.findViewById(R.id.keineBerechtigung).getVisibility());
        assertEquals(View.GONE, abo.findViewById(R.id.anmelde_card).getVisibility());
    }

    @Test
    public void paidSingleIssueIsStoredAndOpens() throws Exception {
        MainActivity main = startApp();
        openCard(main, PAYWALLED);
        Dialog shop = ShadowDialog.getLatestDialog();
        shop.findViewById(R.id.inappkauf_card).performClick();
        shop.findViewById(R.id.einzelausgabe_btn).performClick();
        // Gives the purchase flow time to start before the store's answer is delivered.
        settle(300);
        // the store answers paid: played by the test, the stand-in never does
        Field f = MainActivity.class.getDeclaredField("purchasesUpdatedListener");
        f.setAccessible(true);
        com.android.billingclient.api.PurchasesUpdatedListener store = (com.android.billingclient.api.PurchasesUpdatedListener) f.get(main);
        // An OK result with a single purchase of "einzelausgabeneu"; the purchase is built from
        // its JSON and an empty signature.
        store.onPurchasesUpdated(com.android.billingclient.api.BillingResult.newBuilder()
                        .setResponseCode(com.android.billingclient.api.BillingClient.BillingResponseCode.OK).build(),
                java.util.Collections.singletonList(new com.android.billingclient.api.Purchase(
                        "{\"productId\":\"einzelausgabeneu\",\"purchaseToken\":\"paid-1\",\"purchaseState\":0}", "")));
        // The handled purchase is stored for the paywalled issue, and then the reader opens it.
        assertTrue(DBConnect.getInstance().isProductPurchased(issue(PAYWALLED)));
        assertTrue("the bought issue opens", waitFor(() -> shown(main) instanceof einzelseite_pdf_ansicht, 10000));
        // The reader's model must be the issue that was bought, id 2101.
        assertEquals(PAYWALLED, ((IssuesModel) ((einzelseite_pdf_ansicht) shown(main)).mObject).id);
        loaded(main);
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the toolbar's account item and returns the popup's content. */
    private static View accountPopup(MainActivity main) {
        // The account item sits in the toolbar when there is room for it; otherwise it is reached
        // through the overflow menu.
        View item = main.findViewById(R.id.loginout);
        if (item != null) {
            item.performClick();
        } else {
            shadowOf(main).clickMenuItem(R.id.loginout); // in the toolbar's overflow
        }
        // Takes the newest popup window the application shows, which the click just opened.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    private static void signInFromPopup(MainActivity main) throws Exception {
        View popup = accountPopup(main);
        popup.findViewById(R.id.anmelde_btn).performClick();
        signInAtBrowser(main, null, null);
        // Waits until the user model is valid, then settles so that later steps start from a quiet
        // state.
        assertTrue(waitFor(() -> AppController.getInstance().getUserdatamodel().isValid, 10000));
        settle(200);
    }

    /**
     * Plays the browser: AppAuth's management activity starts the sign-in page, the page (the
     * stand-in's /sso/authorize, with the user's credentials if given) redirects back, AppAuth
     * turns the redirect into its result and MainActivity receives it.
     */
    private static void signInAtBrowser(MainActivity main, String user, String password) throws Exception {
        // The newest activity started for result must be the sign-in, with request code 9001.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the sign-in was started", started);
        assertEquals(9001, started.requestCode);
        // setup runs the AppAuth activity up to resume, which starts the browser with the sign-in
        // URL.
        ActivityController<AuthorizationManagementActivity> auth = Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        String url = browser.getDataString();
        if (user != null) {
            // Credentials are appended as query parameters; without them the URL is used as
            // AppAuth built it.
            url += "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header holds the redirect back to the app;
        // reading the header sends the request.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        assertNotNull(location);
        // A pause, the response-handling intent carrying the redirect, and a resume make AppAuth
        // process the redirect and finish with its result.
        auth.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(main, Uri.parse(location))).resume();
        assertTrue(auth.get().isFinishing());
        // The result is handed to MainActivity as the answer to the started intent, as the
        // platform would after the activity finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
    }

    /** A browser on the phone, so that AppAuth finds one for the sign-in page (each test's own database is set up in AppTestBase). */
    @org.junit.Before
    public void phone() throws Exception {

        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // The package gets a signature because AppAuth's browser lookup reads package signatures.
        browser.signatures = new Signature[]{new Signature("00")};
        ComponentName cn = new ComponentName(browser.packageName, "org.example.browser.Main");
        // The filter makes the activity answer browsable http and https VIEW intents, as a browser
        // does.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(browser);
        pm.addActivityIfNotPresent(cn);
        pm.addIntentFilterForActivity(cn, filter);
    }

    private static ProfilPage openProfile(MainActivity main) {
        // The profile is reached through the "Einstellungen" menu entry and its user-data button.
        menu(main, "Einstellungen");
        shown(main).getView().findViewById(R.id.userdata_btn).performClick();
        settle(500);
        assertTrue(shown(main) instanceof ProfilPage);
        return (ProfilPage) shown(main);
    }

    private static boolean dialogShowing(String title) {
        // Only the newest dialog is inspected, so an older dialog with the title still showing
        // would not count.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(title);
    }

    /** A login of the same user on another phone, as that phone's app does it; returns its session. */
    private static String otherDeviceLogin() throws Exception {
        // The username is URL-encoded twice in this form body; the other values are sent as
        // written.
        String xml = post("/userlogin/newspaper/userloginv3.php", "username=" + URLEncoder.encode(URLEncoder.encode(LESER, "UTF-8"), "UTF-8")
                + "&password=lesen123&deviceID=other-phone&info=epaperapp&devicetyp=android&puid=2");
        // Pulls the text between the session tags; if there are none, the whole reply is returned
        // unchanged.
        return xml.replaceAll("(?s).*<session>([^<]+)</session>.*", "$1");
    }

    private static int deviceApi(String ns, String method, String session) throws Exception {
        // The JSON arguments are built by string joining with LESER, the given session, clientID 1
        // and the device "other-phone".
        String args = "{\"username\":\"" + LESER + "\",\"sessionID\":\"" + session + "\",\"clientID\":1,\"deviceID\":\"other-phone\"}";
        String body = post("/portalDeviceManager/v2/request.php", "methodName=" + method + "&namespace=" + URLEncoder.encode(ns, "UTF-8")
                + "&args=" + URLEncoder.encode(args, "UTF-8"));
        // Returns the status found at response.status in the reply.
        return new JSONObject(body).getJSONObject("response").getInt("status");
    }

    private static IssuesModel issue(int id) {
        // Only the id is set; the tests use this to ask DBConnect whether that issue was
        // purchased.
        IssuesModel m = new IssuesModel();
        m.id = id;
        return m;
    }
}
