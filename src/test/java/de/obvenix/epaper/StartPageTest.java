/*
 * Drives the main screen under Robolectric against the test server and checks what the start page
 * shows, where its links and issue cards lead, and how downloaded or expired issues are deleted.
 * The tests share the app's "appconfig" preferences, the DBConnect singleton, the files directory
 * and the server's request log, so several of them seed these before calling startApp. Results
 * show up some time after the action that triggers them, so the helpers poll with waitFor and
 * settle instead of reading at once: rows waits for the start list, item scrolls a position into
 * view before reading it, and strip waits for a filled issue strip.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

/** Start page, opening an issue from its card, deleting a downloaded issue. */
public class StartPageTest extends AppTestBase {

    // ------------------------------------------------------------------ start page

    @Test
    public void startPageShowsTheRowsOfTheHomepageConfigWithTheStandInsContent() throws Exception {
        MainActivity main = startApp();
        RecyclerView rows = rows(main);
        // getHomepageConfig: 1 top, 2 ticker, 4 weekli, 7 (ad), 3 videos, 5 galleries, 6 logo
        int[] types = {1, 2, 4, -1, 3, 5, 6};
        // The adapter must hold exactly one row per config entry, so a dropped or extra row fails
        // here before the per-row type check.
        assertEquals(types.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], rows.getAdapter().getItemViewType(i));
        }
        // The riddle flag is read from the same preferences file the app writes, so it proves
        // featureConfig was fetched and stored during start-up.
        assertTrue("featureConfig riddle", prefs().getBoolean("riddleEnabled", false));

        // top row: newest issue of each edition, the preferred edition (default 090100) first
        View top = row(rows, 0);
        assertEquals("090100 - Wochenendjournal", ((android.widget.TextView) top.findViewById(R.id.akt_ausgabe)).getText().toString());
        assertEquals("Ausgaben vom: 13.12.2025", ((android.widget.TextView) top.findViewById(R.id.akt_date)).getText().toString());
        RecyclerView mainStrip = strip(top, R.id.frame_for_mainissues);
        String editions = stripTexts(mainStrip);
        assertTrue(editions, editions.startsWith("Wochenendjournal\n13.12.2025"));
        assertTrue(editions, editions.contains("Mittwochsjournal\n10.12.2025"));
        assertTrue(editions, editions.contains("Prisma\n12.12.2025"));
        // Older issues of an edition must not get their own card; the strip keeps one card per
        // edition.
        assertFalse("only the newest issue per edition", editions.contains("06.12.2025") || editions.contains("03.12.2025"));
        ViewPager pager = top.findViewById(R.id.ausgabenswitcher);
        // Pager, strip and tab layout are built from the same edition list, so their counts must
        // agree.
        assertEquals(mainStrip.getAdapter().getItemCount(), pager.getAdapter().getCount());
        assertEquals(pager.getAdapter().getCount(), ((com.google.android.material.tabs.TabLayout) top.findViewById(R.id.ausgabenswitchertabLayout)).getTabCount());
        // inserts strip: GetBeilagen(-1), the issues named like prisma
        assertEquals("12.12.2025\n", stripTexts(strip(top, R.id.frame_for_inserts)));
        // blurred title image and the preview pictures land in the picture cache
        String cover = new AppConfig().CompletePath + "getTitleImage.php?issueID=2101&blur=1";
        File coverFile = M31Utils.getRealCachePictureFile(Uri.parse(cover), RuntimeEnvironment.getApplication(), 2101);
        // The title image is fetched with blur=1 for issue 2101; waiting for the cache file shows
        // the top row requested it and stored it under that issue.
        assertTrue("title image cached", waitFor(coverFile::exists, 5000));
        String preview = DBConnect.getInstance().GetIssueByID(2101).pages.getFirst().jpegFile;
        // The first page's jpegFile is the preview picture; it is resolved through the same cache
        // path helper, keyed by issue 2101.
        assertTrue("preview cached", waitFor(() -> cached(preview, 2101).exists(), 5000));

        // ticker: every item of the feed, oldest first
        RecyclerView ticker = row(rows, 1).findViewById(R.id.recyclerViewNewsTicker);
        // The ticker item count is compared with the feed fetched directly from the server, so any
        // filtering would fail here.
        assertEquals(feed("getTicker.php").length(), ticker.getAdapter().getItemCount());
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.nowifi_icon).getVisibility());
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMAN);
        // The first text line of each ticker item is its timestamp in this German pattern; parsing
        // the first two and comparing them checks the ascending order.
        long first = f.parse(texts(item(ticker, 0)).split("\n")[0]).getTime();
        long second = f.parse(texts(item(ticker, 1)).split("\n")[0]).getTime();
        assertTrue("sorted by moddate", first <= second);

        WebView weekli = row(rows, 2).findViewById(R.id.webview);
        // Only the path suffix is checked, since the host part comes from the test server.
        assertTrue(shadowOf(weekli).getLastLoadedUrl().endsWith("/getWeekli.php?deviceType=android"));
        assertNotNull("type 7 is the ad row", row(rows, 3).findViewById(R.id.adcontainer));
        // Video and gallery rows, like the ticker, must show every entry of their feed.
        assertEquals(feed("getVideoFeed.php").length(), ((RecyclerView) row(rows, 4).findViewById(R.id.video_recycler)).getAdapter().getItemCount());
        assertEquals(feed("getGalleryFeed.php").length(), ((RecyclerView) row(rows, 5).findViewById(R.id.gallery_recycler)).getAdapter().getItemCount());
        assertNotNull(row(rows, 6));
        screenshot(main, "startpage");
    }

    /**
     * Checks where the links of the inserts web row, the video strip and the gallery strip lead.
     */
    @Test
    public void galleryVideoAndInsertsLinksOpenTheirTargets() {
        MainActivity main = startApp();
        RecyclerView rows = rows(main);
        WebView weekli = row(rows, 2).findViewById(R.id.webview);
        // A link outside the app's prospekt path returns false, so the web view loads it in place.
        assertFalse("other links stay in the row", shadowOf(weekli).getWebViewClient().shouldOverrideUrlLoading(weekli, request("http://example.org/x")));
        // A prospekt link on the backend returns true; the app handles it itself and opens an
        // in-app webview fragment, checked after settle.
        assertTrue(shadowOf(weekli).getWebViewClient().shouldOverrideUrlLoading(weekli, request(server.baseUrl() + "/dev_app/app/prospekt/gartenmarkt")));
        settle(300);
        assertTrue(shown(main) instanceof webview);
        assertTrue(((String) ((webview) shown(main)).mObject).endsWith("/prospekt/gartenmarkt"));
        back(main);

        // Rows are fetched again after back, since the start page is rebuilt and the earlier views
        // no longer belong to it.
        rows = rows(main);
        RecyclerView videos = row(rows, 4).findViewById(R.id.video_recycler);
        item(videos, 0).performClick();
        // Robolectric records the started intent instead of launching it; the vnd.youtube scheme
        // shows the video goes to an external player.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube", video.getData().getScheme());

        RecyclerView galleries = row(rows, 5).findViewById(R.id.gallery_recycler);
        item(galleries, 0).performClick();
        settle(300);
        assertTrue(shown(main) instanceof gallerie_ScreenSlider);
        GallerieModel g = (GallerieModel) ((gallerie_ScreenSlider) shown(main)).mObject;
        // The gallery model's href must carry both mm= and ms= query parameters.
        assertTrue(g.href, g.href.contains("mm=") && g.href.contains("ms="));
    }

    /**
     * Checks that the edition picked in the pager is stored and put first on the next start.
     */
    @Test
    public void theEditionChosenInThePagerComesFirstOnTheNextStart() {
        MainActivity main = startApp();
        View top = row(rows(main), 0);
        ViewPager pager = top.findViewById(R.id.ausgabenswitcher);
        RecyclerView strip = strip(top, R.id.frame_for_mainissues);
        int mittwoch = -1;
        // Searches by card text because the Mittwochsjournal position depends on the sort; the
        // last match wins.
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            if (texts(item(strip, i)).startsWith("Mittwochsjournal")) {
                mittwoch = i;
            }
        }
        pager.setCurrentItem(mittwoch, false);
        settle(200);
        // Swiping the pager updates the header to the chosen edition's number and name.
        assertEquals("090200 - Mittwochsjournal", ((android.widget.TextView) top.findViewById(R.id.akt_ausgabe)).getText().toString());

        // A second startApp keeps the same preferences and database, so the choice must survive
        // into the new activity.
        MainActivity next = startApp();
        View top2 = row(rows(next), 0);
        assertEquals("090200 - Mittwochsjournal", ((android.widget.TextView) top2.findViewById(R.id.akt_ausgabe)).getText().toString());
        assertTrue(stripTexts(strip(top2, R.id.frame_for_mainissues)).startsWith("Mittwochsjournal"));
    }

    /**
     * Checks the fallback when the backend cannot be reached and no network is active.
     */
    @Test
    public void withoutTheServerTheCachedIssuesShowAndWithoutNetworkTheTickerShowsTheNoConnectionIcon() {
        startApp(); // fills the database
        // The live backend address is saved so the finally block can restore it for later tests.
        String live = System.getProperty("epaper.backend");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Pointing the backend property away from the test server means every request of the
            // next start fails.
            System.setProperty("epaper.backend", "http://127.0.0.1:9");
            // Clearing the active network info makes the connectivity check report no connection.
            shadowOf(cm).setActiveNetworkInfo(null);
            MainActivity main = startApp();
            RecyclerView rows = rows(main);
            String editions = stripTexts(strip(row(rows, 0), R.id.frame_for_mainissues));
            // The issues stored by the first start still fill the strip, with the default edition
            // first.
            assertTrue(editions, editions.startsWith("Wochenendjournal"));
            assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.nowifi_icon).getVisibility());
            // Without network the ticker list is hidden and the no-connection icon shown in its
            // place.
            assertEquals(View.GONE, row(rows, 1).findViewById(R.id.recyclerViewNewsTicker).getVisibility());
        } finally {
            System.setProperty("epaper.backend", live);
        }
    }

    /**
     * Checks that coming back to the main screen fetches the issue list again.
     */
    @Test
    public void resumingTheMainScreenReloadsTheIssueList() {
        MainActivity main = startApp();
        rows(main);
        // The request count before resuming is the baseline; the reload must add at least one
        // getIssuesV5 request.
        int before = issueRequests();
        leaveAndResume(main);
        assertTrue(waitFor(() -> issueRequests() > before, 5000));
        // The start list is hidden while reloading, so this waits up to eight seconds for it to
        // become visible again.
        assertTrue("the start page shows again", waitFor(() -> ((RecyclerView) shown(main).getView().findViewById(R.id.recyclerViewStart)).getVisibility() == View.VISIBLE, 8000));
    }

    /**
     * Checks that late answers for a closed activity do not break a later start.
     */
    @Test
    public void answersThatArriveAfterTheAppWasClosedAreDropped() {
        // the start page reloads on resume, and the app is closed before the answers arrive
        MainActivity main = startApp();
        rows(main);
        // Counts featureConfig requests so the wait below knows the resume reload actually went
        // out.
        int features = requests("/featureConfig.php");
        leaveAndResume(main);
        close(main);
        // Waits until the reload request reached the server after the activity was destroyed; its
        // answer arrives after close.
        assertTrue(waitFor(() -> requests("/featureConfig.php") > features, 15000));
        // Gives the late answers time to be delivered; the test passes if they are absorbed and
        // the next start and tap still work.
        settle(1000);

        MainActivity next = startApp();
        tapAndCloseBeforeTheSessionCheckAnswers(next, card(strip(row(rows(next), 0), R.id.frame_for_mainissues), "Prisma")); // free
    }

    @Test
    public void theInsertsPageShowsAgainWhenItLoadsAfterAFailedLoad() {
        MainActivity main = startApp();
        WebView failed = row(rows(main), 2).findViewById(R.id.webview);
        String url = shadowOf(failed).getLastLoadedUrl();
        WebViewClient client = shadowOf(failed).getWebViewClient();
        client.onPageStarted(failed, url, null);
        client.onReceivedError(failed, request(url), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        client.onPageFinished(failed, url);
        assertEquals(View.GONE, failed.getVisibility());

        // back on the start page its inserts row loads the page again, and now it loads
        menu(main, "Archiv");
        back(main);
        View row = row(rows(main), 2);
        WebView weekli = row.findViewById(R.id.webview);
        assertEquals(url, shadowOf(weekli).getLastLoadedUrl());
        shadowOf(weekli).getWebViewClient().onPageStarted(weekli, url, null);
        shadowOf(weekli).getWebViewClient().onPageFinished(weekli, url);
        assertEquals(View.VISIBLE, weekli.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.nowifi_icon).getVisibility());
    }

    // ------------------------------------------------------------------ opening an issue

    @Test
    public void aFreeIssueOpensTheReaderOfTheStandardView() {
        // The standard view preference is 0 here, so a tap opens the single-page PDF reader.
        MainActivity main = startApp();
        RecyclerView strip = strip(row(rows(main), 0), R.id.frame_for_mainissues);
        card(strip, "Prisma").performClick(); // 2501, free; standardview 0
        assertEquals(2501, opened(main, einzelseite_pdf_ansicht.class).id);

        back(main);
        // commit writes synchronously, so the new standardview value of 1 is in place before the
        // next tap, which must open the pager reader instead.
        prefs().edit().putInt("standardview", 1).commit();
        card(strip(row(rows(main), 0), R.id.frame_for_mainissues), "Prisma").performClick();
        assertEquals(2501, opened(main, AusgabenViewpager.class).id);
    }

    /**
     * Checks that the inserts button on an issue card opens the Prospekte screen for that issue.
     */
    @Test
    public void theInsertsButtonOfAnIssueCardOpensProspekte() {
        MainActivity main = startApp();
        View top = row(rows(main), 0);
        // A signed-in user is needed because 2101 is paywalled; without it the card would not lead
        // to its inserts.
        signIn(1); // 2101 is paywalled
        View card = card(strip(top, R.id.frame_for_mainissues), "Wochenendjournal");
        View inserts = card.findViewById(R.id.beilagen_btn);
        assertEquals("2101 lists the insert 2901", View.VISIBLE, inserts.getVisibility());
        inserts.performClick();
        assertTrue(waitFor(() -> shown(main) instanceof Prospekte, 5000));
        // The Prospekte screen carries the issue model itself, so its id identifies which issue
        // the inserts belong to.
        assertEquals(2101, ((de.obvenix.epaper.Models.IssuesModel) ((Prospekte) shown(main)).mObject).id);
    }

    // ------------------------------------------------------------------ deleting an issue

    @Test
    public void deletingADownloadedIssueAsksThenRemovesItsFilesAndPrefs() throws Exception {
        // The files are created before startApp so the issue counts as downloaded when the start
        // page is built and shows its delete button.
        File pdf = download(2101);
        // These per-issue keys stand for saved reading position and insert state, which the delete
        // must also clear.
        prefs().edit().putInt("lastsite_2101", 3).putBoolean("firstbeilage_2101", true).commit();
        MainActivity main = startApp();
        View top = row(rows(main), 0);
        ViewPager pager = top.findViewById(R.id.ausgabenswitcher);
        // Position 0 means the preferred edition, which holds issue 2101, is the current page.
        assertEquals(0, pager.getCurrentItem());
        View page = null;
        // ViewPager children are not ordered by adapter position, so the page is found by its date
        // text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains("13.12.2025")) {
                page = pager.getChildAt(i);
            }
        }
        View delete = page.findViewById(R.id.ausgabenloeschen_btn);
        assertEquals("a downloaded issue offers delete", View.VISIBLE, delete.getVisibility());

        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Ausgabe wirklich löschen?"));
        // Choosing the negative button must leave the downloaded PDFs untouched.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Nein
        settle(300);
        assertTrue(pdf.listFiles().length > 0);

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Ja
        // the prefs go last, after the files
        assertTrue(waitFor(() -> pdf.listFiles().length == 0 && !prefs().contains("firstbeilage_2101"), 5000));
        // The picture folder stays but must be empty; listFiles is non-null only because the
        // folder still exists.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "bilder/2101").listFiles().length);
        assertFalse(prefs().contains("lastsite_2101"));
        assertFalse(prefs().contains("firstbeilage_2101"));
        // The database must also forget that the issue's elements were loaded.
        assertFalse(DBConnect.getInstance().isElementsLoad(2101));
        // the list is reloaded: the page of 2101 offers no delete any more
        assertTrue(waitFor(() -> {
            // Rows are read again on each poll because the reload rebinds the pager and older
            // views would be stale.
            ViewPager p = row(rows(main), 0).findViewById(R.id.ausgabenswitcher);
            View first = p.getChildCount() > 0 ? p.getChildAt(0) : null;
            return first != null && first.findViewById(R.id.ausgabenloeschen_btn).getVisibility() == View.GONE;
        }, 5000));
    }

    /**
     * Checks that an issue past its validity is deleted with its files and preferences when the
     * main screen starts.
     */
    @Test
    public void anExpiredIssueIsRemovedWithItsFilesWhenTheMainScreenResumes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The database must be initialized before startApp so the old issue can be stored first.
        DBConnect.initialize(app);
        de.obvenix.epaper.Models.IssuesModel old = new de.obvenix.epaper.Models.IssuesModel();
        old.id = 1999;
        old.name = "090100 - Wochenendjournal_1";
        old.pubdate = "2019-12-28 05:00:00";
        // The validity end lies in the past, which is what puts 1999 on the old-issues list.
        old.valid = "2020-01-03 23:59:59";
        old.beilagen = "[]";
        de.obvenix.epaper.Models.IssuePagesModel page = new de.obvenix.epaper.Models.IssuePagesModel();
        page.id = 199901;
        page.pageno = 1;
        // Chained assignment sets all text fields of the page to the same empty string.
        page.pdfFile = page.jpegFile = page.hash = page.pageSection = page.pageInfo = page.editionPart = "";
        old.pages.add(page);
        DBConnect.getInstance().saveModelWithPagesForIssue(new java.util.LinkedList<>(java.util.Collections.singletonList(old)));
        File pdf = new File(app.getFilesDir(), "pdf/1999");
        pdf.mkdirs();
        new File(pdf, "1999_1.pdf").createNewFile();
        prefs().edit().putInt("lastsite_1999", 1).commit();
        // Precondition: the issue must be listed as old before the app starts, or the later checks
        // would prove nothing.
        assertTrue(DBConnect.getInstance().getListOldIssues().contains(1999));

        startApp();
        // Only the folder's contents are removed; pdf.list stays non-null because the folder
        // itself remains.
        assertTrue(waitFor(() -> pdf.list().length == 0, 5000));
        assertFalse(DBConnect.getInstance().getListOldIssues().contains(1999));
        assertFalse(prefs().contains("lastsite_1999"));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The reader that opened and its issue, once the issue is downloaded, imported and shown: so that
     * no import of this test runs on into its next step or into the next test.
     */
    static de.obvenix.epaper.Models.IssuesModel opened(MainActivity main, Class<? extends androidx.fragment.app.Fragment> reader) {
        // Waits up to five seconds for the given reader class, then waits for the issue to finish
        // loading before returning.
        assertTrue(reader.getSimpleName(), waitFor(() -> reader.isInstance(shown(main)), 5000));
        loaded(main);
        // Every reader used here is an M31FragmentExt whose mObject is the opened issue model.
        return (de.obvenix.epaper.Models.IssuesModel) ((de.obvenix.epaper.CostomControls.M31FragmentExt) shown(main)).mObject;
    }

    static SharedPreferences prefs() {
        // Opens the same "appconfig" file the app uses, so values written here are read by the app
        // and vice versa.
        return RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    /** The start page's rows once all its requests are answered. */
    static RecyclerView rows(MainActivity main) {
        // Waits up to five seconds for the StartPage fragment and its view, then up to ten for the
        // list to become visible.
        assertTrue(waitFor(() -> shown(main) instanceof StartPage && shown(main).getView() != null, 5000));
        RecyclerView rv = shown(main).getView().findViewById(R.id.recyclerViewStart);
        assertTrue("start page loaded", waitFor(() -> rv.getVisibility() == View.VISIBLE, 10000));
        // A short settle lets the rows bind after the list turns visible.
        settle(200);
        return rv;
    }

    /**
     * Same as item, named for start page rows.
     */
    static View row(RecyclerView rows, int pos) {
        return item(rows, pos);
    }

    /** The item view at an adapter position, scrolled into view. */
    static View item(RecyclerView rv, int pos) {
        // RecyclerView only creates holders for laid-out positions, so the position is scrolled to
        // first; otherwise findViewHolderForAdapterPosition returns null.
        rv.scrollToPosition(pos);
        // The wait result is ignored; the assertNotNull below reports a position that never
        // appears.
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null, 2000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("item " + pos, h);
        return h.itemView;
    }

    /** The issue strip put into one of the top row's frames. */
    static RecyclerView strip(View top, int frameId) {
        ViewGroup frame = top.findViewById(frameId);
        RecyclerView rv = frame.findViewById(R.id.recyclerViewOwnInserts);
        // Waits up to three seconds for a filled adapter; an empty strip is still returned and
        // fails later assertions.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 3000);
        return rv;
    }

    /**
     * Joins the texts of all cards in adapter order, scrolling each into view, so assertions can
     * check order with startsWith and contains.
     */
    static String stripTexts(RecyclerView strip) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            sb.append(texts(item(strip, i)));
        }
        return sb.toString();
    }

    /** The card whose text starts with the edition name. */
    static View card(RecyclerView strip, String edition) {
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            View v = item(strip, i);
            if (texts(v).startsWith(edition)) {
                return v;
            }
        }
        // The failure lists all card texts to show which editions were present.
        throw new AssertionError("no card " + edition + " in " + stripTexts(strip));
    }

    /**
     * Resolves the cache file for a picture URL and issue, turning any exception into a test
     * failure.
     */
    static File cached(String url, int id) {
        try {
            return M31Utils.getRealCachePictureFile(Uri.parse(url), RuntimeEnvironment.getApplication(), id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts requests for the issue list endpoint.
     */
    static int issueRequests() {
        return requests("/getIssuesV5.php");
    }

    /**
     * Counts every logged request whose text contains the path, so query strings do not matter.
     */
    static int requests(String path) {
        int n = 0;
        for (String r : server.requests()) {
            if (r.contains(path)) {
                n++;
            }
        }
        return n;
    }

    /** The user leaves the main screen and comes back to it. */
    static void leaveAndResume(MainActivity main) {
        // Calls the lifecycle steps in the order Android uses when a stopped activity comes back:
        // pause, stop, restart, start, resume.
        android.app.Instrumentation ins = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        ins.callActivityOnPause(main);
        ins.callActivityOnStop(main);
        ins.callActivityOnRestart(main);
        ins.callActivityOnStart(main);
        ins.callActivityOnResume(main);
    }

    /** The system ends the main screen, as when the user leaves the app. */
    static void close(MainActivity main) {
        // Pause, stop and destroy are called directly, without finish, ending the activity as the
        // system would.
        android.app.Instrumentation ins = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        ins.callActivityOnPause(main);
        ins.callActivityOnStop(main);
        ins.callActivityOnDestroy(main);
    }

    /**
     * Taps a free issue's card as a user whose session the device manager no longer knows (it answers
     * 4096), and the app is closed before that answer arrives.
     */
    static void tapAndCloseBeforeTheSessionCheckAnswers(MainActivity main, View card) {
        // Signs in as user 0 and replaces the session, so the device manager check on tap fails.
        signIn(0);
        AppController.getInstance().getUserdatamodel().session = "beendet";
        // The baseline count of device manager requests.
        int before = requests("/portalDeviceManager/v2/request.php");
        card.performClick();
        close(main); // closing pauses the session: a second request
        // Waits for two new requests, one from the tap and one from closing; with a baseline of 3
        // it waits until the count reaches 5.
        assertTrue(waitFor(() -> requests("/portalDeviceManager/v2/request.php") >= before + 2, 15000));
        settle(1000);
    }

    /**
     * A minimal main-frame GET request with a user gesture and no headers, enough for
     * shouldOverrideUrlLoading and onReceivedError.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** What a finished download leaves for an issue: one PDF per page it has in the database, a picture. */
    static File download(int id) throws Exception {
        // Builds the pdf and bilder folders under the app's files directory for the given issue.
        Context app = RuntimeEnvironment.getApplication();
        File pdf = new File(app.getFilesDir(), "pdf/" + id);
        File pics = new File(app.getFilesDir(), "bilder/" + id);
        pdf.mkdirs();
        pics.mkdirs();
        DBConnect.initialize(app);
        de.obvenix.epaper.Models.IssuesModel issue = DBConnect.getInstance().GetIssueByID(id);
        // Falls back to one page if the issue is not in the database; for a 3-page issue 2101 this
        // creates 2101_1.pdf to 2101_3.pdf.
        int pages = issue == null ? 1 : issue.pages.size();
        for (int p = 1; p <= pages; p++) {
            new File(pdf, id + "_" + p + ".pdf").createNewFile();
        }
        new File(pics, "el_1.jpg").createNewFile();
        return pdf;
    }

    static JSONArray feed(String name) throws Exception {
        // Fetches a feed straight from the test server so tests can compare the app's item counts
        // with the feed's length.
        return new JSONArray(get(server.baseUrl() + "/dev_app/app/" + name));
    }

    static String get(String url) {
        try {
            // Reads the whole response body as UTF-8; connection errors and error statuses, which
            // make getInputStream throw, fail the test.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
