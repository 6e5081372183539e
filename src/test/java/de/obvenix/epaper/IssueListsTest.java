/*
 * Checks the issue list screens — archive, Rätsel-Magazin, Meine Ausgaben, Prisma and Prospekte —
 * by opening each from the menu and reading its RecyclerView. Expected counts are fetched from the
 * shared test server in mainIssuesOnServer, so they follow its data rather than fixed numbers.
 * Several tests point the epaper.backend system property at an unreachable address or at a local
 * HttpServer proxy, and restore it in finally. grid waits until a list is filled and visible. pull
 * calls the refresh listener, found by reflection. card finds a card by the date its text starts
 * with. download, item, opened, get and issueRequests come from StartPageTest.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.StartPageTest.download;
import static de.obvenix.epaper.StartPageTest.get;
import static de.obvenix.epaper.StartPageTest.issueRequests;
import static de.obvenix.epaper.StartPageTest.item;
import static de.obvenix.epaper.StartPageTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;

/** Archive and Rätsel-Magazin, opening and deleting from their grids, Meine Ausgaben, Prisma and Prospekte. */
public class IssueListsTest extends AppTestBase {

    // ------------------------------------------------------------------ archive and Rätsel-Magazin

    @Test
    public void theArchiveShowsEveryIssueOneColumnOnAPhoneAndPullToRefreshReloadsIt() throws Exception {
        MainActivity main = startApp();
        menu(main, "Archiv");
        RecyclerView grid = grid(main, uebersicht_ausgaben_gesamt.class);
        // The archive shows every issue on the server except inserts.
        assertEquals(mainIssuesOnServer(), grid.getAdapter().getItemCount());
        // The default phone configuration of the test gives a single column.
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // the archive's cards: date and inserts button, no edition name
        View newest = item(grid, 0);
        // Archive cards show the date followed by a line break, with no edition name.
        assertEquals("13.12.2025\n", texts(newest));
        assertEquals("2101 has an insert", View.VISIBLE, newest.findViewById(R.id.beilagen_btn).getVisibility());

        // The request count is taken before pulling, so the wait can tell that a new issue request
        // was sent.
        int before = issueRequests();
        pull(main);
        assertTrue(waitFor(() -> issueRequests() > before, 5000));
        int all = mainIssuesOnServer();
        // The grid is looked up again on each poll, and its count must reach the server's count
        // within 5000 ms.
        assertTrue(waitFor(() -> grid(main, uebersicht_ausgaben_gesamt.class).getAdapter().getItemCount() == all, 5000));
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-mdpi")
    public void theArchiveHasTwoColumnsOnASevenInchTabletInPortrait() {
        // At 600 dp wide in portrait, set by the Config qualifiers, the archive uses two columns.
        MainActivity main = startApp();
        menu(main, "Archiv");
        RecyclerView grid = grid(main, uebersicht_ausgaben_gesamt.class);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void theRiddleMagazineShowsOnlyTheRiddleIssues() {
        // The feature flags are fetched on the first start, and the menu entry only exists from
        // the second start on.
        startApp(); // the feature flags switch the riddle magazine on
        MainActivity main = startApp();
        menu(main, "Rätsel-Magazin");
        RecyclerView grid = grid(main, uebersicht_ausgaben_gesamt.class);
        // reduce keeps the last matching request, which is the one this screen sent.
        String last = server.requests().stream().filter(r -> r.contains("/getIssuesV5.php")).reduce((a, b) -> b).get();
        // With riddles on, the issuename list ends with the riddle edition, followed directly by
        // the next query parameter.
        assertTrue("riddleEnabled asks for the riddle issues: " + last, last.contains("Wochenendjournal;Riddle&"));
        assertEquals(1, grid.getAdapter().getItemCount());
        item(grid, 0).performClick(); // free
        // The single riddle issue is free, so tapping it opens the PDF reader without signing in.
        assertTrue(opened(main, einzelseite_pdf_ansicht.class).name.contains("Riddle"));
    }

    @Test
    public void withoutTheServerTheArchiveAndTheRiddleMagazineShowWhatIsStored() throws Exception {
        startApp(); // riddle magazine on
        // Loading the start page rows stores the issue list, including the riddle issues, for the
        // offline part below.
        StartPageTest.rows(startApp()); // the issue list with the riddle issues is stored
        String live = System.getProperty("epaper.backend");
        try {
            System.setProperty("epaper.backend", "http://127.0.0.1:9");
            MainActivity main = startApp();
            menu(main, "Archiv");
            // With the backend unreachable, the archive still shows as many issues as the server
            // holds, taken from storage.
            assertEquals(mainIssuesOnServer(), grid(main, uebersicht_ausgaben_gesamt.class).getAdapter().getItemCount());
            pull(main); // the list is hidden while loading, and shown again when the load fails
            settle(1000);
            // After the failed reload the count is unchanged.
            assertEquals(mainIssuesOnServer(), grid(main, uebersicht_ausgaben_gesamt.class).getAdapter().getItemCount());

            back(main);
            menu(main, "Rätsel-Magazin");
            RecyclerView riddles = grid(main, uebersicht_ausgaben_gesamt.class);
            assertEquals(1, riddles.getAdapter().getItemCount());
            // The stored riddle issue is still listed with its date.
            assertEquals("12.12.2025\n", texts(item(riddles, 0)));
        } finally {
            System.setProperty("epaper.backend", live);
        }
    }

    @Test
    public void anIssueFeedWithOneUnreadableValidDateStillEndsTheLoadWithTheStoredIssues() throws Exception {
        startApp(); // riddle magazine on
        StartPageTest.rows(startApp()); // the issue list with the riddle issues is stored
        // a backend that answers as the stand-in, but the first issue of its feed has a valid date that does not parse
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.createContext("/", ex -> {
            // Each request is forwarded to the test server; in the answer, only the first "valid"
            // value is replaced by a word that cannot be parsed as a date.
            byte[] body = get(server.baseUrl() + ex.getRequestURI()).replaceFirst("\"valid\":\\s*\"[^\"]*\"", "\"valid\":\"bald\"").getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte length of the UTF-8 body, which can differ from its
            // character count.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        backend.start();
        String live = System.getProperty("epaper.backend");
        try {
            // The app is pointed at the proxy's actual port.
            System.setProperty("epaper.backend", "http://127.0.0.1:" + backend.getAddress().getPort());
            MainActivity main = startApp();
            menu(main, "Archiv");
            assertEquals(mainIssuesOnServer(), grid(main, uebersicht_ausgaben_gesamt.class).getAdapter().getItemCount());
            pull(main);
            // Even with the unparsable date, the reload ends with the same number of issues
            // listed.
            assertEquals(mainIssuesOnServer(), grid(main, uebersicht_ausgaben_gesamt.class).getAdapter().getItemCount());
        } finally {
            System.setProperty("epaper.backend", live);
            // stop(0) shuts the proxy down at once, without waiting for open exchanges.
            backend.stop(0);
        }
    }

    // ------------------------------------------------------------------ opening and deleting in the archive

    @Test
    public void archiveCardsOpenTheReaderAndDeleteADownloadedIssue() throws Exception {
        MainActivity main = startApp();
        // download returns the issue's directory; the test later checks that it has been emptied.
        File pdf = download(2202);
        menu(main, "Archiv");
        RecyclerView grid = grid(main, uebersicht_ausgaben_gesamt.class);

        View downloaded = card(grid, "03.12.2025"); // 2202
        // The delete button is visible only on a card whose issue is downloaded.
        View delete = downloaded.findViewById(R.id.loeschenbtn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation text is read from the dialog's decor view.
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Ausgabe wirklich löschen?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the issue directory within 5000 ms.
        assertTrue(waitFor(() -> pdf.listFiles().length == 0, 5000));
        // The card is searched again on each poll, because the refreshed list rebinds its views.
        assertTrue("list refreshed", waitFor(() -> card(grid, "03.12.2025").findViewById(R.id.loeschenbtn).getVisibility() == View.GONE, 5000));

        card(grid, "06.12.2025").performClick(); // 2102, free
        // The free issue opens the PDF reader without signing in.
        assertEquals(2102, opened(main, einzelseite_pdf_ansicht.class).id);
    }

    @Test
    public void aSessionCheckThatAnswersAfterTheAppWasClosedIsDropped() {
        MainActivity main = startApp();
        menu(main, "Archiv");
        // The shared StartPageTest helper taps the card and closes the app before the session
        // check answers.
        StartPageTest.tapAndCloseBeforeTheSessionCheckAnswers(main, card(grid(main, uebersicht_ausgaben_gesamt.class), "06.12.2025")); // 2102, free
    }

    // ------------------------------------------------------------------ Meine Ausgaben

    @Test
    public void meineAusgabenListsTheDownloadedIssuesOpensThemAndDeletesOneWithoutPictures() throws Exception {
        MainActivity main = startApp();
        // Removing the whole pdf directory leaves no downloaded issue.
        deleteTree(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf")); // nothing downloaded yet
        menu(main, "Meine Ausgaben");
        grid(main, MeineAusgaben.class);
        // With nothing downloaded, the empty notice is shown.
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.noContent_textview).getVisibility());
        back(main);

        File pdf = download(2102);
        // Removing the picture folder leaves a download without pictures, which must still be
        // listed and deletable.
        deleteTree(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bilder/2102")); // a download without pictures
        menu(main, "Meine Ausgaben");
        RecyclerView grid = grid(main, MeineAusgaben.class);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.noContent_textview).getVisibility());
        View card = item(grid, 0);
        assertEquals("06.12.2025\n", texts(card));

        card.findViewById(R.id.loeschenbtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only issue empties the list, the issue directory and shows the notice
        // again.
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 0, 5000));
        assertEquals(0, pdf.listFiles().length);
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.noContent_textview).getVisibility());

        back(main);
        download(2102);
        menu(main, "Meine Ausgaben");
        // After downloading again, the single card opens that issue in the PDF reader.
        item(grid(main, MeineAusgaben.class), 0).performClick();
        assertEquals(2102, opened(main, einzelseite_pdf_ansicht.class).id);
    }

