/*
 * Robolectric tests for the app's navigation shell: the drawer lists and the tablet toolbar, the
 * back stack, the legal text dialogs, the news ticker's web view with read-aloud, and the dialog
 * for a pending push message. Most tests open a screen with menu or a click and then check the
 * fragment returned by shown. Back steps are checked with assertSame, which proves the earlier
 * fragment instance came back instead of a new one being built. The tablet test runs with a
 * wide-screen resource qualifier. The static helper info, which loads the expected legal texts
 * from the backend, is also used by SettingsPushTest.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import de.obvenix.epaper.FirebaseMessaging.MyFirebaseMessagingService;

/** Drawer menus, tablet toolbar and back key; legal texts and the web view; the pending push dialog. */
public class ShellTest extends AppTestBase {

    @Test
    public void drawerEntriesOpenTheirScreensAndTheBackKeyStepsBackToTheFirst() {
        MainActivity main = startApp();
        assertEquals(Arrays.asList("E-Paper", "Archiv", "Meine Ausgaben", "Prospekte", "Prisma", "Suche", "Merkliste"),
                titles(main.findViewById(R.id.menulistview)));
        assertEquals(Arrays.asList("Einstellungen", "Impressum", "Datenschutz", "AGB", "Lizenzen"),
                titles(main.findViewById(R.id.menueinstellungenlistview)));
        // entries and screens are matched by index. E-Paper is opened last, so the start page sits
        // on top of every other screen before the back walk.
        String[] entries = {"Archiv", "Meine Ausgaben", "Prospekte", "Prisma", "Suche", "Merkliste", "Einstellungen", "E-Paper"};
        Class<?>[] screens = {uebersicht_ausgaben_gesamt.class, MeineAusgaben.class, Prospekte.class, Prisma.class, SuchPage.class,
                Lesezeichen_List.class, EinstellungenFragment.class, StartPage.class};
        List<Fragment> opened = new ArrayList<>();
        // The first screen is recorded too, so the back walk can end on the very fragment the app
        // started with.
        opened.add(shown(main));
        for (int i = 0; i < entries.length; i++) {
            menu(main, entries[i]);
            assertEquals(entries[i], screens[i], shown(main).getClass());
            opened.add(shown(main));
        }
        // opened.get(1) is the Archiv screen. The argument 0 tells it apart from the riddle
        // magazine mode, which shares the same fragment class with the argument 1.
        assertEquals("Archiv is the archive, not the riddle magazine", 0, opened.get(1).getArguments().getInt("frag_args_2_string"));
        // Starts at the second-to-last screen: 9 screens are recorded, so 8 backs return through
        // each one in reverse down to the first.
        for (int i = opened.size() - 2; i >= 0; i--) {
            back(main);
            assertSame(opened.get(i), shown(main));
        }
        assertFalse(main.isFinishing());
        // Only a back press on the first screen may finish the activity; every earlier press must
        // step within the stack.
        back(main);
        assertTrue("back on the first screen leaves", main.isFinishing());
    }

    @Test
    public void afterBackTheScreenLeftCanBeOpenedAgainAndTheOneOnTopIsNotStacked() {
        MainActivity main = startApp();
        menu(main, "Archiv");
        menu(main, "Suche");
        back(main);
        assertTrue(shown(main) instanceof uebersicht_ausgaben_gesamt);
        menu(main, "Archiv");
        // Choosing the screen that is already shown must leave the back stack depth unchanged;
        // this assertion pins the depth at 2.
        assertEquals("the screen on top is not pushed again", 2, main.getSupportFragmentManager().getBackStackEntryCount());
        menu(main, "Suche");
        assertTrue("the screen just left opens again", shown(main) instanceof SuchPage);
        // Two backs pass the search and the archive and return to the start page.
        back(main);
        back(main);
        assertTrue(shown(main) instanceof StartPage);
    }

