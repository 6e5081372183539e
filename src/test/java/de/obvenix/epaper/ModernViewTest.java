/*
 * Runs the issue reader end to end under Robolectric and also tests the download pieces on their
 * own. Most tests start the app, give the user an access level and open the issue's card. They
 * then check the status texts, the requests logged by the test server, the files under the app's
 * files and cache folders, the database and the pages of the pager. The other tests build
 * BackgroundDownloader, M31DownloadFile or BackgroundWorker directly and record each delegate
 * callback as a string, so the order and the count of callbacks can be compared exactly. The
 * helpers at the end find cards, pager pages, header rows and popups by walking the view tree.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssuePagesGridArrayAdapter;
import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundWorker;
import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31DownloadFile;
import de.obvenix.epaper.util.M31Utils;

/**
 * Download of an issue package, the modern view (AusgabenViewpager), reading articles
 * (einzelseite_viewpager / einzelseite). The issue is the stand-in's 2101 (Wochenendjournal of
 * 13.12.2025: pages 1 Titelseite, 2 Lokales, 3 an interstitial ad page, 4 Sport; insert 2901),
 * opened from its card on the start page by a user whose access level the test sets.
 */
public class ModernViewTest extends AppTestBase {

    /**
     * Issue id that the tests put into file paths under pdf/ and bilder/, into the expected
     * request strings and into preference keys such as "lastsite_2101".
     */
    private static final int ISSUE = 2101;

