/*
 * Displays a downloaded e-paper issue one PDF page at a time in a Radaee layout view, and turns
 * taps on the page into article popups built from database page elements. When online without a
 * local copy it downloads the package first. With a local copy it uses the issue already held or
 * reads it from the database, and both routes reach setUpFirstPDF, which picks the browsable page
 * list and the last-read page; offline without a copy it only shows a notice. loadPDF opens one
 * page file, lets OpenTask swap in a new view, loads that page's elements in the background and
 * stores the page as last read. Edge swipes and the page strip change siteindex before calling
 * loadPDF again, and onDestroy and onDetach close the view before the document.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.RadaeePluginCallback;
import com.radaee.view.ILayoutView;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapterConfig;
import de.obvenix.epaper.ArrayAdapter.IssuePagesGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.RubrikenListArrayAdapter;
import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Interfaces.IRubrikenDelegate;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.Ads.htmlAdData;
import de.obvenix.epaper.Models.Ads.htmlOpts;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31PDFLayoutView;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.OnSwipeTouchListener;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is both the Radaee layout listener for its own PDF view and the IssueDelegate of
 * the supplement list. Its state centres on pages, siteindex, m_doc and elements, which are meant
 * to describe the same page at any moment.
 */
public class einzelseite_pdf_ansicht extends M31FragmentExt implements ILayoutView.PDFLayoutListener, IssueDelegate{

    /**
     * Written in this class only by OpenTask after a document opens, where it is set to
     * NOT_MODIFIED; being static, it is shared by every instance of this fragment.
     */
    private static int mFileState;
    /**
     * Values for mFileState.
     */
    public static final int NOT_MODIFIED = 0;
    public static final int MODIFIED_NOT_SAVED = 1;
    public static final int MODIFIED_AND_SAVED = 2;

    /**
     * Current PDF view; OpenTask replaces it with a new instance for every opened page, and it
     * always sits at child index 1 of m_layout.
     */
    private M31PDFLayoutView pdf_view;
    private RelativeLayout m_layout;
    private MyPDFFontDel m_font_del = new MyPDFFontDel();

    /**
     * Filled by OnPDFPageDisplayed with the page's model size, the view's document size and their
     * ratios; drawRect reads the ratios from it.
     */
    private HashMap<String, Float> canvasHashMap;

    /**
     * Document of the page being opened or shown; loadPDF replaces it per page and the lifecycle
     * methods close it after the view.
     */
    private Document m_doc;

    private RubrikenListArrayAdapter rubrikenAdapter;
    /**
     * Pages the user can browse: either all of issue.pages, or only those whose section is active
     * when the "myissue" preference is on. siteindex indexes this list, not issue.pages.
     */
    private LinkedList<IssuePagesModel> pages;
    private ImageView myIssue_button;
    private PopupWindow popupWindowMyIssue;
    private Paint paint = new Paint();
    private Bitmap edgeRect = null;

    private IssuesModel issue;
    private int issueid;
    /**
     * Page number to start at; setUpFirstPDF overwrites it with the saved "lastsite_<issueid>"
     * value.
     */
    private int pagenoParam;

    /**
     * Shared by the gallery and sub-article buttons of the article popup; true while the bottom
     * bar is slid up.
     */
    private boolean bildergalerieoffen = false;

    private SharedPreferences mPref;
    private Picasso mPicasso;

    /**
     * Index into pages of the page currently loaded; loadPDF and the tap and draw callbacks all
     * read pages at this index.
     */
    private int siteindex = 0;

    // pdf einzelartikel
    private boolean mInView = true;
    private LinearLayout subartikelcontainer;
    private LinearLayout bildergaleriecontainer;
    private LayoutInflater mInflater;
    /**
     * Argument values read in onCreate: mParam1 is the issue id, also stored as issueid and passed
     * to the downloader, and mParam2 is the requested page number.
     */
    private int mParam1;
    private int mParam2;
    private RecyclerView gridviewissuepages;
    private ProgressBar loadingimage;
    private RecyclerView recyclerViewIssues;
    private TextView noContent_textview;

    private PopupWindow popupWindowBeilagen;
    private ProgressBar progress_pdf;
    private RelativeLayout toolbox;
    private boolean loadFromDB =false;
    private SwipeRefreshLayout swipeContainer;
    private IssueGridArrayAdapter prospekteAdapter;
    /**
     * Elements of the current page delivered by LoadElementsTask; null until that task returns,
     * and null as well when the issue has no elements at all, which the tap handler checks for.
     */
    private LinkedList<PageElementModel> elements;
    private ImageView refreshPackage;
    private ImageView openmodernview;
    private ImageView openPagesimg;
    private ProgressBar progressbar_horizontal;
    private ProgressBar progressbar_circle;
    private TextView status_textview;
    private DBConnect mDB;
    private ImageView openBeilage;
    /**
     * Pending OpenTask, cancelled in onDestroy and onDetach.
     */
    private OpenTask task;
    private BackgroundDownloader downloader;
    private RelativeLayout loadScreenRelativeLayout;
    /**
     * Recreated for each article popup; the previous instance is shut down first.
     */
    private TextToSpeech textToSpeech;
    /**
     * Counter that gives each opened Document its own cache file name.
     */
    private int m_tmp_index;
    private OnFragmentInteractionListener mListener;
    /**
     * Swipe-and-touch listener built in setUpFirstPDF; it has to be attached again to every new
     * pdf_view because OpenTask creates a new view per page.
     */
    private OnSwipeTouchListener swipeTouchListener;


    public einzelseite_pdf_ansicht() {
        //Leerer Constructor
    }

    /**
     * Reads the arguments, sets the Radaee globals and takes the issue from mObject; the PDF view
     * itself is only created later in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // Initializes the Radaee library with this activity before the settings below are adjusted
        // and before loadPDF opens any Document.
        Global.Init(getActivity());

        Global.g_view_zoom_level = 5.0f;
        Global.fling_speed = 0.5f;
        Global.g_dark_mode = false;
        Global.debug_mode = false;

        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        
        // mObject comes from the base fragment; when it is null onCreateView starts no loading at
        // all.
        this.issue = (IssuesModel) mObject;
        this.issueid =mParam1;
        this.pagenoParam =mParam2;

        edgeRect = BitmapFactory.decodeResource(getResources(), R.drawable.edge);

        try {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                // Own Picasso instance with an LruCache memory cache, shut down in onDestroy; if
                // building it throws, mPicasso stays null.
                mPicasso = new Picasso.Builder(getContext().getApplicationContext()).memoryCache(new LruCache(500)).build();
            }
        }catch (Exception e){
            // Picasso bleibt ohne eigenen Cache
        }

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // The "appconfig" preferences hold the keys this fragment reads and writes: "myissue",
            // "lastsite_<issueid>", "firstbeilage_<issueid>", "standardview" and
            // "komplettpaketladen".
            mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        }

    }

    /**
     * Hit test for a tap in unscaled page coordinates. Top-level elements are checked in list
     * order and the scan stops at the first one whose box contains the point; the media and
     * sub-article children of an element are only checked when that element missed, and a child
     * hit does not stop the scan.
     */
    private void findElementByCoord(float x, float y) {



        for (PageElementModel e : elements) {
            //Finde Artikel
            if(buildPopUpAtPosition(e,x,y))
                break;
            //Finde Media
            for (PageElementModel child : e.childElementsMedia) {
                buildPopUpAtPosition(child,x,y);
            }
            //Finde SubArticle
            for (PageElementModel child : e.childElementsArtikel) {
                buildPopUpAtPosition(child, x, y);
            }
        }
    }

