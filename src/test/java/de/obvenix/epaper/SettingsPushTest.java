/*
 * Robolectric tests for the settings screen, the push message service and analytics logging. Each
 * test drives the app with the base class helpers (startApp, menu, shown, settle, waitFor). It
 * then checks the outcome in one of four places: the "appconfig" shared preferences, the shadow of
 * the notification manager, the requests and registrations recorded by the test server, or the log
 * entries under the tag "FirebaseAnalytics". Push messages never come from the network. They are
 * handed to MyFirebaseMessagingService as a messaging-event intent through a Robolectric service
 * controller, so each test controls exactly which data extras arrive.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import de.obvenix.epaper.FirebaseMessaging.MyFirebaseMessagingService;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.FirebaseOptsOut;

/** Settings, push service, analytics. */
public class SettingsPushTest extends AppTestBase {

    /**
     * Opens the preferences file the settings screen writes to, so assertions read back what the
     * app stored rather than what a widget displays.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    /**
     * Puts the text and HTML into the data extras "message" and "messageHtml". A null message
     * still adds the extra with a null value, which the HTML-only test relies on. The service is
     * created before startCommand, in the order Android uses.
     */
    private static void push(String message, String html) {
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        push.putExtra("from", "robo-sender");
        push.putExtra("message", message);
        push.putExtra("messageHtml", html);
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void readerViewAndPackageChoiceAreUsedWhenAnIssueOpensAndDeleteAllRemovesIt() {
        MainActivity main = startApp();
        menu(main, "Einstellungen");
        RadioButton modern = shown(main).getView().findViewById(R.id.modern_radio_btn);
        // Choosing the modern view is what later makes an opened issue appear as AusgabenViewpager
        // and what stores standardview 1.
        modern.performClick();
        Switch full = shown(main).getView().findViewById(R.id.komplettladen_switch);
        assertTrue("full package is on until changed", full.isChecked());
        // The assertion above pins the starting state, so this single click turns the full package
        // off; starting from off, the click would turn it on and the check below would fail.
        full.performClick();
        // The default of 0 means a missing key also reads as 0, so reading 1 proves the choice was
        // actually written.
        assertEquals(1, prefs().getInt("standardview", 0));
        assertFalse(prefs().getBoolean("komplettpaketladen", true));

        menu(main, "Archiv");
        RecyclerView issues = shown(main).getView().findViewById(R.id.recyclerViewIssues);
        assertTrue(waitFor(() -> issues.getChildCount() > 1, 5000));
        // Only requests made after this count are searched below, so package requests from earlier
        // screens cannot match.
        int before = server.requests().size();
        // the second card is a free issue (Prisma 2501 in the stand-in's data)
        issues.getChildAt(1).performClick();
        settle(300);
        assertTrue("standardview 1 opens the modern view", shown(main) instanceof AusgabenViewpager);
        String[] asked = new String[1];
        // A one-element array is used because the lambda cannot assign a local variable; it keeps
        // the first getPackage request that appears after the click.
        assertTrue(waitFor(() -> (asked[0] = server.requests().subList(before, server.requests().size()).stream().filter(r -> r.contains("getPackage.php?issueid=")).findFirst().orElse(null)) != null, 5000));
        assertTrue("komplettpaketladen off asks for the basic package: " + asked[0], asked[0].endsWith("packageType=1"));
        // The regex keeps only the digits after "issueid=", e.g.
        // "getPackage.php?issueid=2501&packageType=1" gives 2501, which is then used to check the
        // database and the files.
        int id = Integer.parseInt(asked[0].replaceAll(".*issueid=(\\d+).*", "$1"));
        loaded(main);
        assertTrue("downloaded", DBConnect.getInstance().isIssueSaved(id));
        assertTrue("files stored", files(id) > 0);

        menu(main, "Einstellungen");
        // Opening the settings again builds a fresh screen, so a checked radio button here comes
        // from the stored preference.
        assertTrue("the settings show the stored choice", ((RadioButton) shown(main).getView().findViewById(R.id.modern_radio_btn)).isChecked());
        shown(main).getView().findViewById(R.id.datenloeschen_btn).performClick();
        // The delete button opens a framework AlertDialog; the most recent dialog is that
        // confirmation, and its positive button starts the deletion.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("all issues deleted", waitFor(() -> !DBConnect.getInstance().isIssueSaved(id), 5000));
        assertTrue("its files deleted", waitFor(() -> files(id) == 0, 3000));
    }

    /**
     * Counts the entries in pdf/<id> and bilder/<id> under the app's files directory. listFiles
     * returns null for a missing directory, and that counts as 0, so the result is 0 whether the
     * folders were emptied or removed.
     */
    private static int files(int id) {
        int n = 0;
        for (String dir : new String[]{"pdf/", "bilder/"}) {
            File[] f = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir + id).listFiles();
            n += f == null ? 0 : f.length;
        }
        return n;
    }