    @Test
    public void riddleMagazineEntryFollowsTheStandInFlagAndKeepsThePositions() {
        MainActivity first = startApp();
        // The drawer is built before the start page has loaded the flag, so on the first start the
        // riddle entry is missing.
        assertFalse("the flag is unknown before the first start page", titles(first.findViewById(R.id.menulistview)).contains("R\u00e4tsel-Magazin"));
        assertTrue("the start page stored the stand-in's flag riddle",
                waitFor(() -> first.getSharedPreferences("appconfig", Context.MODE_PRIVATE).getBoolean("riddleEnabled", false), 5000));

        // A second start reads the stored flag, and the riddle entry is added just before
        // Merkliste.
        MainActivity main = startApp();
        assertEquals(Arrays.asList("E-Paper", "Archiv", "Meine Ausgaben", "Prospekte", "Prisma", "Suche", "R\u00e4tsel-Magazin", "Merkliste"),
                titles(main.findViewById(R.id.menulistview)));
        menu(main, "R\u00e4tsel-Magazin");
        assertTrue(shown(main) instanceof uebersicht_ausgaben_gesamt);
        assertEquals("riddle mode", 1, shown(main).getArguments().getInt("frag_args_2_string"));

        // the archive and the riddle magazine switch straight to each other; the one on top is not stacked
        menu(main, "Archiv");
        assertEquals("the whole archive", 0, shown(main).getArguments().getInt("frag_args_2_string"));
        // The depth is recorded so that choosing Archiv again while it is shown can be checked for
        // not stacking.
        int depth = main.getSupportFragmentManager().getBackStackEntryCount();
        menu(main, "Archiv");
        assertEquals(depth, main.getSupportFragmentManager().getBackStackEntryCount());
        menu(main, "R\u00e4tsel-Magazin");
        assertEquals(1, shown(main).getArguments().getInt("frag_args_2_string"));
        // Back steps across the switches between the two modes, showing that each switch was
        // pushed as its own entry.
        back(main);
        assertEquals("back steps to the archive", 0, shown(main).getArguments().getInt("frag_args_2_string"));
        back(main);
        assertEquals("and to the riddle magazine", 1, shown(main).getArguments().getInt("frag_args_2_string"));
        // With the added entry, the entries after it move down one place; opening Merkliste shows
        // the menu still maps the entry to its own screen.
        menu(main, "Merkliste");
        assertTrue("the entry after the riddle one still opens its own screen", shown(main) instanceof Lesezeichen_List);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void tabletToolbarButtonsOpenTheScreens() {
        MainActivity main = startApp();
        LinearLayout bar = main.findViewById(R.id.toolbarbutton_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("E-Paper", "Archiv", "Meine Ausgaben", "Prospekte", "Prisma", "Suche", "Merkliste"), titles);
        Class<?>[] screens = {StartPage.class, uebersicht_ausgaben_gesamt.class, MeineAusgaben.class, Prospekte.class, Prisma.class,
                SuchPage.class, Lesezeichen_List.class};
        // Clicks run from the last button to the first, so Archiv is opened just before E-Paper
        // and a single back returns to it.
        for (int i = screens.length - 1; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            settle(300);
            assertEquals(titles.get(i), screens[i], shown(main).getClass());
        }
        back(main);
        assertTrue(shown(main) instanceof uebersicht_ausgaben_gesamt);
    }

    @Test
    public void legalEntriesShowTheStandInTextsInADialog() throws Exception {
        MainActivity main = startApp();
        // Each pair holds a drawer title and the key of its text on the backend.
        String[][] entries = {{"Impressum", "impressum"}, {"Datenschutz", "datenschutz"}, {"AGB", "agb"}, {"Lizenzen", "androidlizenzen"}};
        for (String[] e : entries) {
            menu(main, e[0]);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(e[0], d.isShowing());
            String expected = info(e[1]);
            WebView web = d.findViewById(R.id.webview);
            // the text with its umlauts is loaded as it is, in UTF-8, not read as a percent-encoded URL
            assertTrue(e[0], waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000));
            assertEquals(e[0], expected, shadowOf(web).getLastLoadDataWithBaseURL().data);
            assertEquals("UTF-8", shadowOf(web).getLastLoadDataWithBaseURL().encoding);
            d.dismiss();
        }
    }