    /**
     * Maps an element's millimetre box on the issue page into unscaled document coordinates and,
     * when the point lies inside, opens either the linked page or the article popup. Returns true
     * only for a hit.
     */
    private boolean buildPopUpAtPosition(PageElementModel e, float x, float y) {
        float issueHeight = pages.get(siteindex).height;
        float issueWidth =  pages.get(siteindex).width;
        // Document size divided by the current scale gives the page size at scale 1, the same
        // space the tap coordinates arrive in.
        float newHeight = pdf_view.vGetDocH() / pdf_view.vGetScale();
        float newWidth = pdf_view.vGetDocW() / pdf_view.vGetScale();

        // Both start offsets are shifted by 18 before scaling. Example: issue width 300, newWidth
        // 1200 and mmXBeg 82 give (82 + 18) / 300 * 1200 = 400.
        Double xBegKoord = ((e.mmXBeg + 18) / issueWidth) * newWidth;
        Double yBegKoord = ((e.mmYBeg + 18) / issueHeight) * newHeight;
        Double heightKoord = (e.mmHeight / issueHeight) * newHeight;
        Double widthKoord = (e.mmWidth / issueWidth) * newWidth;


        // Both comparisons are inclusive, so a tap exactly on a border counts as a hit.
        if (x >= xBegKoord && y >= yBegKoord) {
            if (x <= xBegKoord + widthKoord && y <= yBegKoord + heightKoord) {
                //Öffnen webview
                if(e.href.length() > 0) {
                    if (mListener != null) {
                        mListener.runFragment(webview.class, -1, 1, e.href);
                    }
                }else{
                    buildPopupForElement(e);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Builds and shows a full-screen dialog from fragment_einzelseite and stores its gallery and
     * sub-article rows in fields; returns null when the fragment has no activity. loadChildItems
     * adds thumbnails to those fields, so this has to run first.
     */
    private AlertDialog createArticlePopup() {
        if(getActivity() == null)
            return null;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View layoutView = mInflater.inflate(R.layout.fragment_einzelseite, null);
        layoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        dialogBuilder.setView(layoutView);
        AlertDialog alertDialog = dialogBuilder.create();
        // Shown first; its window is then copied and set to match the screen in both directions.
        alertDialog.show();


        WebView mWebView = (WebView) layoutView.findViewById(R.id.contentartikel);
        bildergaleriecontainer = (LinearLayout) layoutView.findViewById(R.id.bildergaleriecontainer);
        subartikelcontainer = (LinearLayout) layoutView.findViewById(R.id.subartikelcontainer);

        ImageButton textSizeDecrease = (ImageButton) layoutView.findViewById(R.id.textSizeDecrease);
        ImageButton textSizeIncrease = (ImageButton) layoutView.findViewById(R.id.textSizeIncrease);

        // The text size buttons act on this dialog's web view through the 'content' element id
        // that buildPopupForElement writes into the HTML.
        textSizeDecrease.setOnClickListener((View v) -> {
            textSizeDecrease(mWebView);
        });

        textSizeIncrease.setOnClickListener((View v) -> {
            textSizeIncrease(mWebView);
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        if(window != null) {
            lp.copyFrom(window.getAttributes());
            //This makes the dialog take up the full width
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        return alertDialog;
    }

    /**
     * Fills the popup for one element: gallery and sub-article counts, bookmark state, speech
     * output, and an HTML page with title, subtitle, the largest image, the text and optional ad
     * blocks. When issue is null or the fragment is detached the dialog still opens but no content
     * is loaded into it.
     */
    private void buildPopupForElement(PageElementModel e) {
        AlertDialog dialog = createArticlePopup();
        if(dialog == null || dialog.getWindow() == null)
            return;

        dialog.setTitle(e.articletitle);

        View v  = dialog.getWindow().getDecorView();
        TextView subanzahl_textview = (TextView) v.findViewById(R.id.subanzahl);
        TextView bilderanzahl_textview = (TextView) v.findViewById(R.id.bilderanzahl);
        LinearLayout bottombar = (LinearLayout) v.findViewById(R.id.bottombar);
        ImageButton bildergalerie_btn = (ImageButton) v.findViewById(R.id.bildergalerie_btn);
        ImageButton subartikel_btn = (ImageButton) v.findViewById(R.id.subartikel_btn);
        WebView mWebView = (WebView) v.findViewById(R.id.contentartikel);
        ImageButton btn_speaker = (ImageButton) v.findViewById(R.id.speaker);

        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // Anzahl Bilder & Artikel
        if (e.childElementsMedia.size() <= 0) {
            bildergalerie_btn.setEnabled(false);
            bildergalerie_btn.setAlpha(0.2f);

        } else {
            bilderanzahl_textview.setText(String.valueOf(e.childElementsMedia.size()));
        }

        if (e.childElementsArtikel.size() <= 0) {
            subartikel_btn.setEnabled(false);
            subartikel_btn.setAlpha(0.2f);
        } else {
            subanzahl_textview.setText(String.valueOf(e.childElementsArtikel.size()));
        }


        // Gallery button: shows the gallery row, hides the sub-article row, and toggles the bottom
        // bar between slid up by 150dp and its rest position.
        bildergalerie_btn.setOnClickListener((View z) -> {
            if(getContext() == null || getContext().getApplicationContext() == null){
                return;
            }
            bildergaleriecontainer.setVisibility(View.VISIBLE);
            subartikelcontainer.setVisibility(View.GONE);

            if (!bildergalerieoffen) {
                bildergalerie_btn.setImageResource(R.drawable.image_black_voll);
                subartikel_btn.setImageResource(R.drawable.subartikel_black);

                bildergalerieoffen = true;



                bottombar.animate().translationY(M31Utils.convertDpToPixels(-150, getContext().getApplicationContext())).start();
            } else {
                bildergalerieoffen = false;
                bildergalerie_btn.setImageResource(R.drawable.image_black);
                bottombar.animate().translationY(M31Utils.convertDpToPixels(0, getContext().getApplicationContext())).start();
            }

        });

        // Shares bildergalerieoffen with the gallery button, so pressing it while the bar is up
        // slides the bar down even though it also switches the visible row.
        subartikel_btn.setOnClickListener((View z) -> {
            if(getContext() == null || getContext().getApplicationContext() == null){
                return;
            }
            subartikelcontainer.setVisibility(View.VISIBLE);
            bildergaleriecontainer.setVisibility(View.GONE);
            if (!bildergalerieoffen) {
                subartikel_btn.setImageResource(R.drawable.subartikel_black_invert);
                bildergalerie_btn.setImageResource(R.drawable.image_black);
                bildergalerieoffen = true;
                bottombar.animate().translationY(M31Utils.convertDpToPixels(-150, getContext().getApplicationContext())).start();
            } else {
                bildergalerieoffen = false;
                subartikel_btn.setImageResource(R.drawable.subartikel_black);
                bottombar.animate().translationY(M31Utils.convertDpToPixels(0, getContext().getApplicationContext())).start();
            }
        });

        // favorite button
        ImageButton saveFavorit = (ImageButton) v.findViewById(R.id.savefavorit);


        // The bookmark icon starts filled when this element id is already saved.
        if (mDB.checkElementIDSavedTOLesezeichen(e.pe_id)) {
            saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
        }else{
            saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz);
        }

        // The icon follows the result of saveLesezeichen: filled when it returns true, outline
        // when it returns false.
        saveFavorit.setOnClickListener((View z) -> {
            SectionModel section = new SectionModel();
            section.sectionname = e.section;
            section.elements = new LinkedList<PageElementModel>();
            section.elements.add(e);

            if (mDB.saveLesezeichen(e.pe_id, e.issueid)) {
                saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
            } else {
                saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz);
            }
        });

        // Toggles speech: a click while speaking stops it, otherwise the element's raw text
        // replaces anything queued (QUEUE_FLUSH). textToSpeech refers to the instance created
        // further down in this method.
        btn_speaker.setOnClickListener((View z) -> {
            if(textToSpeech.isSpeaking()){
                textToSpeech.stop();
            }else {
                Log.i("TTS", "button clicked: speach");
                int speechStatus = textToSpeech.speak(e.rawtext, TextToSpeech.QUEUE_FLUSH, null, null);
                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error in converting Text to Speech!");
                }
            }
        });

        // Ads are optional: addata may be null, and when it carries option sets one of them is
        // picked at random for each popup.
        htmlAdData addata = null;
        htmlOpts htmlOption = null;

        if(AdSingleton.getInstance().gethtmlAdData() != null){
            addata = AdSingleton.getInstance().gethtmlAdData();
            if(AdSingleton.getInstance().gethtmlAdData().getHtmlOpts() != null){
                // nextInt(size) returns an index in [0, size); with three option sets the choice
                // is 0, 1 or 2.
                htmlOption = AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().get(new Random().nextInt(AdSingleton.getInstance().gethtmlAdData().getHtmlOpts().size()));
            }

        }

        if (issue != null && getContext() != null && getContext().getApplicationContext() != null) {

            // Fills this dialog's gallery row (state 0, media) and sub-article row (state 1) with
            // thumbnails.
            loadChildItems(e, v, 0);
            loadChildItems(e, v, 1);


            // The page is assembled as one HTML string: a head with the optional ad header, a body
            // capped at 900px, and the ad slots "adTop", "adUnderImage" and "adBottom" placed
            // around title, image and text.
            String data ="";

            if(addata != null && addata.getAdHeader() != null){
                data = "<head>";
                data = data + AdSingleton.getInstance().gethtmlAdData().getAdHeader();
            }else{
                data = "<head>";
            }
            data = data +"</head>";

             data =data + "<body style='max-width:900px; margin:0 auto;padding-left:20px;padding-right: 20px;padding-top:20px;'>";

            String textSize = "";
            String titleTextSize = "";

             // Tablets get 1.3em titles and 1.2em subtitles; phones use 0.8em for both.
             if (M31Utils.isTablet(getContext().getApplicationContext())) {
                 textSize = "1.2em";
                 titleTextSize = "1.3em";

            }else{
                 titleTextSize = "0.8em";
                 textSize = "0.8em";
            }

            data =data+addWerbung(htmlOption,"adTop");
            data = data + "<div style=\"color: #000; font-family:Georgia; font-size:"+titleTextSize+"; text-align:center; min-width:80%; margin: 0 auto;\"><h1>" + e.articletitle + "</h1></div>";
            data = data + "<div style=\" color: #000; font-family:Verdana; text-align:center; font-size:"+textSize+";  min-width:80%; margin: 0 auto;\"><h3>" + e.articlesubtitle + "</h3></div>";


            data = data + "<div style=\" min-width:80%; margin: 0 auto; \">";

            // Picks the media child with the largest image: a child replaces the current choice
            // when either its width or its height is larger. Example: current 800x600 and child
            // 700x900 switch to the child because 900 > 600. This only runs when the element
            // itself has an elementimage.
            PageElementModel maximght = null;
            //Prüfe ob es bilder gibt
            if(e.elementimage != null && e.childElementsMedia != null && e.childElementsMedia.size() > 0){

                for(PageElementModel m : e.childElementsMedia){
                    if(maximght == null) {
                        maximght = m;
                    }
                    else{
                        if (m.elementimagesizeWidth > maximght.elementimagesizeWidth || m.elementimagesizeHeight > maximght.elementimagesizeHeight) {
                            maximght = m;
                        }
                    }

                }

                if (maximght != null) {
                    try {
                        // Uses the cached image file when it exists and the remote URL otherwise;
                        // tablets float the image left at its own width capped at 70%, phones give
                        // it the full width.
                        File f = M31Utils.getCachePictureFile(Uri.parse(maximght.elementimage), getContext().getApplicationContext(), e.issueid);

                        if (!f.exists()) {
                            if (M31Utils.isTablet(getContext().getApplicationContext())) {
                                data = data + "<div style=\"width:" + maximght.elementimagesizeWidth + "px; max-width:70%; float:left;margin: 0px 10px 10px 0px;\"><img style='width:100%;' src=\"" + maximght.elementimage + "\"> <div style=\"font-weight:bold; \">" + maximght.opttext + "</div>";
                            } else {
                                data = data + "<div style=\"max-width: 100%; min-width:40%;margin: 0px 10px 10px 0px;\"><img style='width:100%;' src=\"" + maximght.elementimage + "\"> <div style=\"font-weight:bold; \">" + maximght.opttext + "</div>";
                            }
                        } else {
                            if (M31Utils.isTablet(getContext().getApplicationContext())) {
                                data = data + "<div style=\"width:" + maximght.elementimagesizeWidth + "px; max-width:70%; float:left;margin: 0px 10px 10px 0px;\"><img style='width:100%;' src=\"" + f.getAbsolutePath() + "\"> <div style=\"font-weight:bold; \">" + maximght.opttext + "</div>";
                            } else {
                                data = data + "<div style=\"max-width: 100%; min-width:40%;margin: 0px 10px 10px 0px;\"><img style='width:100%;' src=\"" + f.getAbsolutePath() + "\"> <div style=\"font-weight:bold; \">" + maximght.opttext + "</div>";
                            }
                        }
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            data = data + "</div>";//Bild Div
            data =data + addWerbung(htmlOption, "adUnderImage");
            // The body text uses the shared user font size from AppController and the id
            // 'content', which the text size buttons look up.
            data = data + "<div id='content' style=\"text-align: justify; font-family:Arial; font-size:"+AppController.getInstance().userfontsize+"px; \">" + e.articletext + "</div>";

            data =data + addWerbung(htmlOption,"adBottom");

            data = data + "</div>";//Container
            data = data + "</body>";



            mWebView.loadDataWithBaseURL("file:///",data, "text/html", "UTF-8", null);

            // One TextToSpeech per popup: the previous instance is shut down before a new one is
            // created and set to German. Initialization is asynchronous, so speaking works only
            // after onInit has reported success.
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            textToSpeech = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = textToSpeech.setLanguage(Locale.GERMANY);
                        if (result == TextToSpeech.LANG_MISSING_DATA ||
                                result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "The Language is not supported!");
                        } else {
                            Log.i("TTS", "Language Supported.");
                        }
                        Log.i("TTS", "Initialization success.");
                    } else {
                        Toast.makeText(getContext().getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        // On dismissal the engine is stopped and shut down only when it is speaking at that
        // moment.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //stop TextToSpeech
                if (textToSpeech != null && textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                }
            }
        });

    }

    /**
     * Lowers the shared font size by 2px while it is above 15, so 16 becomes 14 and 15 stays; the
     * value is pushed into the open page by JavaScript and is also used by later popups.
     */
    public void textSizeDecrease( WebView wv){
        AppController.getInstance().userfontsize = (AppController.getInstance().userfontsize > 15 ? AppController.getInstance().userfontsize - 2 : AppController.getInstance().userfontsize);
        wv.evaluateJavascript("document.getElementById('content').style.fontSize='"+AppController.getInstance().userfontsize+"px'", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("einzelartikel", s);
            }
        });
    }

    /**
     * Raises the shared font size by 2px while it is below 32, so 30 becomes 32 and 31 becomes 33;
     * like the decrease, it updates the 'content' element of the given web view.
     */
    public void textSizeIncrease( WebView wv){
        AppController.getInstance().userfontsize = (AppController.getInstance().userfontsize < 32 ? AppController.getInstance().userfontsize + 2 : AppController.getInstance().userfontsize);
        wv.evaluateJavascript("document.getElementById('content').style.fontSize='"+AppController.getInstance().userfontsize+"px'", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("einzelartikel", s);
            }
        });
    }

    /**
     * Inflates the layout, inserts the PDF view, chooses between download, local load and an
     * offline notice, and sets up the "my issue" flyout; relies on issue having been set in
     * onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater mInflater,
                             ViewGroup mContainer,
                             Bundle savedInstanceState) {
        View fragmentView = mInflater.inflate(R.layout.fragment_einzelseite_pdf_ansicht, mContainer, false);
        this.mInflater = mInflater;

        m_layout = (RelativeLayout) fragmentView.findViewById(R.id.pdfRelativeLayout);

        if (getContext() != null && getContext().getApplicationContext() != null) {
            pdf_view = new M31PDFLayoutView(getContext().getApplicationContext());
            // Index 1 puts the PDF view above child 0 of the layout; OpenTask later replaces
            // exactly this index.
            m_layout.addView(pdf_view, 1);

        }

        progressbar_horizontal = (ProgressBar) fragmentView.findViewById(R.id.progressbar_horizontal);
        progressbar_circle = (ProgressBar) fragmentView.findViewById(R.id.progressbar_circle);
        progress_pdf = (ProgressBar) fragmentView.findViewById(R.id.progress_pdf);

        loadScreenRelativeLayout = (RelativeLayout) fragmentView.findViewById(R.id.loadScreenLinearLayout);

        openPagesimg = (ImageView) fragmentView.findViewById(R.id.openPages);
        openmodernview = (ImageView) fragmentView.findViewById(R.id.openmodernview);
        openBeilage = (ImageView) fragmentView.findViewById(R.id.openBeilage);
        refreshPackage = (ImageView) fragmentView.findViewById(R.id.refreshPackage);
        myIssue_button = (ImageView) fragmentView.findViewById(R.id.myIssue_button);


        status_textview = (TextView) fragmentView.findViewById(R.id.status_textview);
        toolbox = (RelativeLayout) fragmentView.findViewById(R.id.toolbox);

        // Content of the page strip popup; its RecyclerView is filled by setUpFirstPDF, which
        // receives this view from every loading path.
        View popupIssuesContainer = mInflater.inflate(R.layout.popuppdfsite_layout, mContainer, false);
        gridviewissuepages = (RecyclerView) popupIssuesContainer.findViewById(R.id.gridviewissuepages);

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // On phones the PDF area starts 40dp lower to leave room for the toolbox;
            // OnPDFDoubleTapped toggles the same margin.
            if (!M31Utils.isTablet(getContext().getApplicationContext())) {
                ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) m_layout.getLayoutParams();
                lparams.setMargins(0, M31Utils.convertDpToPixels(40, getContext().getApplicationContext()), 0, 0);
            }
        }

        if (issue != null) {

            loadScreenRelativeLayout.setVisibility(View.VISIBLE);
            progressbar_horizontal.setVisibility(View.GONE);
            progressbar_circle.setVisibility(View.VISIBLE);
            progressbar_circle.setIndeterminate(true);
            // Branch order: online and not yet loaded downloads the package; a loaded issue is
            // read locally, directly when its elementsPageNo list is filled and from the database
            // otherwise; offline without a local copy only shows a message.
            if(M31Utils.isOnline(getContext().getApplicationContext()) && !AppController.getInstance().isOnlyPDFIssueLoaded(issue)) {
                startDownload(popupIssuesContainer);
            }else
         if(AppController.getInstance().isOnlyPDFIssueLoaded(issue)){
                loadScreenRelativeLayout.setVisibility(View.VISIBLE);
                progressbar_horizontal.setVisibility(View.GONE);
                status_textview.setText("Lade Ausgabe vom Gerät!");
                progressbar_circle.setVisibility(View.VISIBLE);
                progressbar_circle.setIndeterminate(true);
                if(issue.elementsPageNo.size() > 0){
                    setUpFirstPDF(popupIssuesContainer);
                }else {
                    loadIssueFromDB(issueid, popupIssuesContainer);
                }
            } else
            if (!M31Utils.isOnline(getContext().getApplicationContext())) {
                loadScreenRelativeLayout.setVisibility(View.VISIBLE);
                status_textview.setText("Sie haben die Ausgabe noch nicht geladen! Zum Laden der Ausgabe brauchen Sie eine aktive Internetverbindung!");
                progressbar_horizontal.setVisibility(View.GONE);
                progressbar_circle.setVisibility(View.GONE);
            }

        }

        // MyIssue Popup
        View myissueView = mInflater.inflate(R.layout.my_issue_flyout, null);
        // Flyout for "my issue". On dismissal the issue is reloaded from the database, so section
        // changes made in the flyout take effect through setUpFirstPDF, and the button is tinted
        // green while the filter is on and white otherwise.
        popupWindowMyIssue = new PopupWindow(
                myissueView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        popupWindowMyIssue.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popupWindowMyIssue.setWidth(M31Utils.convertDpToPixels(350, getContext().getApplicationContext()));
        popupWindowMyIssue.setOutsideTouchable(true);
        popupWindowMyIssue.setFocusable(true);
        popupWindowMyIssue.update();
        popupWindowMyIssue.setOnDismissListener(() -> {
            Animation a = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
            a.setFillAfter(true);
            m_layout.startAnimation(a);

            loadIssueFromDB(issue.id,popupIssuesContainer);

            if (mPref != null) {
                if (mPref.getBoolean("myissue", false)) {
                    myIssue_button.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    myIssue_button.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                }
            }


        });



        Switch my_issue_switch = (Switch) myissueView.findViewById(R.id.my_issue_switch);
        ListView myissueslistview = (ListView) myissueView.findViewById(R.id.myissueslistview);


        if (getContext() != null && getContext().getApplicationContext() != null) {
            if (mDB != null && issue != null) {


                // Section list for the flyout; its delegate reloads the sections from the database
                // whenever one of them changes state.
                rubrikenAdapter = new RubrikenListArrayAdapter(getContext().getApplicationContext(), mDB.getSectionsWithoutPageElements(issue.id), new IRubrikenDelegate() {
                    @Override
                    public void onRubrikenStatusChanged() {
                        rubrikenAdapter.setNewList(mDB.getSectionsWithoutPageElements(issue.id));
                        rubrikenAdapter.notifyDataSetChanged();
                    }
                });

                if (mPref != null) {
                    rubrikenAdapter.setListEnabled(mPref.getBoolean("myissue", false));
                    if (mPref.getBoolean("myissue", false)) {
                        myIssue_button.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    } else {
                        myIssue_button.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }
                    my_issue_switch.setChecked(mPref.getBoolean("myissue", false));
                }
                // The switch writes "myissue" at once and enables or disables the list; the page
                // filter itself is applied only when the flyout is dismissed.
                my_issue_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(mPref != null){
                            mPref.edit().putBoolean("myissue", isChecked).apply();
                            if (!isChecked) {
                                myissueslistview.setEnabled(false);
                                my_issue_switch.setAlpha(0.7f);
                                if (rubrikenAdapter != null) {
                                    rubrikenAdapter.setListEnabled(false);
                                }
                            } else {
                                myissueslistview.setEnabled(true);
                                my_issue_switch.setAlpha(1f);
                                if (rubrikenAdapter != null) {
                                    rubrikenAdapter.setListEnabled(true);
                                }
                            }
                        }

                    }

                });


                if (rubrikenAdapter != null) {
                    myissueslistview.setAdapter(rubrikenAdapter);

                }

            }
        }

        return fragmentView;

    }

    /**
     * Requires the host activity to implement OnFragmentInteractionListener; otherwise a
     * ClassCastException with an explanatory message is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Loads the issue with its pages and sections on a background task, then on the main thread
     * replaces issue, refreshes the section list or hides the flyout button, and continues with
     * setUpFirstPDF on the given page strip view.
     */
    private void loadIssueFromDB(int id, View convertView) {
        new DBLoadtask(AppController.getInstance(), new DBTaskDelegate()
        {
            @Override
            public void didLoadIssue(IssuesModel issue)
            {
                einzelseite_pdf_ansicht.this.issue = issue;

                if (mDB != null && einzelseite_pdf_ansicht.this.issue != null) {

                    LinkedList<SectionModel> sectionnames = mDB.getSectionsWithoutPageElements(einzelseite_pdf_ansicht.this.issue.id);

                    // With no sections the "my issue" button is hidden, as there is nothing to
                    // filter by.
                    if (sectionnames.size() > 0) {
                        if (rubrikenAdapter != null) {
                            rubrikenAdapter.setNewList(sectionnames);
                            rubrikenAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (myIssue_button != null) {
                            myIssue_button.setVisibility(View.GONE);
                        }
                    }

                    setUpFirstPDF(convertView);

                }
            }

            @Override
            public void didLoadPageElementList(LinkedList<PageElementModel> pageElements, int eSize) {

            }
        }, id).execute();
    }

    /**
     * Counts interstitial pages (pageType 1) numbered at or before pageno. Example: pages 1, 2
     * (interstitial) and 3 give 0 for page 1 and 1 for pages 2 and 3.
     */
    public int interstitalsBefore(int pageno){
        int count = 0;
        for(IssuePagesModel issuePage : pages){
            if(issuePage.pageno <= pageno && issuePage.pageType == 1){
                count++;
            }
        }
        return count;
    }


    /**
     * Setup once the issue is available: builds the browsable page list, opens the last-read page,
     * fills the page strip and wires every toolbar button and the swipe listener. Stops with an
     * error text when context, files directory, issue, its pages or the preferences are missing.
     */
    private void setUpFirstPDF(View v){

        if(getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null
                || issue == null || issue.pages == null || mPref == null){
            status_textview.setText("Fehler beim Laden der Ausgabe!");
            progressbar_circle.setVisibility(View.GONE);
            return;
        }




        loadScreenRelativeLayout.setVisibility(View.GONE);

        // The saved page overrides the page passed as argument; the default is page 1.
        pagenoParam = mPref.getInt("lastsite_"+issueid,1);

        pages = new LinkedList<>();
        // With "myissue" on, a page is added once for each active section whose name matches its
        // pageSection, ignoring case; if no page remains, the full list is used instead.
        if(mPref.getBoolean("myissue", false)) {
            LinkedList<SectionModel> sections = mDB.getSectionsWithoutPageElements(issue.id);

            for (IssuePagesModel page : issue.pages) {
                for(SectionModel section :sections) {
                    if (page.pageSection.equalsIgnoreCase(section.sectionname)) {
                        if (section.active) {
                            pages.add(page);
                        }
                    }
                }

            }
        }else{
            pages = issue.pages;
        }

        if(pages.size() <= 0) {
            pages = issue.pages;
        }

        //Starte mit der individuelen Nummer
        if(pagenoParam > 0) {
            siteindex = 0;
            for (IssuePagesModel model : pages) {
                if (model.pageno == pagenoParam) {
                    break;
                }
                siteindex++;
            }

            if (siteindex > (pages.size() - 1))
                siteindex = 0;
        }
        if(pages.size() > siteindex) {
            // Only the file name after the last '/' is kept and the page is opened from
            // filesDir/pdf/<issueid>/; "a/b/p3.pdf" becomes "p3.pdf", and a name without '/' is
            // used whole.
            String pdfPath = pages.get(siteindex).pdfFile.substring(pages.get(siteindex).pdfFile.lastIndexOf('/') + 1);
            loadPDF(getContext().getApplicationContext().getFilesDir() + "/pdf/" + issueid + "/" + pdfPath, pages.get(siteindex).pageno);
        }

        // Display numbers skip interstitials: pages 1, 2 (interstitial) and 3 get display numbers
        // 1, 1 and 2.
        for(IssuePagesModel model :pages){
            int beforeCount = interstitalsBefore(model.pageno);
            model.displaypageno = model.pageno - beforeCount;
        }

        IssuePagesGridArrayAdapter pagegridAdapter = new IssuePagesGridArrayAdapter(getContext().getApplicationContext(),  pages, true, issue.id);
        gridviewissuepages.setAdapter(pagegridAdapter);
        // A single-row horizontal strip of page thumbnails.
        StaggeredGridLayoutManager verticalmanager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        gridviewissuepages.setLayoutManager(verticalmanager);

        // Page strip popup, 240dp high across the full width; showing it fades the PDF layer out
        // and dismissing it fades the layer back in.
        final PopupWindow popupWindowPages = new PopupWindow(
                v,
                ViewGroup.LayoutParams.MATCH_PARENT,
                M31Utils.convertDpToPixels(240, getContext().getApplicationContext())
        );
        popupWindowPages.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));

        popupWindowPages.setOutsideTouchable(true);
        popupWindowPages.setFocusable(true);
        popupWindowPages.update();

        openPagesimg.setOnClickListener((View openPagesClick) -> {
            if(getContext() == null || getContext().getApplicationContext() == null){
                return;
            }
            Animation a = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            a.setFillAfter(true);
            m_layout.startAnimation(a);


            popupWindowPages.showAtLocation(
                    pdf_view,
                    Gravity.BOTTOM,
                    0,
                    0
            );
        });


        // Öffnet modernes Layout
        if (issue.isBeilage == 1) {
            openmodernview.setVisibility(View.GONE);
        } else {
            openmodernview.setVisibility(View.VISIBLE);
        }
        // "standardview" 0 opens the pager fragment for this issue, 1 pops the back stack, and any
        // other value does nothing.
        openmodernview.setOnClickListener((View openmodernClick) -> {
            if (mPref != null) {
                switch (mPref.getInt("standardview", 0)) {
                    case 0:
                        mListener.runFragment(AusgabenViewpager.class, 1, issue.id,issue);
                        break;
                    case 1:
                        if(getActivity() != null && getActivity().getSupportFragmentManager() != null){
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        break;
                }
            }
        });


        // Restarts the package download for this issue with the same page strip view.
        refreshPackage.setOnClickListener((View refreshclick) -> {

            startDownload(v);

        });

        myIssue_button.setOnClickListener((View myissue) -> {
            Animation a = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            a.setFillAfter(true);
            m_layout.startAnimation(a);

            popupWindowMyIssue.showAtLocation(
                    toolbox,
                    Gravity.START | Gravity.TOP,
                    M31Utils.convertDpToPixels(0, getContext().getApplicationContext()),
                    M31Utils.convertDpToPixels(130, getContext().getApplicationContext())

            );
        });

        // The supplement button is hidden when the JSON text is null, empty or "[]". On the first
        // visit per issue a hint popup is shown once, after which "firstbeilage_<id>" is set to
        // false.
        if (issue.beilagen == null || issue.beilagen.equalsIgnoreCase("[]") || issue.beilagen.equalsIgnoreCase("")) {
            openBeilage.setVisibility(View.GONE);
        } else {
            openBeilage.setVisibility(View.VISIBLE);

            if(mPref != null && mPref.getBoolean("firstbeilage_"+issue.id, true)) {

                View beilagentutView = mInflater.inflate(R.layout.beilagen_tut, null);
                PopupWindow beilagenPopup = new PopupWindow(
                        beilagentutView,
                        M31Utils.convertDpToPixels(160, getContext().getApplicationContext()),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                beilagenPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));

                beilagenPopup.setOutsideTouchable(true);
                beilagenPopup.setFocusable(true);
                beilagenPopup.update();
                beilagenPopup.showAsDropDown(openBeilage, -133, 30);

                mPref.edit().putBoolean("firstbeilage_"+issue.id, false).apply();
            }
        }


        // Each click builds a new supplement popup, fills it from the database and allows
        // pull-to-refresh, which reloads only while online.
        openBeilage.setOnClickListener((View anzeigBeilage) -> {
            Animation a = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            a.setFillAfter(true);
            m_layout.startAnimation(a);

            if (mListener != null) {




                View prospektView = mInflater.inflate(R.layout.fragment_prospekte, null);
                popupWindowBeilagen = new PopupWindow(
                        prospektView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        M31Utils.convertDpToPixels(320, getContext().getApplicationContext())


                );

                popupWindowBeilagen.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));

                popupWindowBeilagen.setOutsideTouchable(true);
                popupWindowBeilagen.setFocusable(true);
                popupWindowBeilagen.update();
                popupWindowBeilagen.setOnDismissListener(() -> {
                    Animation fadeIn = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                    fadeIn.setFillAfter(true);
                    m_layout.startAnimation(fadeIn);

                });
                popupWindowBeilagen.showAtLocation(
                        pdf_view,
                        Gravity.BOTTOM,
                        0,
                        0
                );

                recyclerViewIssues = (RecyclerView) prospektView.findViewById(R.id.recyclerViewIssues);

                swipeContainer = (SwipeRefreshLayout) prospektView.findViewById(R.id.swipeContainer);


                loadingimage = (ProgressBar) prospektView.findViewById(R.id.loadingimage);
                noContent_textview = (TextView) prospektView.findViewById(R.id.noContent_textview);

                loadIssuesForProspekteFromDB(issue, loadingimage, noContent_textview, recyclerViewIssues);

                swipeContainer.setOnRefreshListener(() -> {
                    swipeContainer.setRefreshing(false);
                    if(getContext() == null || getContext().getApplicationContext() == null){
                        return;
                    }

                    if (M31Utils.isOnline(getContext().getApplicationContext())) {
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesForProspekteFromDB(issue, loadingimage, noContent_textview, recyclerViewIssues);
                    }


                });


            }
        });

        // schließt die Seitenauswahl
        popupWindowPages.setOnDismissListener(() -> {
            Animation a = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
            a.setFillAfter(true);
            m_layout.startAnimation(a);

        });

        // on click pager event
        pagegridAdapter.setOnItemClickListener((View view, int position) -> {
            // Choosing a page in the strip closes the popup, moves siteindex to the chosen
            // position and loads that page.
            if(issue != null && issue.pages != null
                    && getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
                popupWindowPages.dismiss();

                if(position <= (issue.pages.size() - 1)){

                    siteindex = position;

                    String pdfPath = pages.get(position).pdfFile.substring(pages.get(position).pdfFile.lastIndexOf('/') + 1);


                    loadPDF(getContext().getApplicationContext().getFilesDir()+"/pdf/"+issueid+"/"+pdfPath, pages.get(position).pageno);


                    if(pdf_view != null) {
                        // Attached here to the current view; OpenTask attaches it again to the new
                        // view it creates.
                        pdf_view.setOnTouchListener(swipeTouchListener);
                    }
                }
            }
        });

        // Touch listener on the PDF view: every event first goes to the swipe detector and then to
        // the view itself; an IllegalArgumentException from the view is logged and the event is
        // reported as unhandled.
        swipeTouchListener = new OnSwipeTouchListener(getContext().getApplicationContext()){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    super.onTouch(v, event);
                    return pdf_view.onTouchEvent(event);
                }catch (IllegalArgumentException e){
                    Log.d("PDF", e.getMessage());
                }

                return false;
            }

            // A right swipe moves to the previous page only when the view is scrolled to its left
            // edge (vGetX <= 0), so inside a zoomed page the same gesture just pans.
            public void onSwipeRight() {

                if(issue != null && issue.pages != null
                        && getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {

                    int vX = pdf_view.vGetX();

                    if(siteindex > 0 && vX <= 0){
                        siteindex--;
                        String pdfPath = pages.get(siteindex).pdfFile.substring(pages.get(siteindex).pdfFile.lastIndexOf('/') + 1);
                        loadPDF(getContext().getApplicationContext().getFilesDir()+"/pdf/"+issueid+"/"+pdfPath, pages.get(siteindex).pageno);

                        if(pdf_view != null) {
                            pdf_view.setOnTouchListener(swipeTouchListener);
                        }
                    }
                }
            }
            // A left swipe moves to the next page only at the right edge. Example: document width
            // 2000 and window width 1080 give maxVx 920, so the page turns only once vGetX has
            // reached 920.
            public void onSwipeLeft() {

                if(issue != null && issue.pages != null
                        && getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
                    int maxVx = pdf_view.vGetDocW() - pdf_view.vGetWinW();
                    int vX = pdf_view.vGetX();


                    if(siteindex < (pages.size() - 1) && vX >= maxVx){
                        siteindex++;
                        String pdfPath = pages.get(siteindex).pdfFile.substring(pages.get(siteindex).pdfFile.lastIndexOf('/') + 1);
                        loadPDF(getContext().getApplicationContext().getFilesDir()+"/pdf/"+issueid+"/"+pdfPath, pages.get(siteindex).pageno);

                        if(pdf_view != null) {
                            pdf_view.setOnTouchListener(swipeTouchListener);
                        }
                    }
                }
            }
        };

        if(pdf_view != null) {
            pdf_view.setOnTouchListener(swipeTouchListener);
        }



    }

    /**
     * Tears down in order: pending open task, downloads, Radaee callbacks, the view, then the
     * document, speech, Picasso and references, and finally the temporary cache files.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        if(downloader != null){
            downloader.stopAll();
        }

        // willCloseReader and didCloseReader bracket the closing of view and document.
        RadaeePluginCallback.getInstance().setListener(null);
        RadaeePluginCallback.getInstance().willCloseReader();
        // The view is closed before the document it shows.
        if (pdf_view != null) {
            pdf_view.PDFClose();
            pdf_view = null;
        }

        if (m_doc != null) {
            m_doc.Close();
            m_doc = null;
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        if (mPicasso != null) {
            mPicasso.shutdown();
        }
        swipeTouchListener = null;
        mListener = null;
        gridviewissuepages = null;
        elements = null;
        mObject = null;
        issue = null;
        mDB = null;
        Global.RemoveTmp();


        RadaeePluginCallback.getInstance().didCloseReader();
    }

    /**
     * Repeats most of the teardown of onDestroy; the view, document and task fields are nulled
     * after closing, so whichever method runs second skips them.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if(downloader != null){
            downloader.stopAll();
        }

        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        if (pdf_view != null) {
            pdf_view.PDFClose();
            pdf_view = null;
        }

        if (m_doc != null) {
            m_doc.Close();
            m_doc = null;
        }


        Global.RemoveTmp();



        if(swipeTouchListener != null){
           swipeTouchListener = null;
        }

        mListener = null;
        elements = null;
        gridviewissuepages = null;
        mObject = null;
        issue = null;
        mDB = null;


    }

    /**
     * Opens one page file: clears the old elements, reports interstitial views, replaces m_doc,
     * starts OpenTask through ProcessOpenResult, loads the page's elements in parallel and saves
     * pageno as the last-read page.
     */
    private void loadPDF(String pdfLocalPath, int pageno) {
        if(elements != null && pdf_view != null){
            elements.clear();
            pdf_view.invalidate();
        }

        // Reads pages at siteindex, so every caller sets siteindex before calling.
        IssuePagesModel p = pages.get(siteindex);
        if(p != null){
            // An interstitial page sends a view count request for its editionPart each time it is
            // loaded.
            if(p.pageType == 1){
                countInterstitial(p.editionPart);
            }
        }

        //Open pdf
        if (m_doc != null && (pdf_view == null || pdf_view.PDFGetDoc() != m_doc)) {
            m_doc.Close();
        }
        m_doc = new Document();
        // Opens without a password; the return code decides the next step in ProcessOpenResult.
        int ret = m_doc.Open(pdfLocalPath, "");

        // Each document gets its own cache file under Global.tmp_path, named with the counter in
        // eight hex digits, so index 26 gives "temp0000001a.dat"; Global.RemoveTmp clears these
        // files on teardown.
        m_doc.SetCache(String.format(Locale.GERMANY, "%s/temp%08x.dat", Global.tmp_path, m_tmp_index));
        m_tmp_index++;
        ProcessOpenResult(ret);
        if (getContext() != null && getContext().getApplicationContext() != null) {
            new LoadElementsTask(AppController.getInstance(), new DBTaskDelegate()
            {
                @Override
                public void didLoadIssue(IssuesModel issue)
                {

                }

                @Override public void didLoadPageElementList(LinkedList<PageElementModel> pageElements, int pageElementsSize)
                {
                    elements = pageElements;

                    if(einzelseite_pdf_ansicht.this.issue != null){
                        if (einzelseite_pdf_ansicht.this.issue.isBeilage == 1){
                            //Hide icon
                            einzelseite_pdf_ansicht.this.openmodernview.setVisibility(View.GONE);
                        }else{
                            // openmodernview: supplements never show it; if the issue has no
                            // elements at all it is shown; otherwise it is shown only when this
                            // page has elements. pageElements is null in the no-elements case,
                            // which is why its size is checked only in the last branch.
                            if(pageElementsSize <= 0){
                                einzelseite_pdf_ansicht.this.openmodernview.setVisibility(View.VISIBLE);
                            }else{
                                if(pageElements.size() <= 0){
                                    einzelseite_pdf_ansicht.this.openmodernview.setVisibility(View.GONE);
                                }else{
                                    einzelseite_pdf_ansicht.this.openmodernview.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    if(einzelseite_pdf_ansicht.this.pdf_view != null) {
                        einzelseite_pdf_ansicht.this.pdf_view.invalidate();
                    }
                }
            }, pageno, issueid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        // Stores the page number rather than the list index, so setUpFirstPDF finds the page again
        // even when the page filter has changed the list.
        if(mPref != null){
            mPref.edit().putInt("lastsite_"+issueid, pageno).apply();
        }
    }

    /**
     * Returns to the previous screen by popping the back stack.
     */
    @Override
    public void zuruebersicht() {
        if (getFragmentManager() != null) getFragmentManager().popBackStack();
    }

    /**
     * Enables or disables tap hit testing in OnPDFBlankTapped and redraws the view.
     */
    @Override
    public void toggleEinzelartikel(boolean inView) {
        mInView = inView;
        invalidateCanvas();
    }



    /**
     * The following listener callbacks are required by PDFLayoutListener and left empty.
     */
    @Override
    public void OnPDFOpen3D(String path) {}

    @Override
    public void OnPDFOpenAttachment(String path) {}

    @Override
    public void OnPDFOpenJS(String js) {}

    @Override
    public void OnPDFOpenRendition(String path) {}

    @Override
    public void OnPDFOpenSound(int[] paras, String path) {}

    @Override
    public void OnPDFAnnotTapped(int pageno, Page.Annotation annot) {}

    /**
     * Single-argument variant without behaviour; tap handling lives in the three-argument version
     * below.
     */
    public void OnPDFBlankTapped(int pageno) {}

    @Override
    public void OnPDFLongPressed(int pageno, float x, float y) {}

    @Override
    public void OnPDFPageModified(int pageno) {}

    @Override
    public void OnPDFOpenMovie(String path) {}

    @Override
    public void OnPDFOpenURI(String uri) {}

    @Override
    public void OnPDFSearchFinished(boolean found) {}

    @Override
    public void OnPDFSelectEnd(String text) {}

    @Override
    public void OnPDFZoomEnd() {}

    @Override
    public void OnPDFZoomStart() {}

    /**
     * Posts to AppConfig.interstitialView plus "/" and the id with an empty parameter map; success
     * and failure are only logged.
     */
    private void countInterstitial(String id){

        Log.d("Interstital",AppConfig.interstitialView+"/id");


        PostRequestWithVolley post = new PostRequestWithVolley(AppConfig.interstitialView + "/" + id, getActivity(),new HashMap<>(), new VolleyPostResponseDelegate() {
            @Override
            public void onSuccess(String response) {

                Log.d("Int", "done");
            }

            @Override
            public void onFailed(VolleyError result) {
                result.printStackTrace();
            }
        });
        post.startRequest();
    }

    /**
     * Opens the interstitial's URL with an ACTION_VIEW intent, leaving the choice of app to the
     * system.
     */
    public void opnInterstitial(String url){
        Log.d("Inter", url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);

    }

    /**
     * Taps are handled only while mInView is true and after elements have loaded. An interstitial
     * page opens its pageInfo URL; other pages run the hit test with y mirrored against the
     * unscaled page height, so it is measured from the top like the element boxes.
     */
    @Override
    public void OnPDFBlankTapped(int pageno, float x, float y) {
        if(pdf_view == null || elements == null)
            return;


        float h = pdf_view.vGetDocH() / pdf_view.vGetScale();

        if (mInView) {

            IssuePagesModel p = pages.get(siteindex);
            if(p != null && p.pageType == 1){
                opnInterstitial(p.pageInfo);
            }else {
                // Example: page height h = 1600 and a tap at y = 1500 give a hit-test y of 100.
                findElementByCoord(x, Math.abs(y - h));
            }


        }
    }

    /**
     * Toggles the toolbox; on phones the PDF view's top margin switches between 40dp and 0 along
     * with it.
     */
    @Override
    public boolean OnPDFDoubleTapped(int pageno, float x, float y) {
        // Toggel toolbox
        if (toolbox.getVisibility() == View.GONE) {
            toolbox.setVisibility(View.VISIBLE);

            //Toggel die PDF
            if (getContext() != null && getContext().getApplicationContext() != null) {
                if (!M31Utils.isTablet(getContext().getApplicationContext())) {
                    ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) pdf_view.getLayoutParams();
                    lparams.setMargins(0, M31Utils.convertDpToPixels(40, getContext().getApplicationContext()), 0, 0);
                }
            }

        } else {
            toolbox.setVisibility(View.GONE);

            //Toggel die PDF
            if (getContext() != null && getContext().getApplicationContext() != null) {
                if (!M31Utils.isTablet(getContext().getApplicationContext())) {
                    ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) pdf_view.getLayoutParams();
                    lparams.setMargins(0, 0, 0, 0);
                }
            }
        }
        return false;
    }

    /**
     * Recomputes the sizes and ratios for every displayed page into a new map. Example: an issue
     * page of 300 by 450 shown as a 1200 by 1800 document gives 4 for both ratios.
     */
    @Override
    public void OnPDFPageDisplayed(Canvas canvas, ILayoutView.IVPage page) {
        canvasHashMap = new HashMap<>();
        canvasHashMap.put("issueheight", (float) pages.get(siteindex).height);
        canvasHashMap.put("issuewidth", (float) pages.get(siteindex).width);
        canvasHashMap.put("newHeight", (float) pdf_view.vGetDocH());
        canvasHashMap.put("newWidth", (float) pdf_view.vGetDocW());
        canvasHashMap.put("scaleX", canvasHashMap.get("newHeight") / canvasHashMap.get("issueheight"));
        canvasHashMap.put("scaleY", canvasHashMap.get("newWidth") / canvasHashMap.get("issuewidth"));
    }

    /**
     * Rendering finished: shows the page and hides the spinner; OnPDFPageChanged does the reverse.
     */
    @Override
    public void OnPDFPageRendered(ILayoutView.IVPage page) {
        if(pdf_view != null && progress_pdf != null) {
            pdf_view.setVisibility(View.VISIBLE);
            progress_pdf.setVisibility(View.GONE);
            progress_pdf.setIndeterminate(false);
        }
    }

    @Override
    public void OnPDFPageChanged(int pageno) {
        if(pdf_view != null && progress_pdf != null) {
            pdf_view.setVisibility(View.GONE);
            progress_pdf.setVisibility(View.VISIBLE);
            progress_pdf.setIndeterminate(true);
        }
    }

    /**
     * Walks every element of the current page and both of its child lists, passing the current
     * scroll offsets to drawRect; returns early while elements or canvasHashMap do not exist yet.
     */
    public void onDraw(Canvas canvas) {
        if (canvas == null || pdf_view == null) return;

        float h = pdf_view.vGetY();
        float vx = pdf_view.vGetX();

        if (pdf_view == null || canvasHashMap == null || canvasHashMap == null || elements == null) return;

        for (PageElementModel e : elements) {
            drawRect(e, h, vx, canvas);

            for (PageElementModel child : e.childElementsMedia) {
                drawRect(child, h, vx, canvas);
            }

            for (PageElementModel child : e.childElementsArtikel) {
                drawRect(child, h, vx, canvas);
            }
        }
    }

    private void invalidateCanvas() {
        if (pdf_view != null) {
            pdf_view.invalidate();
        }

    }

    /**
     * Sets the shared paint to a 4px stroke tinted with the app's default color, then converts the
     * element box to canvas coordinates by scaling with the stored ratios and subtracting the
     * scroll offsets.
     */
    private void drawRect(PageElementModel e, float h, float vx, Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        if(getContext() == null || getContext().getApplicationContext() == null){
            return;
        }

        int color = ContextCompat.getColor(getContext().getApplicationContext(), R.color.defaultcolor);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));



        try {

            Double x = ((e.mmXBeg + 15) * canvasHashMap.get("scaleX")) - vx;
            Double y = ((e.mmYBeg + 18) * canvasHashMap.get("scaleY")) - h;

            Double xBreite = x + (e.mmWidth * canvasHashMap.get("scaleX"));
            Double yHoehe = y + (e.mmHeight * canvasHashMap.get("scaleY"));
        } catch (Exception ex) {
            Log.d("Exception", ex.getMessage());
        }
    }

    /**
     * Font delegate that logs each external font request and supplies no font file by returning
     * null.
     */
    private class MyPDFFontDel implements Document.PDFFontDelegate
    {
        @Override
        public String GetExtFont(String coll, String name, int flags, int[] charlist)
        {
            Log.i("ExtFont", name);
            return null;
        }
    }

    /**
     * Background step after a successful open: calls GetPagesMaxSize off the main thread, then on
     * the main thread swaps in a new view for m_doc.
     */
    private class OpenTask extends AsyncTask<Void, Integer, Integer>
    {
        private boolean need_save;
        private Handler handler;
        private Runnable runable;

        OpenTask(boolean need_save)
        {
            this.need_save = need_save;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            m_doc.GetPagesMaxSize();
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            handler = new Handler();
            runable = new Runnable()
            {
                @Override
                public void run()
                {

                }
            };
            handler.postDelayed(runable, 1000);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            mFileState = NOT_MODIFIED;

            if(getContext() != null && getContext().getApplicationContext() != null){

                if (pdf_view != null) {
                    // The old view's document is closed after the view unless it is m_doc itself,
                    // matching the check in loadPDF.
                    Document shownDoc = pdf_view.PDFGetDoc();
                    pdf_view.PDFClose();
                    if (shownDoc != null && shownDoc != m_doc) {
                        shownDoc.Close();
                    }
                }

                // A new view is created for every page; removing child index 1 drops the previous
                // view so the new one takes the same slot filled in onCreateView.
                pdf_view = new M31PDFLayoutView(getContext().getApplicationContext());



                m_layout.removeViewAt(1);
                m_layout.addView(pdf_view, 1);


                // This fragment becomes the view's listener, so taps, page changes and rendering
                // events come back to the callbacks above.
                pdf_view.PDFOpen(m_doc, einzelseite_pdf_ansicht.this);
                pdf_view.setOnTouchListener(swipeTouchListener);
            }

            handler.removeCallbacks(runable);
        }
    }

    /**
     * Maps the Document.Open return codes: 0 starts OpenTask; -10, -3, -1 and -2 show the invalid
     * path, format, password and encryption messages; any other code shows the unknown error.
     */
    private void ProcessOpenResult(int ret)
    {
        switch (ret)
        {
            case 0:
                task = new OpenTask(false);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case -10:
                onFail(getString(de.obvenix.tageblatt.epaper.R.string.failed_invalid_path));
                break;
            case -3:
                onFail(getString(de.obvenix.tageblatt.epaper.R.string.failed_invalid_format));
                break;
            case -1:
                onFail(getString(de.obvenix.tageblatt.epaper.R.string.failed_invalid_password));
                break;
            case -2:
                onFail(getString(de.obvenix.tageblatt.epaper.R.string.failed_encryption));
                break;
            default:
                onFail(getString(de.obvenix.tageblatt.epaper.R.string.failed_unknown));
                break;
        }
    }

    /**
     * Closes and drops the document that failed to open and shows the reason; m_doc is non-null
     * here because loadPDF has just created it.
     */
    private void onFail(String reason){
        m_doc.Close();
        m_doc = null;
        Toast.makeText(getContext().getApplicationContext(), reason, Toast.LENGTH_SHORT).show();

    }


    /**
     * Loads the current page's elements on a worker thread and hands them, together with the
     * issue-wide count, to the delegate on the main thread.
     */
    private static class LoadElementsTask extends AsyncTask<Integer, Void, Void>
    {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;

        private Integer pageindex;
        private int issueParentId;
        private int mSize;
        private LinkedList<PageElementModel> mElements;


        LoadElementsTask(Context context, DBTaskDelegate delegate, Integer pageindex, int issueid)
        {
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            this.pageindex = pageindex;
            this.issueParentId = issueid;

        }

        @Override
        protected Void doInBackground(Integer... sectionAbfrage)
        {
            // The issue-wide element count is always returned; the page's list is queried only
            // when that count is positive, otherwise mElements stays null.
            mSize = mDB.getIssuePageElementsSizeForIssue(issueParentId);
            if (mSize > 0) {
                mElements = mDB.getIssuePageElementsForPage(issueParentId, pageindex);
            }
            Log.d("PDF", "loadElementsForPage: element");
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (mDelegate != null) {
                mDelegate.didLoadPageElementList(mElements, mSize);
            }
        }
    }

    /**
     * Adds one 150dp thumbnail per child to the gallery row (state 0, media) or the sub-article
     * row (state 1); any other state adds nothing. Tapping a thumbnail shows the full image and
     * its caption over the dialog content until the close button is pressed.
     */
    private void loadChildItems(PageElementModel e, View v, int state) {
        if(getContext() == null || getContext().getApplicationContext() == null){
            return;
        }

        final LinkedList<PageElementModel> listElements;
        if (state == 0) {
            listElements = e.childElementsMedia;
        } else if (state == 1) {
            listElements = e.childElementsArtikel;
        } else {
            listElements = new LinkedList<PageElementModel>();
        }
        for (PageElementModel image : listElements) {
            ImageView img = new ImageView(getContext().getApplicationContext());

            try {
                File f = M31Utils.getCachePictureFile(Uri.parse(image.elementimage), getContext().getApplicationContext(), e.issueid);

                if (!f.exists()) {
                    // resize(max, 0) limits the width and keeps the aspect ratio; onlyScaleDown
                    // leaves smaller images at their own size.
                    mPicasso.load(Uri.parse(image.elementimage)).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()),0).onlyScaleDown().into(img);
                } else {
                    mPicasso.load(f).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()),0).onlyScaleDown().into(img);
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    M31Utils.convertDpToPixels(150, getContext().getApplicationContext()),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // These margins are raw pixels, while the width above is converted from dp.
            layoutParams.setMargins(0, 20, 20, 20);
            img.setLayoutParams(layoutParams);

            img.setOnClickListener((View imgClick) -> {
                //Prüfe on es große Bild schon lokal vorliegt.
                //Wenn nicht, dann wird das Bild aus dem Web geladen

                final ImageView imgFull = (ImageView) v.findViewById(R.id.touchimageview);
                final ImageView imgBtn = (ImageView) v.findViewById(R.id.close_btn);


                try {
                    File f = M31Utils.getCachePictureFile(Uri.parse(image.elementimage), getContext().getApplicationContext(), e.issueid);
                    if (!f.exists()) {
                        mPicasso.load(Uri.parse(image.elementimage)).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()),0).onlyScaleDown().into(imgFull);
                    } else {
                        mPicasso.load(f).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()),0).onlyScaleDown().into(imgFull);
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }

                imgFull.setVisibility(View.VISIBLE);

                FrameLayout allcontentover = (FrameLayout) v.findViewById(R.id.allcontentover);
                TextView picText = (TextView) v.findViewById(R.id.pic_opttext);
                picText.setText(image.opttext);


                allcontentover.setBackgroundColor(0xB4000000);
                allcontentover.setVisibility(View.VISIBLE);

                imgBtn.setOnClickListener((View imgCloseClick) -> {
                    imgFull.setVisibility(View.GONE);
                    allcontentover.setVisibility(View.GONE);
                });
            });

            if (state == 0) {
                bildergaleriecontainer.addView(img);
            } else if (state == 1) {
                subartikelcontainer.addView(img);
            }
        }

    }

    /**
     * Shows the loading screen and starts BackgroundDownloader for this issue; every callback does
     * its UI work on the main thread, and completion reloads the issue from the database.
     */
    private void startDownload(View v){

        if(loadScreenRelativeLayout != null) {
            loadScreenRelativeLayout.setVisibility(View.VISIBLE);
        }

        if(progressbar_horizontal != null) {
            progressbar_horizontal.setVisibility(View.VISIBLE);
        }

        if(getContext() == null || getContext().getApplicationContext() == null){
            return;
        }

        // The package type passed to the downloader is 256 when "komplettpaketladen" is set, which
        // is the default, and 16 otherwise.
        int ptypeDef = 16;
        if(mPref.getBoolean("komplettpaketladen", true)){
            ptypeDef = 256;
        }

        downloader = new BackgroundDownloader(getContext().getApplicationContext(), mParam1, ptypeDef, new AusgabeDownloadDelegate() {

            @Override
            public void allTaskFinished() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {

                        loadIssueFromDB(issueid,v);

                    });
                }
            }

            @Override
            public void downloadProgressChanged(double progress) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (progressbar_horizontal != null && status_textview != null) {
                            // The first progress report switches from the spinner to the progress
                            // bar; unpacking and deleting switch back to the spinner.
                            if (progressbar_circle.getVisibility() == View.VISIBLE) {
                                progressbar_circle.setVisibility(View.GONE);
                            }
                            progressbar_horizontal.setProgress((int) progress);
                            status_textview.setText("Ausgabe wird heruntergeladen!");
                        }

                    });
                }

            }

            @Override
            public void unzipStart() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (status_textview != null) {
                            if (progressbar_circle.getVisibility() == View.GONE) {
                                progressbar_circle.setVisibility(View.VISIBLE);
                            }
                            status_textview.setText("Ausgabe wird aufbereitet!");
                        }

                    });
                }

            }

            @Override
            public void error(Exception e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (status_textview != null) {
                            status_textview.setText("Fehler: " + e.getMessage());
                            progressbar_circle.setVisibility(View.GONE);
                            progressbar_horizontal.setVisibility(View.GONE);

                        }

                    });
                }
            }

            @Override
            public void startDelete() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (status_textview != null) {
                            if (progressbar_circle.getVisibility() == View.GONE) {
                                progressbar_circle.setVisibility(View.VISIBLE);
                            }
                            status_textview.setText("Laden wird vorbereitet...");
                        }

                    });
                }
            }

            @Override
            public void endDelete() {

            }

        });

        downloader.holeAusgabenPaket();
    }


    /**
     * Returns the ad body for the current device type when its configured position matches
     * identifier, ignoring case, and an empty string otherwise; a null opts also yields "".
     */
    private String addWerbung(htmlOpts opts, String identifier){
        String ret = "";

        if(getContext() != null && getContext().getApplicationContext() != null && opts != null) {

            if(M31Utils.isTablet(getContext().getApplicationContext())){
                if(opts.adBodyPositionTablet.equalsIgnoreCase(identifier)){
                    ret = ret + opts.adBodyTablet;
                }
            }else{
                if(opts.adBodyPositionPhone.equalsIgnoreCase(identifier)){
                    ret =  ret + opts.adBodyPhone;
                }
            }

        }

        return ret;
    }

    /**
     * Asks the listener to run this fragment class for the supplement when authorised and to show
     * the subscription dialog otherwise; in both cases the supplement popup is closed.
     */
    private void isAccessGranted(boolean authorised, IssuesModel issueModel) {


        if (authorised) {

            if (mListener != null) {
                mListener.runFragment(einzelseite_pdf_ansicht.class, issueModel.id, 0, issueModel);
            }
        } else {
            if (mListener != null) {
                mListener.openAboDialog(issueModel);
            }
        }
        popupWindowBeilagen.dismiss();
    }

    private void noEntitlement() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Berechtigung")
                .setMessage("Leider fehlen Ihnen die nötige Berechtigung, diese Ausgabe zu lesen")
                .setNegativeButton("Ok", (DialogInterface dialog, int which1) -> {
                    dialog.cancel();
                })
                .show();
    }


    /**
     * Callback of the supplement list. State 0 checks access: code 0 or an issue without paywall
     * opens it, code 2 with paywall shows the missing entitlement notice, and any other code
     * offers a subscription. State 2 asks before deleting the local copy and reloads the list
     * afterwards.
     */
    @Override
    public void onItemClick(IssuesModel issueModel, Integer state, ProgressBar loading_status, ImageView download_button) {
        if (state == 0) { //click

            if(getContext() != null && getContext().getApplicationContext() != null) {

                IssueViewAuthorization authorize = new IssueViewAuthorization(getContext().getApplicationContext());
                boolean authorise = true;
                boolean noEntitlement = false;



                int access = authorize.UserIssueAuth(issueModel);
                if (access != 0 && issueModel.paywall) {
                    if (access == 2) {
                        authorise = false;
                        //Leider fehlen Ihnen die nötige Berechtigung, diese Ausgabe zu lesen
                        noEntitlement = true;
                    } else {
                        authorise = false;
                    }
                }

                if (noEntitlement) {
                    noEntitlement();
                } else {
                    isAccessGranted(authorise, issueModel);
                }
            }

        } else if (state ==  2) { //remove Local

            if(getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (DialogInterface dialog, int which1) -> {
                            if(getContext() != null && getContext().getApplicationContext() != null && mPref !=null) {
                                if (loading_status != null && download_button != null) {
                                    loading_status.setVisibility(View.VISIBLE);
                                    download_button.setVisibility(View.GONE);
                                }


                                new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                    @Override
                                    public void didGetFromDB(LinkedList<IssuesModel> issues) {

                                    }

                                    @Override
                                    public void didSaveToDB() {

                                    }

                                    @Override
                                    public void didDeleteFromDB() {
                                        loadIssuesForProspekteFromDB(issue, loadingimage, noContent_textview, recyclerViewIssues);
                                    }
                                }, issueModel,mPref).execute();

                            }

                        })
                        .setNegativeButton("Nein", (DialogInterface dialog, int which1) -> {
                            dialog.cancel();
                        })
                        .show();
            }

        }
    }

    /**
     * Takes the document back from the view when m_doc has been dropped.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(m_doc == null){
            m_doc = pdf_view.PDFGetDoc();
        }
    }

    /**
     * Shows a spinner and loads the supplements of the issue in the background, then fills a
     * horizontal list and shows the empty-state text when there are none.
     */
    private void loadIssuesForProspekteFromDB(IssuesModel issue, ProgressBar loadingImage, TextView noContenttextview, RecyclerView recyclerViewIssues) {


        if (loadingImage != null) {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.setIndeterminate(true);
        }


        if(getContext() != null && getContext().getApplicationContext() != null) {

            new DBGettask(getContext().getApplicationContext(), (LinkedList<IssuesModel> issueModelList) -> {

                if(getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null){
                    return;
                }

                recyclerViewIssues.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

                IssueGridArrayAdapterConfig config = IssueGridArrayAdapterConfig.init(getContext().getApplicationContext(), issueModelList, this, false, true, true, true, false);
                prospekteAdapter = new IssueGridArrayAdapter(config);

                recyclerViewIssues.setAdapter(prospekteAdapter);

                if (loadingImage != null) {
                    loadingImage.setVisibility(View.GONE);
                    loadingImage.setIndeterminate(false);
                }



                recyclerViewIssues.setVisibility(View.VISIBLE);

                if (issueModelList.size() <= 0) {
                    noContenttextview.setVisibility(View.VISIBLE);
                } else {
                    noContenttextview.setVisibility(View.GONE);
                }


            }, issue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }



    }

    /**
     * Background load of one issue with pages and sections, followed by building elementsPageNo,
     * the per-page section lookup.
     */
    private static class DBLoadtask extends AsyncTask<Integer, Void, Void> {
        private IssuesModel mModel;
        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        int mIssueid;


        DBLoadtask(Context context, DBTaskDelegate delegate, int issueid)
        {
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            this.mIssueid = issueid;
        }

        @Override
        protected Void doInBackground(Integer... pAbfrage)
        {

            mModel = mDB.GetIssueByIDWithPagesAndSections(mIssueid);


            LinkedList<PageNoSectionsModel> pageNoList = new LinkedList<>();
            if(mModel != null && mModel.pages != null) {
                // For each page number from 1 to the number of pages, copies every section with
                // only its elements on that page; section ends up as the last section that had any
                // element there. Example: three pages and one section with elements on pages 1 and
                // 3 leave entries for pages 1 and 3 only.
                for (int i = 1; i <= mModel.pages.size(); i++) {

                    PageNoSectionsModel pageNoSections = new PageNoSectionsModel();
                    pageNoSections.pageno = i;

                    for (SectionModel sec : mModel.sections) {

                        // Sorts each section's elements by page number in place, so the copies
                        // keep that order.
                        sec.elements.sort((elm1, elm2) -> Integer.compare(elm1.pagenr, elm2.pagenr));

                        SectionModel section = new SectionModel();
                        section.sectionname = sec.sectionname;
                        section.sort = sec.sort;
                        section.active = sec.active;
                        section.elements = new LinkedList<PageElementModel>();

                        for (PageElementModel e : sec.elements) {
                            if (e.pagenr == pageNoSections.pageno) {
                                section.elements.add(e);
                                pageNoSections.section = section;
                            }

                        }
                    }

                    pageNoList.add(pageNoSections);
                }

                // Page numbers without any element are dropped.
                LinkedList<PageNoSectionsModel> newpageNoList = new LinkedList<>();
                for (PageNoSectionsModel model : pageNoList) {
                    if (model.section != null) {
                        newpageNoList.add(model);
                    }
                }
                mModel.elementsPageNo = newpageNoList;
            }




            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mDelegate != null) {
                mDelegate.didLoadIssue(mModel);
            }
        }


    }

    /**
     * Callbacks for the database tasks in this class; each task calls only one of them.
     */
    interface DBTaskDelegate
    {
        public void didLoadIssue(IssuesModel issue);
        void didLoadPageElementList(LinkedList<PageElementModel> pageElements, int mSize);
    }

    /**
     * Loads supplements: for an issue, each object in its "beilagen" JSON array names an id whose
     * first database match is kept; without an issue all supplements are requested with -1.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {
        private DBConnect mDB;
        private DBGetTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;
        private IssuesModel mIssue;

        DBGettask(Context context, DBGetTaskDelegate delegate, IssuesModel issue)
        {
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            this.mIssue = issue;

        }

        @Override
        protected Void doInBackground(String... params)
        {
            if(mIssue != null){
                mList = new LinkedList<>();
                JSONArray ids;
                try {
                    if (this.mIssue.beilagen == null || this.mIssue.beilagen.equalsIgnoreCase("[]") || this.mIssue.beilagen.equalsIgnoreCase("")) {
                        // keine Beilagen vorhanden
                    } else {
                        ids = new JSONArray(this.mIssue.beilagen);

                        for (int i = 0; i < ids.length(); i++) {
                            JSONObject item = ids.getJSONObject(i);
                            LinkedList<IssuesModel> tempList = mDB.GetBeilagen(item.getInt("id"));
                            if (tempList.size() > 0) {
                                IssuesModel tempModel = tempList.getFirst();
                                mList.add(tempModel);
                            }
                        }

                    }
                }catch (JSONException e){
                    // A malformed entry ends parsing; the supplements collected up to that point
                    // are still delivered.
                    e.printStackTrace();
                }
            }else{
                mList = mDB.GetBeilagen(-1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mDelegate != null) {
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * Receives the supplement list from DBGettask on the main thread.
     */
    interface DBGetTaskDelegate {
        public void didGetFromDB(LinkedList<IssuesModel> issueslist);
    }




}