    @Test
    public void aSessionCheckThatAnswersAfterMeineAusgabenWasClosedIsDropped() throws Exception {
        MainActivity main = startApp();
        download(2102);
        menu(main, "Meine Ausgaben");
        StartPageTest.tapAndCloseBeforeTheSessionCheckAnswers(main, item(grid(main, MeineAusgaben.class), 0));
    }

    // ------------------------------------------------------------------ Prisma and Prospekte

    @Test
    public void prismaListsThePrismaIssuesRefreshesOpensAndDeletesThem() throws Exception {
        MainActivity main = startApp();
        File pdf = download(2501);
        menu(main, "Prisma");
        RecyclerView grid = grid(main, Prisma.class);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("12.12.2025\n", texts(item(grid, 0)));

        item(grid, 0).findViewById(R.id.loeschenbtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> pdf.listFiles().length == 0, 5000));
        // The grid is looked up anew on each poll, because the list is refreshed after the
        // deletion.
        assertTrue(waitFor(() -> item(grid(main, Prisma.class), 0).findViewById(R.id.loeschenbtn).getVisibility() == View.GONE, 5000));

        pull(main);
        // Pulling keeps the one Prisma issue listed.
        assertEquals(1, grid(main, Prisma.class).getAdapter().getItemCount());
        item(grid(main, Prisma.class), 0).performClick(); // free
        assertEquals(2501, opened(main, einzelseite_pdf_ansicht.class).id);
    }

    @Test
    public void prospekteShowsTheWeeklyInsertsPage() {
        MainActivity main = startApp();
        menu(main, "Prospekte");
        assertTrue(shown(main) instanceof Prospekte);
        WebView page = shown(main).getView().findViewById(R.id.webViewProspekte);
        // The WebView shadow reports the last URL loaded, which must be the configured inserts URL
        // with JavaScript on.
        assertEquals(AppConfig.weekliUrl, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** The grid of the shown list once it is filled and visible. */
    static RecyclerView grid(MainActivity main, Class<? extends Fragment> screen) {
        // The wait needs both the right fragment class and a created view; the class name is the
        // failure message.
        assertTrue(screen.getSimpleName(), waitFor(() -> screen.isInstance(shown(main)) && shown(main).getView() != null, 5000));
        View v = shown(main).getView();
        RecyclerView rv = v.findViewById(R.id.recyclerViewIssues);
        // Done means the adapter is set, the list is visible and the loading image is not, within
        // 8000 ms.
        assertTrue("list loaded", waitFor(() -> rv.getAdapter() != null && rv.getVisibility() == View.VISIBLE
                && v.findViewById(R.id.loadingimage).getVisibility() != View.VISIBLE, 8000));
        // A short settle lets the list lay out its items before the caller reads them.
        settle(100);
        return rv;
    }

    static View card(RecyclerView grid, String date) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View v = item(grid, i);
            // Only the start of the card text is matched, since cards begin with their date.
            if (texts(v).startsWith(date)) {
                return v;
            }
        }
        // Reaching the end with no match fails the test.
        throw new AssertionError("no card " + date);
    }

    /** Pulls the shown list down: its SwipeRefreshLayout's refresh listener runs. */
    static void pull(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = shown(main).getView().findViewById(R.id.swipeContainer);
        // The listener field is found by its type rather than its name, and onRefresh is called
        // directly on it.
        for (Field f : SwipeRefreshLayout.class.getDeclaredFields()) {
            if (f.getType() == SwipeRefreshLayout.OnRefreshListener.class) {
                f.setAccessible(true);
                ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
                settle(200);
                return;
            }
        }
        // Without such a field the pull cannot be simulated, so the test fails.
        throw new AssertionError("no refresh listener");
    }

    /** The issues the archive lists: all but the inserts, of the editions asked for with the riddle magazine on. */
    static int mainIssuesOnServer() throws Exception {
        // URL-encoded edition names, the same list the app asks for when the riddle magazine is
        // on.
        String names = "Stader%20Tageblatt;Altl%C3%A4nder%20Tageblatt;Buxtehuder%20Tageblatt;Mittwochsjournal_ST;Wochenendjournal;Riddle";
        JSONArray issues = new JSONObject(get(server.baseUrl() + "/dev_app/app/getIssuesV5.php?issuename=" + names)).getJSONArray("issues");
        int n = 0;
        for (int i = 0; i < issues.length(); i++) {
            // optInt defaults to 0, so an issue without the isBeilage flag counts as a main issue.
            if (issues.getJSONObject(i).optInt("isBeilage", 0) == 0) {
                n++;
            }
        }
        return n;
    }

    static void deleteTree(File f) {
        // listFiles returns null for a missing path or a plain file, so recursion stops there and
        // only the delete runs.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        // Children are deleted first, since File.delete fails on a non-empty directory; its result
        // is ignored.
        f.delete();
    }
}