    @Test
    public void tickerLinkOpensInTheWebViewWhoseSpeakerReadsThePageAloud() {
        MainActivity main = startApp();
        RecyclerView start = shown(main).getView().findViewById(R.id.recyclerViewStart);
        RecyclerView ticker = null;
        // RecyclerView only binds visible rows, so each position is scrolled into view until the
        // nested ticker list has been created.
        for (int pos = 0; ticker == null && pos < start.getAdapter().getItemCount(); pos++) {
            start.scrollToPosition(pos);
            settle(200);
            ticker = start.findViewById(R.id.recyclerViewNewsTicker);
        }
        assertNotNull("the start page has a news ticker", ticker);
        // A final copy lets the lambda below use the list that was found.
        RecyclerView tickerList = ticker;
        assertTrue(waitFor(() -> tickerList.getChildCount() > 0, 3000));
        tickerList.getChildAt(0).performClick();
        settle(300);
        assertTrue(shown(main) instanceof webview);
        WebView web = shown(main).getView().findViewById(R.id.webview);
        // The ticker link must be loaded as a URL under the backend address from the system
        // property "epaper.backend".
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(System.getProperty("epaper.backend") + "/dev_app/app/ticker/"));

        // the speech engine reports that it is ready, with a German voice
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The listener is called by hand because the shadow engine never starts up by itself; the
        // app reacts by choosing German.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());

        shown(main).getView().findViewById(R.id.speaker_img).performClick();
        // The speaker button asks the page for the text of the rich text field through this jQuery
        // expression.
        assertEquals("$('.pdb-richtext-field').text();", shadowOf(web).getLastEvaluatedJavascript());
        // WebView hands the script's result over JSON-encoded
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Sperrung der Hafenbr\\u00fccke\\nam Wochenende\"");
        // The callback value is decoded from JSON, and the line break is replaced by a space
        // before it is spoken.
        assertEquals("Sperrung der Hafenbr\u00fccke am Wochenende", tts.getLastSpokenText());
    }

    @Test
    public void aPushMessageShowsOnceAsADialogOnTheNextMainScreen() {
        // Unlike the helper in SettingsPushTest, no "from" extra is set; the message is stored all
        // the same.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        push.putExtra("message", "Die neue Ausgabe ist da");
        push.putExtra("messageHtml", "<p style=\"color:#c00000\">Die <b>neue Ausgabe</b> ist da: 20 % g\u00fcnstiger</p>");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        MainActivity main = startApp();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        WebView web = d.findViewById(R.id.webview);
        // loaded as it is, in UTF-8: '#', '%' and umlauts do not cut or garble the text
        assertEquals("<p style=\"color:#c00000\">Die <b>neue Ausgabe</b> ist da: 20 % g\u00fcnstiger</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("UTF-8", shadowOf(web).getLastLoadDataWithBaseURL().encoding);
        d.dismiss();

        // On the second start the latest dialog is still the dismissed one, which proves no new
        // dialog was opened.
        startApp();
        assertSame("shown only once", d, ShadowDialog.getLatestDialog());
    }

    /**
     * Builds each drawer row with the adapter's getView and collects its text, trimmed, giving the
     * titles in list order.
     */
    private static List<String> titles(ListView list) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            t.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return t;
    }

    /** The stand-in's text for getInfoDatav2.php?info=key, fetched the same way the app does. */
    static String info(String key) throws Exception {
        // The backend address comes from the system property "epaper.backend", and the stream is
        // closed by the try block.
        try (InputStream in = new URL(System.getProperty("epaper.backend") + "/dev_app/app/getInfoDatav2.php?info=" + key).openStream()) {
            // The body is decoded as UTF-8 so that umlauts compare equal to the text the app loads
            // into the web view.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("content");
        }
    }
}