    /**
     * The "appconfig" preferences file that the app also reads. Tests write it before startApp to
     * choose the view: "standardview" 1 is what the settings click stores for the modern view, and
     * "komplettpaketladen" picks the package type.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE);

    // ------------------------------------------------------------------ download and modern view

    @Test
    public void modernViewChosenInSettingsDownloadsTheIssueAndShowsItsPagesOfArticles() {
        MainActivity main = startApp();
        grantAccess();
        menu(main, "Einstellungen");
        // The click must store 1 under "standardview", as the next line checks; the E-Paper card
        // tap later opens AusgabenViewpager because of that value.
        shown(main).getView().findViewById(R.id.modern_radio_btn).performClick();
        assertEquals(1, prefs.getInt("standardview", 0));
        menu(main, "E-Paper");
        assertTrue(waitFor(() -> card(main, "Wochenendjournal") != null, 5000));

        // Status texts in the order they appeared; recorder drops a text equal to the one before
        // it, so a status set twice in a row counts once.
        List<String> status = new ArrayList<>();
        card(main, "Wochenendjournal").performClick();
        // Runs the fragment transaction now so that shown(main) is the new AusgabenViewpager and
        // its view exists before the text listener is attached to it.
        main.getSupportFragmentManager().executePendingTransactions();
        AusgabenViewpager view = (AusgabenViewpager) shown(main);
        TextView statusText = view.getView().findViewById(R.id.status_textview);
        statusText.addTextChangedListener(recorder(status));
        ViewPager pager = pager(view);
        // The pager gets its adapter and becomes visible only after the download and import end,
        // so this is the wait for the whole package.
        assertTrue("the issue shows", waitFor(() -> pager.getAdapter() != null && pager.getVisibility() == View.VISIBLE, 15000));

        // The three checks need "heruntergeladen", then "vorbereitet", then "aufbereitet"; indexOf
        // takes the first time each text was seen, and a missing text gives -1, which fails the
        // later comparisons.
        assertTrue(status.toString(), status.contains("Ausgabe wird heruntergeladen!"));
        assertTrue(status.toString(), status.indexOf("Laden wird vorbereitet...") > status.indexOf("Ausgabe wird heruntergeladen!"));
        assertTrue(status.toString(), status.indexOf("Ausgabe wird aufbereitet!") > status.indexOf("Laden wird vorbereitet..."));
        // The horizontal progress bar must stand at 100 once the pages show.
        assertEquals(100, ((ProgressBar) view.getView().findViewById(R.id.progressbar_horizontal)).getProgress());
        // The default settings ask for the full package, packageType=256; the articles-only test
        // expects packageType=1 instead.
        assertTrue(server.requests().contains("GET /dev_app/app/getPackage.php?issueid=2101&al=99&hash=test&packageType=256"));
        assertTrue(server.requests().contains("GET /dev_app/app/packages/2101_256.zip"));

        // the package went to its places: page PDFs, pictures, page and article data
        File files = main.getFilesDir();
        // One PDF per printed page, four in all, the interstitial page 3 included.
        assertEquals(4, new File(files, "pdf/" + ISSUE).list().length);
        assertTrue(new File(files, "bilder/" + ISSUE).list().length > 4);
        // After the import both the unzip folder and the downloaded zip must be removed from the
        // cache.
        assertFalse("the unzip folder is gone", new File(main.getCacheDir(), "download/unzip").exists());
        assertFalse("the zip is gone", new File(main.getCacheDir(), "download/2101_256.zip").exists());
        assertTrue(DBConnect.getInstance().isElementsLoad(ISSUE));

        // one pager page per page with articles: the interstitial page 3 has none
        assertEquals(3, pager.getAdapter().getCount());
        // A freshly downloaded issue opens at pager index 0.
        assertEquals(0, pager.getCurrentItem());
        String first = texts(page(view, 0).getView());
        assertTrue(first, first.contains("Seite 1\nTitelseite\nNeuer Anleger für den Stadthafen"));
        assertTrue(first, first.contains("Kita am Mühlenweg öffnet im Januar"));
        // Pager index 2 is page 4, because page 3 gets no pager page; no smooth scroll, and settle
        // lets the page fragment be created before its texts are read.
        pager.setCurrentItem(2, false);
        settle(200);
        String last = texts(page(view, 2).getView());
        assertTrue(last, last.contains("Seite 4\nSport\nHandballer feiern Heimsieg"));
    }

    @Test
    public void articlesOnlyPackageWhenFullPackagesAreOffKeepsOldFilesAndLoadsNoPdfs() throws Exception {
        // With "komplettpaketladen" false the request carries packageType=1, and the package holds
        // no page PDFs.
        prefs.edit().putInt("standardview", 1).putBoolean("komplettpaketladen", false).commit();
        // A picture file made before the app starts; it must survive, because only a full package
        // clears the issue's old data.
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bilder/" + ISSUE + "/alt.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        MainActivity main = startApp();
        AusgabenViewpager view = openIssue(main);

        assertTrue(server.requests().contains("GET /dev_app/app/getPackage.php?issueid=2101&al=99&hash=test&packageType=1"));
        assertEquals(3, pager(view).getAdapter().getCount());
        assertFalse("no PDFs in an articles package", new File(main.getFilesDir(), "pdf/" + ISSUE).exists());
        assertTrue("old data is only deleted with full packages", old.exists());
    }

    @Test
    public void fullPackageDeletesTheOldDataOfTheIssueFirst() throws Exception {
        // A last page read of 4 is stored first, so the test can show that the full package drops
        // it and the issue opens at index 0.
        prefs.edit().putInt("standardview", 1).putInt("lastsite_" + ISSUE, 4).commit();
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf/" + ISSUE + "/alt.pdf");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        MainActivity main = startApp();
        AusgabenViewpager view = openIssue(main);

        assertFalse(old.exists());
        assertEquals(4, new File(main.getFilesDir(), "pdf/" + ISSUE).list().length);
        assertEquals("the last page read went with the old data", 0, pager(view).getCurrentItem());
    }

    @Test
    public void pageGridJumpsToAPageWhereTheIssueReopensFromTheDevice() {
        prefs.edit().putInt("standardview", 1).commit();
        MainActivity main = startApp();
        AusgabenViewpager view = openIssue(main);
        ViewPager pager = pager(view);

        // The page number in the header row opens the page grid popup.
        header(view, 0).findViewById(R.id.seitenzahlheader).performClick();
        settle(200);
        // laidOut gives the popup's content a size, so the RecyclerView creates its child rows;
        // without it getChildAt(2) would return null.
        RecyclerView grid = laidOut(popup().getContentView()).findViewById(R.id.gridviewissuepages);
        assertTrue(popup().isShowing());
        assertEquals(3, grid.getAdapter().getItemCount());
        // the page numbers as printed: the interstitial page 3 is not counted
        assertEquals("Seite 3\nSport", ((TextView) grid.getChildAt(2).findViewById(R.id.issue_date_text)).getText().toString());
        // Grid row 2 reads "Seite 3" and is pager index 2, but its stored page number is 4, as the
        // next two assertions show.
        grid.getChildAt(2).findViewById(R.id.issue_preview_image).performClick();
        settle(200);
        assertEquals(2, pager.getCurrentItem());
        assertFalse(popup().isShowing());
        // "lastsite_" keeps the page number (4), not the pager index (2).
        assertEquals(4, prefs.getInt("lastsite_" + ISSUE, 0));

        // Sport has one ad slot, also when its page is made anew after a visit to page 1
        assertEquals(1, ads(view, 2));
        // Going to index 0 and back to 2 may make the Sport page anew; a second ad slot on that
        // page would make the count 2.
        pager.setCurrentItem(0, false);
        settle(200);
        pager.setCurrentItem(2, false);
        settle(200);
        assertEquals(1, ads(view, 2));

        // Counts the zip downloads logged so far; reopening the issue must add none, because its
        // data is read from the device.
        int packages = count("packages/");
        menu(main, "E-Paper");
        AusgabenViewpager again = openIssue(main);
        assertEquals("read from the device", packages, count("packages/"));
        // The reopened issue starts on the last page read, page 4, which is pager index 2.
        assertTrue(waitFor(() -> pager(again).getCurrentItem() == 2, 2000));
    }

    @Test
    public void pageGridsMadeAgainAndAgainStartNoNewImageLoaderThreads() {
        Context app = RuntimeEnvironment.getApplication();
        LinkedList<IssuePagesModel> pages = new LinkedList<>();
        // The first adapter is made before counting, so the image loader's dispatcher thread
        // already exists and the baseline is above zero.
        new IssuePagesGridArrayAdapter(app, pages, true, ISSUE);
        long threads = picassoThreads();
        assertTrue("the grid has an image loader", threads > 0);
        // the modern view makes a new page grid each time it loads the issue
        for (int i = 0; i < 5; i++) {
            new IssuePagesGridArrayAdapter(app, pages, true, ISSUE);
        }
        // Five more adapters must leave the number of "Picasso-Dispatcher" threads as it was.
        assertEquals(threads, picassoThreads());
    }

    @Test
    public void myIssueFilterShowsOnlyPagesOfActiveSections() {
        prefs.edit().putInt("standardview", 1).commit();
        MainActivity main = startApp();
        AusgabenViewpager view = openIssue(main);

        // The my-issue button in the header opens the flyout with the switch and the list of
        // sections.
        header(view, 0).findViewById(R.id.myIssue_button).performClick();
        settle(200);
        View flyout = popup().getContentView();
        Switch myIssue = flyout.findViewById(R.id.my_issue_switch);
        assertFalse(myIssue.isChecked());
        // Turning the switch on must store "myissue" true at once.
        myIssue.performClick();
        assertTrue(prefs.getBoolean("myissue", false));
        ListView sections = flyout.findViewById(R.id.myissueslistview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            // getView with a null convertView builds every row fresh, so all sections are read,
            // even rows the ListView has not laid out.
            View row = sections.getAdapter().getView(i, null, sections);
            String name = ((TextView) row.findViewById(R.id.rubrikname_textview)).getText().toString();
            names.add(name);
            if (name.equals("Lokales")) {
                // Turns off Lokales only; Titelseite and Sport stay active.
                row.findViewById(R.id.switch_rubrik).performClick();
            }
        }
        assertEquals("[Titelseite, Lokales, Sport]", names.toString());
        popup().dismiss();
        // After dismiss the pager shows two pages: Titelseite and Sport, since the interstitial
        // page was never a pager page.
        assertTrue(waitFor(() -> pager(view).getAdapter().getCount() == 2, 3000));
        assertTrue(texts(page(view, 1).getView()).contains("Seite 4\nSport"));

        // with the switch off every page shows again, the section choice is kept
        header(view, 0).findViewById(R.id.myIssue_button).performClick();
        settle(200);
        ((Switch) popup().getContentView().findViewById(R.id.my_issue_switch)).performClick();
        popup().dismiss();
        // With the switch off again the count goes back to 3.
        assertTrue(waitFor(() -> pager(view).getAdapter().getCount() == 3, 3000));
    }

    @Test
    public void headerButtonsListInsertsRefreshAndSwitchToThePdfView() {
        prefs.edit().putInt("standardview", 1).commit();
        MainActivity main = startApp();
        AusgabenViewpager view = openIssue(main);

        header(view, 0).findViewById(R.id.beilagen_btn).performClick();
        RecyclerView inserts = popup().getContentView().findViewById(R.id.recyclerViewIssues);
        // The inserts list gets its adapter asynchronously; it holds the one insert of the issue.
        assertTrue(waitFor(() -> inserts.getAdapter() != null, 3000));
        assertEquals(1, inserts.getAdapter().getItemCount());
        popup().dismiss();

        // Package requests for this issue so far; refresh must add exactly one.
        int packages = count("getPackage.php?issueid=2101");
        header(view, 0).findViewById(R.id.refreshIssue).performClick();
        // The screen texts are the failure message, so a timeout shows what the view displayed.
        assertTrue(texts(view.getView()), waitFor(() -> count("getPackage.php?issueid=2101") == packages + 1
                && pager(view).getVisibility() == View.VISIBLE && pager(view).getAdapter().getCount() == 3, 15000));

        header(view, 0).findViewById(R.id.legacyIssue).performClick();
        settle(300);
        assertTrue(shown(main) instanceof einzelseite_pdf_ansicht);
        // The PDF fragment must receive the issue id and 1 under the two argument keys it reads.
        assertEquals(ISSUE, shown(main).getArguments().getInt("frag_args_1_string"));
        assertEquals(1, shown(main).getArguments().getInt("frag_args_2_string"));
    }

    @Test
    public void packageTheServerDoesNotHaveShowsTheError() {
        prefs.edit().putInt("standardview", 1).commit();
        MainActivity main = startApp();
        IssuesModel gone = new IssuesModel();
        // An issue id for which the server has no package; runFragment opens the modern view for
        // it directly, without a card.
        gone.id = 9999;
        main.runFragment(AusgabenViewpager.class, 0, gone.id, gone);
        settle(200);
        TextView status = shown(main).getView().findViewById(R.id.status_textview);
        // The error arrives asynchronously; the status text starts with "Fehler" once it does.
        assertTrue(waitFor(() -> status.getText().toString().startsWith("Fehler"), 5000));
        assertEquals("Fehler: Ausgabenpaket wurde auf unserem Server nicht gefunden!", status.getText().toString());
        // On the error the progress bar is hidden.
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.progressbar_horizontal).getVisibility());
    }

    @Test
    public void failedZipDownloadReportsTheErrorInsteadOfTakingAnOldZip() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A leftover zip at the very path the download writes to; it must be deleted and never
        // unpacked when the server answers 404.
        File old = new File(app.getCacheDir(), "download/9999_256.zip");
        old.getParentFile().mkdirs();
        java.nio.file.Files.write(old.toPath(), new byte[]{'P', 'K', 3, 4});
        // A page saved earlier; it must stay, because the error comes before any delete of the
        // issue's data.
        File page = new File(app.getFilesDir(), "pdf/9999/9999_1.pdf");
        page.getParentFile().mkdirs();
        assertTrue(page.createNewFile());
        List<String> events = new ArrayList<>();
        // The downloader serves as the download's delegate, and its events go into the list.
        BackgroundDownloader downloader = new BackgroundDownloader(app, 9999, 256, downloadEvents(events));
        // the package URL answers 404, as holeAusgabenPaket would fetch it
        M31DownloadFile download = new M31DownloadFile(app);
        download.setDownloadParams(old.getPath(), server.baseUrl() + "/dev_app/app/packages/9999_256.zip", downloader);
        download.setFilesCount(0);
        download.execute();
        // Waits for the first error, then settle lets any later event arrive before the exact list
        // is compared.
        assertTrue(events.toString(), waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error")), 5000));
        settle(200);
        // The exact list shows that no progress, startDelete or unzipStart came before or after
        // the error.
        assertEquals("no delete of the issue's data before the error", "[error: Ausgabenpaket wurde auf unserem Server nicht gefunden!]", events.toString());
        assertFalse(old.exists());
        assertTrue("the page saved before stays", page.exists());
    }

    @Test
    public void cutOffZipReportsTheErrorInsteadOfImportingAPartialFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File zip = new File(app.getCacheDir(), "download/9999_256.zip");
        zip.getParentFile().mkdirs();
        // a package cut off in the middle of its page data
        byte[] data = new byte[10000];
        // Seed 1 gives the same bytes on every run; random bytes hardly compress, so the entry
        // stays near 10000 bytes and the cut at half lands inside its data.
        new java.util.Random(1).nextBytes(data);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            out.putNextEntry(new java.util.zip.ZipEntry("JSONCache/9999/issuePageData.json"));
            out.write(data);
        }
        // Only the first half of the zip is written, so the entry is cut off and the zip's central
        // directory is missing.
        java.nio.file.Files.write(zip.toPath(), java.util.Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        List<String> events = new ArrayList<>();
        // Starts the downloader as if the download had just finished, with 0 and the zip's file
        // name.
        new BackgroundDownloader(app, 9999, 256, downloadEvents(events)).didFinishDocumentDownload(0, zip.getName());
        // The waitFor result is not asserted; the exact list on the next line holds the check.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error") || e.equals("finished")), 15000);
        // A full package (256) deletes the old data before unzipping, so both delete events come
        // first, then unzipStart, then the unzip error.
        assertEquals("[startDelete, endDelete, unzipStart, error: Ausgabenpaket konnte nicht entpackt werden!]", events.toString());
    }

    @Test
    public void articlesOnlyModeWithAPdfFolderFinishesOnceWhenThePdfsAreCopied() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File zip = new File(app.getCacheDir(), "download/2101_256.zip");
        zip.getParentFile().mkdirs();
        // The real package of the issue is fetched from the test server into the cache, as a
        // download would leave it.
        try (InputStream in = new URL(server.baseUrl() + "/dev_app/app/packages/2101_256.zip").openStream()) {
            java.nio.file.Files.copy(in, zip.toPath());
        }
        File unzip = new File(app.getCacheDir(), "download/unzip");
        // The unpacked folder, with its pdf folder, is what the worker receives.
        M31Utils.unzip(zip, unzip);
        List<String> events = new ArrayList<>();
        // the worker's four copy and import tasks are held, so the PDF copy (started first) can end last
        List<Runnable> tasks = new ArrayList<>();
        // Every AsyncTask started inside the try goes into the list instead of running, so the
        // test picks the order; finally resets the executor so other tests run normally.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            // Mode 1, the articles-only mode, with the zip and the folder that the worker removes
            // when done.
            new BackgroundWorker(app, unzip, downloadEvents(events), zip, 1, ISSUE).startToWork();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Exactly four tasks; per the comment above, index 0 is the PDF copy.
        assertEquals(4, tasks.size());
        // Tasks 1 to 3 run on their own threads; idling the main looper then delivers what they
        // posted, and no "finished" may arrive yet.
        for (Runnable task : tasks.subList(1, 4)) {
            runOffMain(task);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nothing ends while the PDFs are copied", "[]", events.toString());
        // The PDF copy ends last; only now must exactly one "finished" come.
        runOffMain(tasks.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[finished]", events.toString());
        // Mode 1 still copies the four PDFs, because the unpacked folder held them.
        assertEquals(4, new File(app.getFilesDir(), "pdf/" + ISSUE).list().length);
        assertFalse(unzip.exists());
        assertFalse(zip.exists());
    }

    @Test
    public void savingAnIssueAgainWithoutInsertsOrValidityUpdatesIt() {
        DBConnect db = DBConnect.getInstance();
        IssuesModel issue = new IssuesModel();
        issue.id = 9999;
        issue.pubdate = "2025-12-13 05:00:00";
        issue.name = "Testausgabe_1";
        // The same id is saved twice; the second save has no inserts or validity set.
        db.saveModelWithPagesForIssue(java.util.Collections.singletonList(issue));
        issue.name = "Testausgabe_2";
        db.saveModelWithPagesForIssue(java.util.Collections.singletonList(issue));
        IssuesModel saved = db.GetIssueByID(9999);
        // The second save updates the name, and the validity read back is the one kept in the
        // database.
        assertEquals("Testausgabe_2", saved.name);
        assertEquals("the stored validity stays", "2099-12-31 12:00:00", saved.valid);
    }

    // ------------------------------------------------------------------ reading articles

    @Test
    public void articleTapOpensTheArticlePagerWithTextImagesBookmarkAndFontSize() {
        prefs.edit().putInt("standardview", 1).commit();
        MainActivity main = startApp();
        AusgabenViewpager view = openIssue(main);

        RecyclerView list = page(view, 0).getView().findViewById(R.id.articleList);
        // rows: header, section title, the articles
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        settle(300);
        assertTrue(shown(main) instanceof einzelseite_viewpager);
        ViewPager articles = shown(main).getView().findViewById(R.id.viewpager);
        assertEquals(2, articles.getAdapter().getCount());
        assertEquals("the tapped article", 1, articles.getCurrentItem());
        assertTrue(html(article(articles, 1)).contains("<h1>Kita am Mühlenweg öffnet im Januar</h1>"));

        articles.setCurrentItem(0, false);
        settle(200);
        einzelseite hafen = article(articles, 0);
        String html = html(hafen);
        assertTrue(html, html.contains("<h1>Neuer Anleger für den Stadthafen</h1>"));
        assertTrue(html, html.contains("<h3>Rat gibt grünes Licht für den Umbau</h3>"));
        assertTrue(html, html.contains("Der Rat der Stadt hat am Donnerstagabend einstimmig"));
        // Picture sources point to absolute paths under the files folder's bilder/2101/.
        assertTrue(html, html.contains("src=\"" + main.getFilesDir() + "/bilder/" + ISSUE + "/"));
        // The counts of pictures and of sub-articles, shown as text.
        assertEquals("1", ((TextView) hafen.getView().findViewById(R.id.bilderanzahl)).getText().toString());
        assertEquals("1", ((TextView) hafen.getView().findViewById(R.id.subanzahl)).getText().toString());

        // mObject holds the article's PageElementModel; its pe_id is the bookmark key.
        PageElementModel element = (PageElementModel) hafen.mObject;
        // savefavorit toggles: the first click stores the bookmark, the second removes it.
        hafen.getView().findViewById(R.id.savefavorit).performClick();
        assertTrue("bookmarked", DBConnect.getInstance().checkElementIDSavedTOLesezeichen(element.pe_id));
        hafen.getView().findViewById(R.id.savefavorit).performClick();
        assertFalse("bookmark removed", DBConnect.getInstance().checkElementIDSavedTOLesezeichen(element.pe_id));

        View bigger = hafen.getView().findViewById(R.id.textSizeIncrease);
        View smaller = hafen.getView().findViewById(R.id.textSizeDecrease);
        // One click raises the size to 19, and the new size is also pushed into the WebView by
        // JavaScript, as the next check shows.
        bigger.performClick();
        assertEquals(19, AppController.getInstance().userfontsize.intValue());
        WebView web = hafen.getView().findViewById(R.id.contentartikel);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("fontSize='19px'"));
        // Ten more clicks end at 32, the upper limit this test asserts.
        for (int i = 0; i < 10; i++) {
            bigger.performClick();
        }
        assertEquals(32, AppController.getInstance().userfontsize.intValue());
        // Twenty clicks down end at 15, the lower limit.
        for (int i = 0; i < 20; i++) {
            smaller.performClick();
        }
        assertEquals(15, AppController.getInstance().userfontsize.intValue());

        // back to the issue; on page 2 the ad slot sits after the first article: the article
        // after it still opens itself
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(waitFor(() -> shown(main) == view && view.getView() != null && pager(view).getAdapter() != null
                && pager(view).getVisibility() == View.VISIBLE, 5000));
        pager(view).setCurrentItem(1, false);
        settle(300);
        RecyclerView lokales = page(view, 1).getView().findViewById(R.id.articleList);
        // On page 2 position 3 is the ad slot: header, section title, first article, then
        // "Anzeige".
        assertEquals("Anzeige", texts(lokales.findViewHolderForAdapterPosition(3).itemView).trim());
        // The article after the ad slot must open itself, not its neighbour; the article pager
        // shows Lokales' two articles.
        lokales.findViewHolderForAdapterPosition(4).itemView.performClick();
        settle(300);
        ViewPager lokalArticles = shown(main).getView().findViewById(R.id.viewpager);
        assertEquals(2, lokalArticles.getAdapter().getCount());
        assertTrue(html(article(lokalArticles, lokalArticles.getCurrentItem())).contains("<h1>Lücke im Radweg an der Landstraße geschlossen</h1>"));
    }

    // ------------------------------------------------------------------ helpers

    /** A user with access level 1 (the sign-in stand-in only gives level 0). */
    private static void grantAccess() {
        // The access level is set in code and passed to setUserdata with false.
        UserModel user = new UserModel();
        user.accesslevel = 1;
        AppController.getInstance().setUserdata(user, false);
    }

