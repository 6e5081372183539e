/*
 * Drives the search screen, the Merkliste and the photo gallery through Robolectric the way a user
 * would. Each test starts the app, opens screens from the menu and taps views, then checks labels,
 * visibilities and which fragment is shown. The private helpers wrap the repeated steps. search
 * and click type and tap, then wait until the search button is enabled again. row, hits and ids
 * read the result list through its adapter. The order of steps matters: signIn(0) and signIn(1)
 * change, between taps, whether a tap opens an article or a login or subscription prompt. The
 * gallery test counts requests on the shared test server to know when its answer has been asked
 * for.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.DBConnect;

/** Merkliste, search, photo gallery. */
public class BookmarksSearchGalleryTest extends AppTestBase {

    // ------------------------------------------------------------------ search

    @Test
    public void searchCountsTheHitsNarrowsThemByDateAndSaysKeineTreffer() {
        // openSearch returns the root view of the SuchPage, and every later lookup in this test
        // goes through it across several searches.
        View s = openSearch(startApp());
        search(s, "Mühlenweg");
        // count reads the hit counter label; without a date range the term finds two hits.
        assertEquals("Anzahl der Treffer: 2", count(s));
        assertEquals(2, hits(s).size());
        assertEquals("Kita am Mühlenweg öffnet im Januar", hits(s).get(0).articletitle.trim());
        // row builds the first row through the adapter; the first line of its text is the section
        // name.
        assertEquals("Titelseite", texts(row(s, 0)).split("\n")[0]);
        // Two hits fit on one page, so once the answer is in, both the loading indicator and the
        // more-hits button are hidden.
        assertEquals(View.GONE, s.findViewById(R.id.loadingimagesuche).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.weiteretreffer_btn).getVisibility());

        // the issues of 13.12. and 3.12. hold it: from 10.12. on only one
        pickDate(s, R.id.suchevon_btn, 2025, 12, 10);
        // pickDate takes a 1-based month, and the button label shows the picked date as its new
        // caption.
        assertEquals("Von: 10.12.2025", ((TextView) s.findViewById(R.id.suchevon_btn)).getText().toString());
        search(s, "Mühlenweg");
        assertEquals("Anzahl der Treffer: 1", count(s));
        // With both a lower and an upper bound set, no issue is left in the range, so the counter
        // shows a text instead of a number.
        pickDate(s, R.id.suchebis_btn, 2025, 12, 12);
        search(s, "Mühlenweg");
        assertEquals("Keine Treffer", count(s));

