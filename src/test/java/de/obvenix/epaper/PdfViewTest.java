/*
 * Tests the PDF page view of the reader under Robolectric. Each test opens issue 2101 from its
 * card with access level 1 and waits until the first page is open. It then drives the view with
 * made-up touch events and reads the fragment's private fields by reflection: pages, siteindex,
 * pdf_view, m_doc, elements, the popups and the speech engine. tap turns a point given in mm of
 * the page data into screen pixels through the view's scale and scroll. After a gesture the
 * helpers settle or idle the main looper, and fling waits until the page it leads to is open
 * before the test goes on.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.radaee.pdf.Document;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31PDFLayoutView;

/**
 * PDF view, run from the start page: issue 2101 of the stand-in (four pages, page 3 an
 * interstitial with counter id 7001, insert 2901 whose page 2 holds a link element).
 */
public class PdfViewTest extends AppTestBase {

    /** Page and type area of the stand-in's pages, in mm (Content.OFFSET; the app adds it too). */
    private static final double OFFSET_MM = 18;
    /**
     * Points per mm: 72 points per inch over 25.4 mm per inch, about 2.8346.
     */
    private static final double PT_PER_MM = 72 / 25.4;

    @Test
    public void issueCardOpensTheDownloadedIssueOnItsFirstPage() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        View root = pdf.getView();
        // Both the load screen and the progress indicator must be gone once page 1 is open.
        assertEquals(View.GONE, root.findViewById(R.id.loadScreenLinearLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.progress_pdf).getVisibility());
        assertEquals(4, new File(main.getFilesDir(), "pdf/2101").list().length);
        assertEquals(1, page(pdf).pageno);
        assertEquals(View.VISIBLE, view(pdf).getVisibility());
        // The page view must be child 1 of pdfRelativeLayout.
        assertSame(view(pdf), ((ViewGroup) root.findViewById(R.id.pdfRelativeLayout)).getChildAt(1));
        // The scale is above zero only once the page has been laid out.
        assertTrue("the page is laid out", view(pdf).vGetScale() > 0);
        assertEquals("Neuer Anleger für den Stadthafen", elements(pdf).get(0).articletitle);
        assertEquals("the page has stories: the modern view is offered", View.VISIBLE, root.findViewById(R.id.openmodernview).getVisibility());
        assertEquals("the issue has inserts", View.VISIBLE, root.findViewById(R.id.openBeilage).getVisibility());
        // The preference defaults to true; false means the inserts hint was shown and recorded.
        assertFalse("the inserts hint is shown once", prefs().getBoolean("firstbeilage_2101", true));
    }

    @Test
    public void swipeAndPageGridChangePagesAndTheIssueReopensAtTheLastPageRead() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        // Kept so the test can check that leaving the page closes this document.
        Document first = view(pdf).PDFGetDoc();

        fling(pdf, -1);
        assertEquals(2, page(pdf).pageno);
        // A closed document reports 0 pages; each page file opens as a document of one page.
        assertEquals("the document of the page left is closed", 0, first.GetPageCount());
        assertEquals(1, view(pdf).PDFGetDoc().GetPageCount());
        assertEquals("Weihnachtsmarkt zieht Tausende an", elements(pdf).get(0).articletitle);
        fling(pdf, +1);
        assertEquals(1, page(pdf).pageno);
        fling(pdf, +1);
        // A swipe back on page 1 leaves siteindex as it is, so fling does not wait and the page
        // stays 1.
        assertEquals("no page before the first", 1, page(pdf).pageno);
        M31PDFLayoutView v = view(pdf);
        // A mostly vertical drag from low to high on the page.
        drag(v, v.getWidth() * 0.6f, v.getHeight() * 0.8f, v.getWidth() * 0.4f, v.getHeight() * 0.2f);
        assertEquals("an upward swipe turns no page", 1, page(pdf).pageno);

        Document beforeGrid = view(pdf).PDFGetDoc();
        pdf.getView().findViewById(R.id.openPages).performClick();
        settle(300);
        // The grid is read from the fragment's field, since the popup holds it.
        RecyclerView grid = field(pdf, "gridviewissuepages");
        assertTrue("the page grid pops up", grid.isAttachedToWindow());
        assertEquals(4, grid.getAdapter().getItemCount());
        // Scrolls so the holder for position 3 exists before it is looked up.
        grid.scrollToPosition(3);
        settle(300);
        // Grid position 3 reads "Seite 3" with Sport, yet opens page number 4, because the
        // interstitial page is not counted in the printed numbers.
        assertTrue(texts(grid.findViewHolderForAdapterPosition(3).itemView).contains("Seite 3\nSport"));
        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.issue_preview_image).performClick();
        waitOpen(pdf, 4);
        assertFalse(grid.isAttachedToWindow());
        assertEquals("the document of the page left is closed", 0, beforeGrid.GetPageCount());
        assertEquals("the stories of page 4, behind the interstitial page",
                "Handballer feiern Heimsieg in letzter Sekunde", elements(pdf).get(0).articletitle);
        // "lastsite_2101" keeps the page number, 4.
        assertEquals(4, prefs().getInt("lastsite_2101", 0));

        // Back to the start page, then the card again; the issue must reopen at page 4.
        main.getSupportFragmentManager().popBackStackImmediate();
        settle(500);
        openCard(main, 2101);
        einzelseite_pdf_ansicht again = (einzelseite_pdf_ansicht) shown(main);
        waitOpen(again, 4);
        assertEquals(4, page(again).pageno);
    }

    @Test
    public void tapsMapPageCoordinatesToTheStoriesOfThePage() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        PageElementModel hafen = elements(pdf).get(0);
        PageElementModel kita = elements(pdf).get(1);

        // 50 mm across and 8 mm down is the masthead, where no story lies, so no dialog opens.
        tap(pdf, 50, 8);   // masthead: no story
        assertNull(ShadowDialog.getLatestDialog());

        // the lower right corner of the first story, just inside its box
        tap(pdf, hafen.mmXBeg + hafen.mmWidth - 1, hafen.mmYBeg + hafen.mmHeight - 1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(article(d).contains("<h1>" + hafen.articletitle + "</h1>"));
        // The first popup's speech engine, kept to check it is shut down once the second popup
        // opens.
        TextToSpeech firstTts = field(pdf, "textToSpeech");
        d.dismiss();

        tap(pdf, kita.mmXBeg + 1, kita.mmYBeg + 1);
        Dialog d2 = ShadowDialog.getLatestDialog();
        assertTrue(d2 != d && d2.isShowing());
        assertTrue(article(d2).contains("<h1>" + kita.articletitle + "</h1>"));
        assertTrue("the first popup's speech engine is shut down", shadowOf(firstTts).isShutdown());
        assertFalse(shadowOf((TextToSpeech) field(pdf, "textToSpeech")).isShutdown());
    }

    @Test
    public void articlePopupShowsTextImageStripsAndWorksFontSizeBookmarkAndReadAloud() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        PageElementModel hafen = elements(pdf).get(0);
        tap(pdf, hafen.mmXBeg + 10, hafen.mmYBeg + 10);
        View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        WebView web = v.findViewById(R.id.contentartikel);
        String html = article(ShadowDialog.getLatestDialog());
        assertTrue(html.contains("<h1>Neuer Anleger für den Stadthafen</h1>"));
        assertTrue(html.contains("Rat gibt grünes Licht für den Umbau"));
        // The article HTML carries 17px as its font size.
        assertTrue(html.contains("font-size:17px;"));
        assertTrue(html.contains("Der Rat der Stadt hat am Donnerstagabend"));
        assertTrue("the story's picture", html.contains("<img") && html.contains("So soll der Anleger im Stadthafen aussehen."));

        v.findViewById(R.id.textSizeIncrease).performClick();
        assertEquals(19, (int) AppController.getInstance().userfontsize);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("fontSize='19px'"));
        // Ten more clicks reach the top; one more must not raise it, and the top is at least 31.
        for (int i = 0; i < 10; i++) v.findViewById(R.id.textSizeIncrease).performClick();
        int top = AppController.getInstance().userfontsize;
        v.findViewById(R.id.textSizeIncrease).performClick();
        assertEquals("the size stops growing at the top", top, (int) AppController.getInstance().userfontsize);
        assertTrue(top >= 31);
        // Ten clicks down from the top end at the lower limit 15, which is also sent to the
        // WebView.
        for (int i = 0; i < 10; i++) v.findViewById(R.id.textSizeDecrease).performClick();
        assertEquals(15, (int) AppController.getInstance().userfontsize);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("fontSize='15px'"));

        assertEquals("1", ((TextView) v.findViewById(R.id.bilderanzahl)).getText().toString());
        assertEquals("1", ((TextView) v.findViewById(R.id.subanzahl)).getText().toString());
        // The gallery button shows the strip; its first picture opens the overlay with the
        // caption, and close_btn hides it again.
        v.findViewById(R.id.bildergalerie_btn).performClick();
        LinearLayout strip = v.findViewById(R.id.bildergaleriecontainer);
        assertEquals(View.VISIBLE, strip.getVisibility());
        strip.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.allcontentover).getVisibility());
        assertEquals("So soll der Anleger im Stadthafen aussehen.", ((TextView) v.findViewById(R.id.pic_opttext)).getText().toString());
        v.findViewById(R.id.close_btn).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.allcontentover).getVisibility());
        v.findViewById(R.id.subartikel_btn).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.subartikelcontainer).getVisibility());
        assertEquals(1, ((LinearLayout) v.findViewById(R.id.subartikelcontainer)).getChildCount());

        v.findViewById(R.id.savefavorit).performClick();
        assertTrue(DBConnect.getInstance().checkElementIDSavedTOLesezeichen(hafen.pe_id));
        v.findViewById(R.id.savefavorit).performClick();
        assertFalse(DBConnect.getInstance().checkElementIDSavedTOLesezeichen(hafen.pe_id));

        // The speaker reads the whole raw text of the story, as the shadow's last spoken text
        // shows.
        v.findViewById(R.id.speaker).performClick();
        android.speech.tts.TextToSpeech tts = field(pdf, "textToSpeech");
        assertTrue(hafen.rawtext.contains("Der Rat der Stadt hat am Donnerstagabend"));
        assertEquals(hafen.rawtext, shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void interstitialPageIsCountedOnceShownAndItsTapOpensItsLink() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        // The count of the server's interstitial counter before the page is reached.
        int before = server.interstitialCount("7001");
        fling(pdf, -1);
        fling(pdf, -1);
        assertEquals(3, page(pdf).pageno);
        // The third entry of pages is page 3, of pageType 1.
        assertEquals(1, page(pdf).pageType);
        // Showing the page must raise the counter by exactly one.
        assertTrue("the stand-in counted the page", waitFor(() -> server.interstitialCount("7001") == before + 1, 5000));

        // A tap on the interstitial page starts an ACTION_VIEW intent whose data is the page's
        // pageInfo.
        tap(pdf, 100, 200);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertNotNull(link);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(page(pdf).pageInfo, link.getDataString());
        assertTrue(link.getDataString().endsWith("/prospekt/gartenmarkt"));
    }

    @Test
    public void doubleTapTogglesTheToolbar() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        View toolbox = pdf.getView().findViewById(R.id.toolbox);
        // The first double tap hides the toolbox and must open no story dialog; the second shows
        // it again.
        doubleTap(pdf);
        assertEquals(View.GONE, toolbox.getVisibility());
        assertNull("a double tap opens no story", ShadowDialog.getLatestDialog());
        doubleTap(pdf);
        assertEquals(View.VISIBLE, toolbox.getVisibility());
    }

    @Test
    public void insertsPopupOpensTheInsertWhoseLinkElementOpensTheWebView() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        pdf.getView().findViewById(R.id.openBeilage).performClick();
        // The inserts popup is read from the fragment's field.
        PopupWindow popup = field(pdf, "popupWindowBeilagen");
        RecyclerView inserts = popup.getContentView().findViewById(R.id.recyclerViewIssues);
        assertTrue(waitFor(() -> inserts.getAdapter() != null && inserts.getChildCount() == 1, 5000));
        assertEquals(2901, cards(inserts).get(0).id);
        inserts.getChildAt(0).performClick();
        settle(300);
        assertFalse(popup.isShowing());

        einzelseite_pdf_ansicht insert = (einzelseite_pdf_ansicht) shown(main);
        // The insert opens in a new PDF fragment, not in the one of the issue.
        assertTrue(insert != pdf);
        waitOpen(insert, 1);
        assertEquals("an insert has no modern view", View.GONE, insert.getView().findViewById(R.id.openmodernview).getVisibility());
        fling(insert, -1);
        assertEquals(2, page(insert).pageno);
        PageElementModel link = elements(insert).get(0);
        // Page 2 of the insert holds a link element with a non-empty href; a tap 5 mm inside it
        // must show the webview fragment.
        assertTrue(link.href.length() > 0);
        tap(insert, link.mmXBeg + 5, link.mmYBeg + 5);
        settle(300);
        assertTrue(shown(main) instanceof webview);
    }

    @Test
    public void myIssueFilterKeepsOnlyPagesOfActiveSections() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        pdf.getView().findViewById(R.id.myIssue_button).performClick();
        settle(300);
        PopupWindow popup = field(pdf, "popupWindowMyIssue");
        assertTrue(popup.isShowing());
        ((Switch) popup.getContentView().findViewById(R.id.my_issue_switch)).performClick();
        assertTrue(prefs().getBoolean("myissue", false));
        ListView sections = popup.getContentView().findViewById(R.id.myissueslistview);
        settle(200);
        // Proves that a Lokales row was among the attached rows and was switched off.
        boolean switched = false;
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            if (texts(row).contains("Lokales")) {
                ((Switch) row.findViewById(R.id.switch_rubrik)).performClick();
                switched = true;
            }
        }
        assertTrue(switched);
        popup.dismiss();
        // Waits until the fragment's pages list holds fewer than 4 pages after the filter.
        assertTrue(waitFor(() -> {
            LinkedList<IssuePagesModel> pages = field(pdf, "pages");
            return pages != null && pages.size() < 4;
        }, 5000));
        LinkedList<IssuePagesModel> pages = field(pdf, "pages");
        for (IssuePagesModel p : pages) {
            assertFalse(p.pageSection.equals("Lokales"));
        }
        waitOpen(pdf, 1);
        fling(pdf, -1);
        // A swipe from page 1 goes to the second entry of the filtered list, whose number must be
        // above 2.
        assertEquals(pages.get(1).pageno, page(pdf).pageno);
        assertTrue("page 2 (Lokales) is left out", page(pdf).pageno > 2);
    }

    @Test
    public void reloadDownloadsThePackageAgainAndTheModernViewOpens() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        // Package requests so far; the refresh must add one, and m_doc must then be a different
        // document that is not null.
        int packages = packageRequests();
        pdf.getView().findViewById(R.id.refreshPackage).performClick();
        assertTrue(waitFor(() -> packageRequests() == packages + 1, 10000));
        Object docBefore = field(pdf, "m_doc");
        assertTrue(waitFor(() -> field(pdf, "m_doc") != docBefore && field(pdf, "m_doc") != null, 15000));
        loaded(main);

        // The modern view button opens AusgabenViewpager.
        pdf.getView().findViewById(R.id.openmodernview).performClick();
        settle(500);
        assertTrue(shown(main) instanceof AusgabenViewpager);
    }

    @Test
    public void damagedPageFileClosesTheDocumentAndKeepsTheShownPage() throws Exception {
        MainActivity main = openIssue(2101);
        einzelseite_pdf_ansicht pdf = (einzelseite_pdf_ansicht) shown(main);
        Object shownDoc = view(pdf).PDFGetDoc();
        // Overwrites page 2's file with bytes that are not a PDF.
        try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), "pdf/2101/2101_2.pdf"))) {
            out.write("kein PDF".getBytes("UTF-8"));
        }
        // swipe, not fling, because page 2 never opens and waitOpen would time out.
        swipe(pdf, -1);
        settle(500);
        assertEquals(2, page(pdf).pageno);
        assertNull("the damaged document is closed", field(pdf, "m_doc"));
        // siteindex moves to page 2 and m_doc is null, but the view keeps the document of page 1
        // and the fragment stays shown.
        assertSame("the page shown before stays", shownDoc, view(pdf).PDFGetDoc());
        assertTrue(shown(main) == pdf);
    }

    // ------------------------------------------------------------------ helpers

    /** Start page card of the issue tapped by a reader with a subscription's access level (set by code). */
    private static MainActivity openIssue(int issueId) throws Exception {
        // The user data is set before startApp.
        UserModel um = new UserModel();
        um.accesslevel = 1;
        AppController.getInstance().setUserdata(um, false);
        MainActivity main = startApp();
        openCard(main, issueId);
        assertTrue(shown(main) instanceof einzelseite_pdf_ansicht);
        waitOpen((einzelseite_pdf_ansicht) shown(main), 1);
        return main;
    }

    /** Waits until the page with this number is open, laid out and its stories are loaded. */
    private static void waitOpen(einzelseite_pdf_ansicht pdf, int pageno) {
        // Open means: pages and view exist, the view is laid out and visible, elements are loaded,
        // the wanted page is current and the view shows the fragment's m_doc; at most 30000 ms.
        boolean open = waitFor(() -> {
            LinkedList<IssuePagesModel> pages = field(pdf, "pages");
            M31PDFLayoutView v = field(pdf, "pdf_view");
            return pages != null && v != null && v.vGetScale() > 0 && v.getVisibility() == View.VISIBLE
                    && field(pdf, "elements") != null && page(pdf).pageno == pageno
                    && v.PDFGetDoc() == field(pdf, "m_doc");
        }, 30000);
        // On timeout the message lists each part of that state, the pdf folder and the screen
        // texts with newlines turned into '|'.
        if (!open) {
            M31PDFLayoutView v = field(pdf, "pdf_view");
            LinkedList<IssuePagesModel> pages = field(pdf, "pages");
            throw new AssertionError("page " + pageno + " not open: pages=" + (pages == null ? null : pages.size())
                    + " view=" + (v == null ? null : v.vGetScale() + "/" + v.getVisibility() + "/" + v.PDFGetDoc())
                    + " doc=" + field(pdf, "m_doc") + " elements=" + field(pdf, "elements")
                    + " page=" + (pages == null ? null : page(pdf).pageno)
                    + " files=" + java.util.Arrays.toString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf").list())
                    + " screen: " + texts(pdf.getView()).replace('\n', '|'));
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    private static int packageRequests() {
        int n = 0;
        for (String r : server.requests()) {
            if (r.contains("getPackage.php")) n++;
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass is not found; failures come as IllegalStateException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // An unchecked cast; a wrong T fails at the caller with a ClassCastException.
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static M31PDFLayoutView view(einzelseite_pdf_ansicht pdf) {
        return field(pdf, "pdf_view");
    }

    private static List<PageElementModel> elements(einzelseite_pdf_ansicht pdf) {
        return field(pdf, "elements");
    }

    /** The page the view is on. */
    private static IssuePagesModel page(einzelseite_pdf_ansicht pdf) {
        LinkedList<IssuePagesModel> pages = field(pdf, "pages");
        // siteindex is an index into pages, not a page number.
        int index = field(pdf, "siteindex");
        return pages.get(index);
    }

    /** The HTML the article popup shows. */
    private static String article(Dialog d) {
        WebView web = d.getWindow().getDecorView().findViewById(R.id.contentartikel);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** A finger tap at a point of the page given in mm from the type area's corner, as the stand-in lays out stories. */
    private static void tap(einzelseite_pdf_ansicht pdf, double mmX, double mmY) {
        M31PDFLayoutView v = view(pdf);
        // Example: mmX 50 plus the 18 mm offset is 68 mm, times 2.8346 gives about 192.8 pt; at
        // scale 2 that is about 385.5 px, minus the view's scroll x.
        float x = (float) ((mmX + OFFSET_MM) * PT_PER_MM * v.vGetScale() - v.vGetX());
        float y = (float) ((mmY + OFFSET_MM) * PT_PER_MM * v.vGetScale() - v.vGetY());
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        // The finger lifts 60 ms after it went down at the same point.
        touch(v, t, t + 60, MotionEvent.ACTION_UP, x, y);
        // the tap is confirmed once the double-tap time has passed on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        settle(500);
    }

    private static void doubleTap(einzelseite_pdf_ansicht pdf) {
        M31PDFLayoutView v = view(pdf);
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t, t + 50, MotionEvent.ACTION_UP, x, y);
        // The second tap starts 150 ms after the first, close enough to count as a double tap.
        touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
        settle(500);
    }

    /** A horizontal swipe across the page, then waits for the page it leads to; direction -1 = right to left (next page). */
    private static void fling(einzelseite_pdf_ansicht pdf, int direction) {
        // Waits only when siteindex changed; at the first or last page a swipe changes nothing and
        // there is no new page to wait for.
        int before = field(pdf, "siteindex");
        swipe(pdf, direction);
        int after = field(pdf, "siteindex");
        if (after != before) {
            waitOpen(pdf, page(pdf).pageno);
        }
    }

    private static void swipe(einzelseite_pdf_ansicht pdf, int direction) {
        M31PDFLayoutView v = view(pdf);
        float w = v.getWidth();
        float y = v.getHeight() / 2f;
        // For the next page the finger goes from 85% to 15% of the width, for the previous page
        // the other way, at half the height.
        drag(v, direction < 0 ? w * 0.85f : w * 0.15f, y, direction < 0 ? w * 0.15f : w * 0.85f, y);
    }

    /** A quick finger move from one point to another. */
    private static void drag(View v, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Four moves at 16 ms steps, at 1/5 to 4/5 of the way, then the lift on the target at 80
        // ms, quick enough to count as a fling.
        for (int i = 1; i <= 4; i++) {
            touch(v, t, t + i * 16, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
        }
        touch(v, t, t + 80, MotionEvent.ACTION_UP, toX, toY);
        settle(200);
    }

    private static void touch(View v, long down, long time, int action, float x, float y) {
        // Meta state 0; each event is recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