    /** Taps the issue's card on the start page and waits until its pages show. */
    private static AusgabenViewpager openIssue(MainActivity main) {
        grantAccess();
        assertTrue(waitFor(() -> card(main, "Wochenendjournal") != null, 5000));
        card(main, "Wochenendjournal").performClick();
        // The card click commits the fragment; the wait is for it to be shown with a view.
        assertTrue(waitFor(() -> shown(main) instanceof AusgabenViewpager && shown(main).getView() != null, 2000));
        AusgabenViewpager view = (AusgabenViewpager) shown(main);
        // Also waits for the current page fragment's view, so callers can read rows at once.
        assertTrue("the issue shows", waitFor(() -> pager(view).getAdapter() != null
                && pager(view).getVisibility() == View.VISIBLE && page(view, pager(view).getCurrentItem()).getView() != null, 15000));
        settle(200);
        return view;
    }

    private static View card(MainActivity main, String name) {
        List<View> cards = new ArrayList<>();
        cards(main.getWindow().getDecorView(), cards);
        for (View c : cards) {
            // Matches the whole first text line of a card, so a longer name that only begins with
            // it does not match; null when no card matches, which waitFor uses.
            if (texts(c).startsWith(name + "\n")) {
                return c;
            }
        }
        return null;
    }

    private static void cards(View v, List<View> out) {
        // Depth-first walk that stops at a RecyclerView with an IssueGridArrayAdapter and takes
        // its attached children as cards; cards scrolled off screen are not found.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof IssueGridArrayAdapter) {
            for (int i = 0; i < ((RecyclerView) v).getChildCount(); i++) {
                out.add(((RecyclerView) v).getChildAt(i));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                cards(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static ViewPager pager(AusgabenViewpager view) {
        return view.getView().findViewById(R.id.viewpager);
    }

    private static uebersicht_aktuelle_ausgabe page(AusgabenViewpager view, int i) {
        ViewPager pager = pager(view);
        // instantiateItem returns the pager's fragment for that position; the cast expects every
        // page to be an uebersicht_aktuelle_ausgabe.
        return (uebersicht_aktuelle_ausgabe) pager.getAdapter().instantiateItem(pager, i);
    }

    /** The ad slots ("Anzeige") among the rows of page i. */
    private static int ads(AusgabenViewpager view, int i) {
        RecyclerView list = page(view, i).getView().findViewById(R.id.articleList);
        int n = 0;
        for (int r = 0; r < list.getChildCount(); r++) {
            // Counts only rows currently attached to the list.
            n += texts(list.getChildAt(r)).trim().equals("Anzeige") ? 1 : 0;
        }
        return n;
    }

    /** The header row of a page (date, page number, buttons). */
    private static View header(AusgabenViewpager view, int i) {
        RecyclerView list = page(view, i).getView().findViewById(R.id.articleList);
        // Adapter position 0 is the header; findViewHolderForAdapterPosition gives null if that
        // row is not laid out.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static einzelseite article(ViewPager articles, int i) {
        return (einzelseite) articles.getAdapter().instantiateItem(articles, i);
    }

    private static String html(einzelseite page) {
        WebView web = page.getView().findViewById(R.id.contentartikel);
        // The HTML last given to the article's WebView through loadDataWithBaseURL.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** A popup's content measured and laid out, as its window would (wide enough for the whole row). */
    private static View laidOut(View v) {
        // 1600 by 480 pixels, exact, so all rows of the grid get a place.
        v.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1600, 480);
        return v;
    }

    private static PopupWindow popup() {
        // The most recent popup window the application has made.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static long picassoThreads() {
        // Counts the live threads with that name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /**
     * Counts the logged requests that contain the given text; tests compare the count before and
     * after an action.
     */
    private static int count(String part) {
        int n = 0;
        for (String r : server.requests()) {
            if (r.contains(part)) {
                n++;
            }
        }
        return n;
    }

    private static AusgabeDownloadDelegate downloadEvents(List<String> events) {
        // Each callback adds one string; error adds the exception's message, so tests can compare
        // the whole list with one string.
        return new AusgabeDownloadDelegate() {
            @Override
            public void downloadProgressChanged(double percent) {
                events.add("progress");
            }

            @Override
            public void allTaskFinished() {
                events.add("finished");
            }

            @Override
            public void error(Exception e) {
                events.add("error: " + e.getMessage());
            }

            @Override
            public void startDelete() {
                events.add("startDelete");
            }

            @Override
            public void endDelete() {
                events.add("endDelete");
            }

            @Override
            public void unzipStart() {
                events.add("unzipStart");
            }
        };
    }

    private static void runOffMain(Runnable task) throws InterruptedException {
        Thread t = new Thread(task);
        t.start();
        // Runs the task off the main thread and waits at most 45000 ms; whatever it posts to the
        // main looper waits for the idle() call that follows.
        t.join(45000);
    }

    private static TextWatcher recorder(List<String> out) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips a text equal to the last one recorded, so repeated setText calls with the
                // same status add one entry.
                if (out.isEmpty() || !out.get(out.size() - 1).equals(s.toString())) {
                    out.add(s.toString());
                }
            }
        };
    }
}