        search(s, "Zeppelinlandeplatz");
        assertEquals("Keine Treffer", count(s));
        // The adapter is emptied too, so no hits of the previous search stay listed under the new
        // label.
        assertEquals(0, s.<ListView>findViewById(R.id.ergebnis_listview).getAdapter().getCount());
    }

    @Test
    public void moreHitsThanAPagePageForwardAndBackWithinTheDateRange() {
        View s = openSearch(startApp());
        // nine articles name Deichhusen, the stand-in's pages hold five
        search(s, "Deichhusen");
        // "5+" means a full page of five with possibly more to come; the more-hits button appears
        // and the back button stays hidden on the first page.
        assertEquals("Anzahl der Treffer: 5+", count(s));
        // ids keeps the pe_id values in list order, so the first page can be compared exactly
        // after paging back.
        List<Integer> first = ids(s);
        assertEquals(View.VISIBLE, s.findViewById(R.id.weiteretreffer_btn).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.zurueck_btn).getVisibility());

        // click waits until the search button is enabled again, so the second page is in place
        // before the asserts run.
        click(s, R.id.weiteretreffer_btn);
        assertEquals("Anzahl der Treffer: 4", count(s));
        Set<Integer> all = new HashSet<>(first);
        all.addAll(ids(s));
        // Five ids plus four ids giving nine distinct values proves that the two pages share no
        // hit.
        assertEquals("nine different hits on both pages", 9, all.size());
        assertEquals(View.VISIBLE, s.findViewById(R.id.zurueck_btn).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.loadingimageweitere).getVisibility());
        assertEquals("the last page offers no more", View.GONE, s.findViewById(R.id.weiteretreffer_btn).getVisibility());

        click(s, R.id.zurueck_btn);
        assertEquals("Anzahl der Treffer: 5+", count(s));
        // Paging back gives the same hits in the same order, not a reshuffled first page.
        assertEquals(first, ids(s));
        assertEquals(View.GONE, s.findViewById(R.id.zurueck_btn).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.loadingimagezurueck).getVisibility());

        // from 4.12. on the issue of 3.12. drops out, also on the second page; a search from the
        // second page starts anew, so its first page has no way back
        click(s, R.id.weiteretreffer_btn);
        // The date is picked while page two is shown; the new search then restarts at page one.
        pickDate(s, R.id.suchevon_btn, 2025, 12, 4);
        search(s, "Deichhusen");
        assertEquals("Anzahl der Treffer: 5+", count(s));
        click(s, R.id.weiteretreffer_btn);
        // One issue falls out of the range, leaving eight hits: five on the first page and three
        // here.
        assertEquals("Anzahl der Treffer: 3", count(s));
        click(s, R.id.zurueck_btn);
        assertEquals("Anzahl der Treffer: 5+", count(s));
        // Back from page two lands on the first page of the new search, where the back button is
        // hidden again.
        assertEquals(View.GONE, s.findViewById(R.id.zurueck_btn).getVisibility());
    }

    @Test
    public void aHitOpensOnlyWithAccessAndNoConnectionSaysSo() throws Exception {
        MainActivity main = startApp();
        View s = openSearch(main);
        search(s, "Stadtbücherei");
        assertEquals("Anzahl der Treffer: 1", count(s));
        ListView list = s.findViewById(R.id.ergebnis_listview);

        // The row view comes from the adapter; position and id are both passed as 0.
        list.performItemClick(row(s, 0), 0, 0);
        settle(300);
        // loginPopup reads the popup from a private field of MainActivity, because the test cannot
        // reach it any other way.
        assertTrue("without access the login popup", loginPopup(main).isShowing());
        assertTrue(shown(main) instanceof SuchPage);
        loginPopup(main).dismiss();

        // After signIn(1), the same tap opens the single-article reader instead of the popup.
        signIn(1);
        list.performItemClick(row(s, 0), 0, 0);
        settle(500);
        assertTrue(shown(main) instanceof einzelseite);
        // The reader fragment keeps its article in mObject; the title is trimmed because the
        // stored text may carry whitespace.
        assertEquals("Stadtbücherei verlängert Öffnungszeiten",
                ((PageElementModel) ((einzelseite) shown(main)).mObject).articletitle.trim());

        back(main);
        // After back the search fragment is shown again, so its view is looked up anew instead of
        // reusing the old reference.
        s = shown(main).getView();
        assertEquals("the hits are kept", "Anzahl der Treffer: 1", count(s));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so that it can be restored further down.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, tapping Suchen only shows a toast, and the earlier hit count
        // stays on screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) s.findViewById(R.id.suchbegriff_edittext)).setText("Deichhusen");
        s.findViewById(R.id.suchen_btn).performClick();
        assertEquals("Sie haben keine Internetverbindung!", ShadowToast.getTextOfLatestToast());
        assertEquals("Anzahl der Treffer: 1", count(s));

        // online, but the backend is out of reach: the screen stays usable
        shadowOf(cm).setActiveNetworkInfo(online);
        // The live backend property is saved and restored in finally, so that later tests reach
        // the test server again.
        String live = System.getProperty("epaper.backend");
        try {
            System.setProperty("epaper.backend", "http://127.0.0.1:9");
            // Leaving for the Merkliste and opening the search again gives a new search screen
            // that runs against the unreachable backend.
            menu(main, "Merkliste");
            View unreachable = openSearch(main);
            search(unreachable, "Deichhusen");
            assertEquals(View.GONE, unreachable.findViewById(R.id.loadingimagesuche).getVisibility());
            // click only returns once the search button is enabled again; after the failed request
            // the paging buttons are enabled too, so the screen can still be used.
            assertTrue(unreachable.findViewById(R.id.weiteretreffer_btn).isEnabled() && unreachable.findViewById(R.id.zurueck_btn).isEnabled());
        } finally {
            System.setProperty("epaper.backend", live);
        }
    }

    // ------------------------------------------------------------------ Merkliste

    @Test
    public void anArticleBookmarkedInTheReaderIsInTheMerklisteOpensAndCanBeRemoved() throws Exception {
        MainActivity main = startApp();
        // The issue must be in the local database and files, because bookmarkHit requires the save
        // button to be enabled.
        importIssue(2102);
        signIn(1);

        // bookmark two articles of the front page of 6.12. in the article reader
        View s = openSearch(main);
        search(s, "Stadtbücherei");
        // bookmarkHit returns the search view that is shown again after going back, so s must be
        // reassigned.
        s = bookmarkHit(main, s, 0);
        search(s, "Deicherhöhung");
        assertEquals("Anzahl der Treffer: 2", count(s));
        s = bookmarkHit(main, s, 1);
        search(s, "Deicherhöhung");
        // A row whose article is bookmarked hides its save button; the other row still shows it.
        assertEquals("the search marks the bookmarked hit", View.GONE, row(s, 0).findViewById(R.id.lesezeichenspeichern).getVisibility());
        assertEquals(View.VISIBLE, row(s, 1).findViewById(R.id.lesezeichenspeichern).getVisibility());

        menu(main, "Merkliste");
        Fragment f = shown(main);
        assertTrue(f instanceof Lesezeichen_List);
        RecyclerView grid = f.getView().findViewById(R.id.favoarticleList);
        assertEquals(View.GONE, f.getView().findViewById(R.id.keineartikelinlesezeichen).getVisibility());
        // The grid holds one header for the section plus one item per article: 1 + 2 = 3.
        assertEquals("one section title and its two articles", 3, grid.getAdapter().getItemCount());
        assertEquals("Titelseite", texts(item(grid, 0)).trim());
        // The title of the second article is kept to compare with the article the pager opens
        // later.
        String second = texts(item(grid, 2).findViewById(R.id.articletitle)).trim();
        assertTrue("with the issue's date", texts(item(grid, 2)).contains("Samstag, 6. Dezember 2025"));

        // the second article of the section opens in the article pager
        signIn(0);
        item(grid, 2).performClick();
        settle(300);
        // Without access, the newest dialog known to ShadowDialog is the subscription prompt.
        Dialog abo = ShadowDialog.getLatestDialog();
        assertTrue("without access the subscription dialog", abo != null && abo.isShowing());
        abo.dismiss();
        assertTrue(shown(main) instanceof Lesezeichen_List);
        signIn(1);
        item(grid, 2).performClick();
        settle(500);
        assertTrue(shown(main) instanceof einzelseite_viewpager);
        // Opening from the Merkliste uses the pager reader, so pagerArticle reads the model of its
        // current page.
        assertEquals(second, pagerArticle((einzelseite_viewpager) shown(main)).articletitle.trim());

        back(main);
        f = shown(main);
        grid = f.getView().findViewById(R.id.favoarticleList);
        // Position 1 is the first article under the header; its button removes the bookmark,
        // leaving the header and one article.
        item(grid, 1).findViewById(R.id.lesezeichenspeichern).performClick();
        settle(200);
        assertEquals("one article left", 2, grid.getAdapter().getItemCount());
        assertEquals(second, texts(item(grid, 1).findViewById(R.id.articletitle)).trim());
        item(grid, 1).findViewById(R.id.lesezeichenspeichern).performClick();
        settle(200);
        // Removing the last article also removes the header, so the count is 0 and the empty
        // notice appears.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.keineartikelinlesezeichen).getVisibility());

        menu(main, "Merkliste");
        // Opening the Merkliste again from the menu still shows it empty, so the removal was
        // stored and not only shown.
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.keineartikelinlesezeichen).getVisibility());
    }

    // ------------------------------------------------------------------ photo gallery

    @Test
    public void aGalleryFromTheStartPageShowsItsPhotosWithCaptionsAfterTheMobileDataQuestion() {
        MainActivity main = startApp();
        openFirstGallery(main);
        // On mobile data, opening a gallery first shows a question dialog.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("on mobile data it asks first", ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(500);
        ViewPager pager = shown(main).getView().findViewById(R.id.gallerypager);
        // Declining leaves the pager without an adapter, so no photos are fetched.
        assertNull("no means no pictures", pager.getAdapter());

        // back right after the yes, before the photos arrive: their answer finds the gallery gone
        back(main);
        openFirstGallery(main);
        // Gallery requests are counted before the yes, so the wait below can see that the new
        // request reached the server.
        long asked = galleryRequests();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A back key down and up is sent at once, so the gallery closes before its answer is
        // handled.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The wait makes sure the request was sent; settle then lets the late answer run against
        // the closed gallery while the start page stays shown.
        assertTrue(waitFor(() -> galleryRequests() > asked, 5000));
        settle(1000);
        assertTrue(shown(main) instanceof StartPage);

        openFirstGallery(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewPager photos = shown(main).getView().findViewById(R.id.gallerypager);
        // Photos arrive asynchronously, so the adapter is polled for up to 5000 ms.
        assertTrue(waitFor(() -> photos.getAdapter() != null, 5000));
        // the newest gallery, "Nikolauslauf am Deich", has three photos
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals("Foto: Finn Ahlers / Bild 1 von 3", caption(photos));
        // Passing false for smoothScroll jumps straight to the third photo, with no scroll
        // animation to wait for.
        photos.setCurrentItem(2, false);
        settle(300);
        assertEquals("Foto: Lena Voss / Bild 3 von 3", caption(photos));
        // page is the view of the current photo's fragment; the background check below expects
        // alpha 204, which is 0.8 × 255.
        View page = currentPage(photos).getView();
        assertTrue("the photo is loaded", waitFor(() ->
                ((ImageView) page.findViewById(R.id.touchimageview)).getDrawable() != null, 5000));
        // the background takes the photo's main colour at 80 %
        assertTrue(waitFor(() -> Color.alpha(((ColorDrawable) page.getBackground()).getColor()) == 204, 5000));
    }

    // ------------------------------------------------------------------ helpers

    private static View openSearch(MainActivity main) {
        menu(main, "Suche");
        // The menu entry must lead to SuchPage, or every later lookup by search id would fail.
        assertTrue(shown(main) instanceof SuchPage);
        return shown(main).getView();
    }

    /** Types the text and taps Suchen; returns once the answer is shown. */
    private static void search(View s, String text) {
        ((EditText) s.findViewById(R.id.suchbegriff_edittext)).setText(text);
        // Because click waits for the answer, search returns only once the result is on screen.
        click(s, R.id.suchen_btn);
    }

    private static void click(View s, int button) {
        s.findViewById(button).performClick();
        // An enabled search button is taken as the sign that the answer has been handled; without
        // that within 5000 ms the assertion fails.
        assertTrue("answer shown", waitFor(() -> s.findViewById(R.id.suchen_btn).isEnabled(), 5000));
    }

    private static void pickDate(View s, int button, int year, int month, int day) {
        s.findViewById(button).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so a December given as 12 is passed as 11.
        d.updateDate(year, month - 1, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the confirm listener update the button label before the caller reads it.
        settle(100);
    }

    private static String count(View s) {
        return ((TextView) s.findViewById(R.id.anztreffer_text)).getText().toString();
    }

    private static List<PageElementModel> hits(View s) {
        ListView list = s.findViewById(R.id.ergebnis_listview);
        List<PageElementModel> l = new ArrayList<>();
        // Each adapter item is cast to PageElementModel; any other item type would throw
        // ClassCastException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            l.add((PageElementModel) list.getAdapter().getItem(i));
        }
        return l;
    }

    private static List<Integer> ids(View s) {
        List<Integer> l = new ArrayList<>();
        for (PageElementModel e : hits(s)) {
            l.add(e.pe_id);
        }
        return l;
    }

    private static View row(View s, int i) {
        ListView list = s.findViewById(R.id.ergebnis_listview);
        // Passing null as convertView inflates a new row from the adapter data, so the row can be
        // built even if it is off screen.
        return list.getAdapter().getView(i, null, list);
    }

    /** Opens hit i in the article reader, taps its bookmark button and goes back to the search. */
    private static View bookmarkHit(MainActivity main, View s, int i) {
        ListView list = s.findViewById(R.id.ergebnis_listview);
        // performItemClick runs the list's item click listener with position and id both set to i.
        list.performItemClick(row(s, i), i, i);
        settle(500);
        assertTrue(shown(main) instanceof einzelseite);
        View fav = shown(main).getView().findViewById(R.id.savefavorit);
        // The save button is enabled only for a hit that is stored on the device; bookmarking
        // depends on that.
        assertTrue("the hit is stored on the device", fav.isEnabled());
        fav.performClick();
        back(main);
        // The search fragment is shown again after back; its current view is returned for the
        // caller to keep using.
        return shown(main).getView();
    }

    private static PopupWindow loginPopup(MainActivity main) throws Exception {
        // The field is looked up by the name popupWindowAccount; renaming it in MainActivity
        // breaks this helper.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("popupWindowAccount");
        f.setAccessible(true);
        return (PopupWindow) f.get(main);
    }

    /** The app's own download of an issue package into the database and files. */
    private static void importIssue(int id) {
        // Single-element arrays let the anonymous delegate set the outcome, which the waitFor
        // lambda reads.
        boolean[] done = {false};
        Exception[] err = {null};
        // The app's own BackgroundDownloader is driven through holeAusgabenPaket; only
        // allTaskFinished and error matter to the test.
        new BackgroundDownloader(RuntimeEnvironment.getApplication(), id, 256, new AusgabeDownloadDelegate() {
            public void downloadProgressChanged(double percent) {
            }

            public void unzipStart() {
            }

            public void allTaskFinished() {
                done[0] = true;
            }

            public void error(Exception e) {
                err[0] = e;
            }

            public void startDelete() {
            }

            public void endDelete() {
            }
        }).holeAusgabenPaket();
        // Waits up to 20000 ms for either callback, then fails if an error came in or neither
        // callback fired.
        assertTrue("issue " + id + " imported", waitFor(() -> done[0] || err[0] != null, 20000) && err[0] == null);
    }

    /** The article the pager shows. */
    private static PageElementModel pagerArticle(einzelseite_viewpager f) {
        ViewPager pager = f.getView().findViewById(R.id.viewpager);
        // The current pager page keeps its article in mObject, cast here to PageElementModel.
        return (PageElementModel) currentPage(pager).mObject;
    }

    private static de.obvenix.epaper.CostomControls.M31FragmentExt currentPage(ViewPager pager) {
        // Asks the pager's adapter for the item at the current position and casts it to
        // M31FragmentExt.
        return (de.obvenix.epaper.CostomControls.M31FragmentExt)
                pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static String caption(ViewPager photos) {
        // The page fragment may not have created its view yet, so its view is polled for up to
        // 2000 ms before the caption is read.
        waitFor(() -> currentPage(photos).getView() != null, 2000);
        return ((TextView) currentPage(photos).getView().findViewById(R.id.textview_pic_caption)).getText().toString();
    }

    private static long galleryRequests() {
        // Counts every request logged by the shared server whose text contains the gallery
        // endpoint.
        return server.requests().stream().filter(r -> r.contains("/getGallerieContent.php")).count();
    }

    private static void openFirstGallery(MainActivity main) {
        // The start page loads its rows asynchronously, so both the fragment and its view are
        // waited for.
        assertTrue(waitFor(() -> shown(main) instanceof StartPage && shown(main).getView() != null, 5000));
        RecyclerView rows = shown(main).getView().findViewById(R.id.recyclerViewStart);
        assertTrue(waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null, 10000));
        // The loop has no break, so if several rows have view type 5, the last of them is used.
        int galleryRow = -1;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (rows.getAdapter().getItemViewType(i) == 5) {
                galleryRow = i;
            }
        }
        assertTrue("a gallery row", galleryRow >= 0);
        // Each gallery row holds its own nested RecyclerView; its first item is tapped.
        RecyclerView galleries = item(rows, galleryRow).findViewById(R.id.gallery_recycler);
        item(galleries, 0).performClick();
        settle(300);
        assertTrue(shown(main) instanceof gallerie_ScreenSlider);
    }

    /** The item view at an adapter position, scrolled into view. */
    private static View item(RecyclerView rv, int pos) {
        // Scrolling only asks for a layout, so the view holder is polled until it exists, then
        // checked to be non-null.
        rv.scrollToPosition(pos);
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null, 2000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("item " + pos, h);
        return h.itemView;
    }
}