    @Test
    public void settingsOpenTheProfileAndTheLegalScreenWithItsTexts() throws Exception {
        MainActivity main = startApp();
        menu(main, "Einstellungen");
        shown(main).getView().findViewById(R.id.userdata_btn).performClick();
        settle(300);
        assertTrue(shown(main) instanceof ProfilPage);
        // Leaving for the profile replaced the settings screen, so the menu is used again to get
        // back before opening the legal screen.
        menu(main, "Einstellungen");
        shown(main).getView().findViewById(R.id.rechtliches_btn).performClick();
        settle(300);
        assertTrue(shown(main) instanceof RechtlichesFragment);
        // buttons and keys are matched by index: each button must show the text stored under the
        // key at the same position.
        int[] buttons = {R.id.impressum_btn, R.id.datenschutz_btn, R.id.agb_btn, R.id.lizenzen_btn};
        String[] keys = {"impressum", "datenschutz", "agb", "androidlizenzen"};
        for (int i = 0; i < buttons.length; i++) {
            shown(main).getView().findViewById(buttons[i]).performClick();
            // Each click opens a new dialog, and the latest one is that click's; it is dismissed
            // at the end of the loop before the next button is tried.
            Dialog d = ShadowDialog.getLatestDialog();
            WebView web = d.findViewById(R.id.webview);
            // the text with its umlauts is loaded as it is, in UTF-8, not read as a percent-encoded URL
            assertTrue(keys[i], waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000));
            // The expected text is fetched straight from the backend by ShellTest.info, so the
            // test needs no copy of the legal texts.
            assertEquals(keys[i], ShellTest.info(keys[i]), shadowOf(web).getLastLoadDataWithBaseURL().data);
            assertEquals("UTF-8", shadowOf(web).getLastLoadDataWithBaseURL().encoding);
            d.dismiss();
        }
    }

    @Test
    public void aPushMessageIsStoredAndNotifiedUnlessTurnedOffInTheSettings() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push arrives before any activity is started, so storing and notifying must work from
        // the service alone.
        push("Die neue Ausgabe ist da", "<p>Die neue Ausgabe ist da</p>");
        assertEquals("<p>Die neue Ausgabe ist da</p>", prefs().getString("pushmessage", ""));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Die neue Ausgabe ist da", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(main().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved intent behind the notification's content intent shows which screen a tap
        // opens.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());
        // Clearing the notifications means the zero count after the second push reflects only that
        // push.
        nm.cancelAll();

        MainActivity main = startApp();
        // The message stored by the first push is shown as a dialog when the app starts; it is
        // closed so the menu can be used.
        ShadowDialog.getLatestDialog().dismiss();
        menu(main, "Einstellungen");
        Switch notify = shown(main).getView().findViewById(R.id.newissuenotify_switch);
        // Notifications are on by default, so one click turns them off.
        assertTrue(notify.isChecked());
        notify.performClick();
        assertFalse(prefs().getBoolean("pushenabled", true));

        push("Zweite Nachricht", "<p>Zweite Nachricht</p>");
        assertEquals("stored even when not notified", "<p>Zweite Nachricht</p>", prefs().getString("pushmessage", ""));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aDataMessageWithoutATextIsStoredButNotNotified() {
        // With only HTML and no text, the message is stored for the dialog, but no notification is
        // built.
        push(null, "<p>Nur HTML</p>");
        assertEquals("<p>Nur HTML</p>", prefs().getString("pushmessage", ""));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aMessageWithoutDataIsNeitherStoredNorNotified() {
        // Only a notification body is sent, with neither "message" nor "messageHtml", so the
        // service has no data to handle.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        push.putExtra("from", "robo-sender");
        push.putExtra("gcm.notification.body", "Nur eine Benachrichtigung");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // contains is used instead of a default value, proving the key was never written at all,
        // not even as an empty string.
        assertFalse(prefs().contains("pushmessage"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Returns the application context; it is used here only to read the app name string.
     */
    private static Context main() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewPushTokenIsRegisteredAtTheBackend() {
        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN);
        // The nanoTime suffix makes the token unique for each run, so a token stored earlier
        // cannot satisfy the wait below.
        token.putExtra("token", "tok-" + System.nanoTime());
        Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 1);
        // The token is sent to the backend in the background, so the test waits until the server
        // holds this exact token for the test device.
        assertTrue(waitFor(() -> token.getStringExtra("token").equals(server.pushToken("robo-device-1")), 5000));
        assertEquals("2", server.pushRegistrations().get("robo-device-1").get("deviceType"));
        assertEquals("1", server.pushRegistrations().get("robo-device-1").get("active"));
    }

    @Test
    public void analyticsEventsAndErrorsAreLoggedThroughFirebaseAnalytics() {
        Context c = RuntimeEnvironment.getApplication();
        FirebaseOptsOut.sendFirebaseAnalytics(new FirebaseOptsOut.AnalyticsEvent(7, FirebaseOptsOut.EVENT_GROUP_ARTICLE,
                FirebaseOptsOut.EVENT_ACTION_ARTICLE_READ, "Hafen", 1, FirebaseOptsOut.EVENT_NAME_READ), c);
        String error = "Die Ausgabe konnte nicht entpackt werden, die Datei fehlt";
        FirebaseOptsOut.sendFirebaseAnalytics(new FirebaseOptsOut.AnalyticsError(9, FirebaseOptsOut.EVENT_GROUP_FILE,
                FirebaseOptsOut.EVENT_ACTION_DOWNLOAD, new IllegalStateException(error), false, 2), c);
        // A null context must log nothing; the count of two log entries below proves this third
        // call was dropped.
        FirebaseOptsOut.sendFirebaseAnalytics(new FirebaseOptsOut.AnalyticsEvent(1, "x", "y", "z", 0, "nie"), null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, logs.size());
        // The parameters appear with their keys in alphabetical order, and the numeric id 7 and
        // value 1 appear as plain numbers.
        assertEquals("event_read {event_action=ARTICLE_READ, event_category=ARTICLES, item_id=7, item_name=Hafen, value=1}", logs.get(0).msg);
        // The error's item_name is the exception message cut to its first 40 characters; the
        // message here is longer, so substring(0, 40) stays within bounds.
        assertEquals("event_error {event_action=DOWNLOAD, event_category=FILEIO, item_id=9, item_name=" + error.substring(0, 40) + ", value=2}",
                logs.get(1).msg);
    }
}
