/*
 * Shows the pages of one issue in a ViewPager, with one child fragment per page that has section
 * elements, and hosts the popups opened from those pages: the page picker, the supplements
 * (Beilagen) list and the section filter. onCreate decides whether the issue must first be
 * downloaded (online and elements not yet loaded) or can be read from the database. Both the
 * download's finish callback and the database path end in loadIssueFromDB, whose result builds the
 * page picker and then the pager adapter. The last viewed page is stored per issue in the
 * "appconfig" preferences and restored when the adapter is attached, while the "myissue"
 * preference and the active sections, edited in the section popup, filter which pages the database
 * load keeps. Database work runs in AsyncTasks whose delegates update the views when they
 * complete.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapterConfig;
import de.obvenix.epaper.ArrayAdapter.IssuePagesGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.RubrikenListArrayAdapter;
import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Interfaces.CategorieDelegate;
import de.obvenix.epaper.Interfaces.IRubrikenDelegate;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;

import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Klasse AusgabenViewpage ist für die Seitenansicht innerhalb einer Ausgabe zuständig.
 * Über einen FragmentStatePagerAdapter wird die Darstellung der Seiten erreicht.
 * Außerdem werden in dieser Klasse die Popups aufgerufen.
 *
 */
public class AusgabenViewpager extends M31FragmentExt implements CategorieDelegate, IssueDelegate {

    private int siteindex;
    /**
     * Id of the issue shown; read from the second fragment argument, replaced by refreshIssue, and
     * used in the "lastsite_" preference key and in every database lookup of this class.
     */
    private int issueid;
    private ViewPager viewpager;
    private ProgressBar progressbar_horizontal, progressbar_circle, loadingimage;
    private TextView status_textview;
    private DBConnect mDB;
    private IssuesModel mIssue;
    /**
     * Page-picker popup; rebuilt around the shared popupView in each loadIssueFromDB result, so it
     * is null until the first database load has finished.
     */
    private PopupWindow popupWindow;
    private View popupView;
    private RelativeLayout loadScreenRelativeLayout;

    private OnFragmentInteractionListener mListener;

    /**
     * Set only by startDownload and kept so onDetach can stop a running download.
     */
    private BackgroundDownloader downloader;

    private AppConfig conf;

    private SharedPreferences mPref;
    /**
     * True when onCreate did not start a download (offline, no positive issue id, or elements
     * already loaded); onCreateView then loads the issue from the database instead of waiting for
     * the download.
     */
    private boolean loadFromDB = false;
    /**
     * Created in preparePagerAdapter; a value that survives a recreated view lets onCreateView
     * reattach it without loading again.
     */
    private AusgabePagerAdapter pagerAdapter;

    private TextView noContent_textview;
    private PopupWindow popupWindowBeilagen;
    private RecyclerView recyclerViewIssues;
    private IssueGridArrayAdapter prospekteAdapter;
    private SwipeRefreshLayout swipeContainer;
    private PopupWindow popupWindowMyIssue;
    private RubrikenListArrayAdapter rubrikenAdapter;
    private RecyclerView gridviewissuepages;

    /**
     * Raw fragment arguments: the first becomes siteindex, the second issueid.
     */
    private int mParam1, mParam2;

    /**
     * Diese Funktion startet den Download einer Ausgabe
     */
    @Override
    public void refreshIssue(int issueid) {
        // issueid must be set first because startDownload hands it to the downloader and, on
        // completion, to loadIssueFromDB.
        this.issueid = issueid;
        startDownload();
    }

    /**
     * Diese Funtion öffnet die Ausgabe in der eingestellten Standardansicht
     */
    @Override
    public void openLegacyIssue(int catid_standardview) {
        // The stored default 0 pops this fragment off the back stack; 1 opens the PDF view at the
        // page shown; any other value does nothing.
        int standardview = mPref.getInt("standardview", 0);
        // Standardansicht
        if (standardview == 0) {
            if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else if (standardview == 1) { // PDF-Ansicht
            if (mListener != null) {
                // getCurrentItem indexes elementsPageNo, the same list the pager adapter counts,
                // so the page number passed on is the one on screen.
                mListener.runFragment(einzelseite_pdf_ansicht.class, catid_standardview
                        , mIssue.elementsPageNo.get(viewpager.getCurrentItem()).pageno, mIssue);
            }
        }

    }

    /**
     * Diese Funktion ruft das Popup für diese Prospekte auf
     */
    @Override
    public void openProspekte(int siteindex) {

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // fillAfter keeps the pager faded until the dismiss listener below plays the fade-in.
            Animation anim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            anim.setFillAfter(true);
            viewpager.startAnimation(anim);
            if (mListener != null) {

                View view = View.inflate(getContext().getApplicationContext(), R.layout.fragment_prospekte, null);
                // The popup is rebuilt on every call: full width, 420 dp high, anchored at the
                // bottom of the pager.
                popupWindowBeilagen = new PopupWindow(
                        view, LayoutParams.MATCH_PARENT, M31Utils.convertDpToPixels(420, getContext().getApplicationContext()));
                popupWindowBeilagen.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                // Outside-touchable and focusable, so a touch outside closes it and the dismiss
                // listener fades the pager back in.
                popupWindowBeilagen.setOutsideTouchable(true);
                popupWindowBeilagen.setFocusable(true);
                popupWindowBeilagen.update();
                popupWindowBeilagen.setOnDismissListener(() -> {
                    Animation fadeIn = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                    fadeIn.setFillAfter(true);
                    viewpager.startAnimation(fadeIn);
                });

                popupWindowBeilagen.showAtLocation(viewpager, Gravity.BOTTOM, 0, 0);

                // Stored in fields rather than locals because onItemClick reloads the same list
                // into these views after a deletion.
                recyclerViewIssues = view.findViewById(R.id.recyclerViewIssues);
                swipeContainer = view.findViewById(R.id.swipeContainer);
                loadingimage = view.findViewById(R.id.loadingimage);
                noContent_textview = view.findViewById(R.id.noContent_textview);

                // Beilagen laden
                loadIssuesForProspekteFromDB(mIssue, loadingimage, noContent_textview, recyclerViewIssues);

                // The swipe spinner stops at once; the list's own progress bar shows the reload
                // instead. Offline, the swipe does nothing.
                swipeContainer.setOnRefreshListener(() -> {
                    swipeContainer.setRefreshing(false);
                    // Nur mit Internetverbindung neu laden
                    if ((getContext() != null) && (getContext().getApplicationContext() != null)) {
                        if (M31Utils.isOnline(getContext().getApplicationContext())) {
                            // Hidden until the reload callback in loadIssuesForProspekteFromDB
                            // shows it again.
                            recyclerViewIssues.setVisibility(View.GONE);
                            loadIssuesForProspekteFromDB(mIssue, loadingimage, noContent_textview, recyclerViewIssues);
                        }
                    }
                });

            }
        }
    }

    /**
     * Diese Funktion öffnet die Anzeige der Seiten und somit das Popup
     */
    @Override
    public void openPages(int siteindex) {

        if (getContext() != null && getContext().getApplicationContext() != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            anim.setFillAfter(true);
            viewpager.startAnimation(anim);
            // popupWindow exists only after loadIssueFromDB has delivered pages; before that only
            // the fade-out runs.
            if (popupWindow != null) {
                popupWindow.showAtLocation(viewpager, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * Diese Funktion öffnet den Einstellungsbereich
     */
    @Override
    public void openMyIssuePopup(final int pageno, ImageView currentImageview) {
        // A new popup is built on each call, 350 dp wide, anchored at the top-left of the tapped
        // image with a 130 dp vertical offset.
        View popupview = getLayoutInflater().inflate(R.layout.my_issue_flyout, null);
        popupWindowMyIssue = new PopupWindow(popupview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindowMyIssue.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        if (getContext() != null && getContext().getApplicationContext() != null) {
            popupWindowMyIssue.setWidth(
                    M31Utils.convertDpToPixels(350, getContext().getApplicationContext()));
        }

        popupWindowMyIssue.setOutsideTouchable(true);
        popupWindowMyIssue.setFocusable(true);
        popupWindowMyIssue.update();
        // Dismissing reloads the issue because DBLoadtask applies the "myissue" switch and the
        // section active flags changed in this popup; without the reload the pager would keep the
        // old page set.
        popupWindowMyIssue.setOnDismissListener(() -> {
            if ((getContext() != null) && (getContext().getApplicationContext() != null)) {
                Animation anim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                anim.setFillAfter(true);
                viewpager.startAnimation(anim);

                loadIssueFromDB(mIssue.id);
            }
        });

        Switch aSwitch = popupview.findViewById(R.id.my_issue_switch);
        ListView myissueslistview = popupview.findViewById(R.id.myissueslistview);

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // The adapter lists the sections of issueid without their page elements; its delegate
            // refetches that list from the database whenever a section's status changes.
            rubrikenAdapter = new RubrikenListArrayAdapter(getContext().getApplicationContext()
                    , mDB.getSectionsWithoutPageElements(issueid), new IRubrikenDelegate() {
                @Override
                public void onRubrikenStatusChanged() {
                    // Es wurde etwas geändert, die Rubriken neu laden
                    rubrikenAdapter.setNewList(mDB.getSectionsWithoutPageElements(issueid));
                    rubrikenAdapter.notifyDataSetChanged();
                }
            });
            // List and switch both start from the stored "myissue" flag, which defaults to false.
            rubrikenAdapter.setListEnabled(mPref.getBoolean("myissue", false));
            aSwitch.setChecked(mPref.getBoolean("myissue", false));
            // The flag is written at once, but it only changes the shown pages after the popup is
            // dismissed and the issue reloaded.
            aSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mPref.edit().putBoolean("myissue", isChecked).apply();

                if (!isChecked) {
                    myissueslistview.setEnabled(false);
                    aSwitch.setAlpha(0.7f);
                    if (rubrikenAdapter != null) rubrikenAdapter.setListEnabled(false);
                } else {
                    myissueslistview.setEnabled(true);
                    aSwitch.setAlpha(1f);
                    if (rubrikenAdapter != null) rubrikenAdapter.setListEnabled(true);
                }
            });

            myissueslistview.setAdapter(rubrikenAdapter);

            Animation anim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadeout);
            anim.setFillAfter(true);
            viewpager.startAnimation(anim);

            popupWindowMyIssue.showAtLocation(currentImageview
                    , Gravity.TOP|Gravity.START
                    , M31Utils.convertDpToPixels(0, getContext().getApplicationContext())
                    , M31Utils.convertDpToPixels(130, getContext().getApplicationContext()));
        }
    }


    /**
     * Öffnet die Ausgabe oder den Abo-Dialog und schließt danach das Beilagen-Popup
     */
    private void isAccessGranted(boolean canShow, IssuesModel issueString) {
        // canShow opens the PDF view with the issue's id and page 0, otherwise the host shows the
        // subscription dialog; the supplements popup is dismissed in both cases, so this is
        // reached only from the list that popup hosts.
        if (canShow) {
            // Ausgabe ansehen
            if (mListener != null) {
                mListener.runFragment(einzelseite_pdf_ansicht.class, issueString.id
                        , 0, issueString);
            }
        } else {
                // E-Paper Abo notwendig ! abo-dialog
                if (mListener != null) {
                    mListener.openAboDialog(issueString);
                }
        }
        popupWindowBeilagen.dismiss();
    }

    /**
     * Diese Funktion wird aufgerufen wenn eine Berechtigung nicht gegeben ist
     */
    private void noEntitlement() {
        // A plain dialog; unlike isAccessGranted it leaves the supplements popup open.
        new AlertDialog.Builder(getActivity())
                .setTitle("Berechtigung")
                .setMessage("Leider fehlen Ihnen die nötige Berechtigung, diese Ausgabe zu lesen")
                .setNegativeButton("Ok", (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Called by the supplements list adapter: cardType 0 opens the tapped issue after an
     * authorization check, 2 asks before deleting it, and other values are ignored.
     */
    @Override
    public void onItemClick(IssuesModel issueModel, Integer cardType, ProgressBar pb, ImageView imageview) {
        // Ausgabe ansehen
        if (cardType == 0) {
            // Berechtigungen prüfen
            if (getContext() != null && getContext().getApplicationContext() != null) {
                IssueViewAuthorization authorizationService = new IssueViewAuthorization(getContext().getApplicationContext());
                // Result 0, or any result on an issue without paywall, opens it; with paywall, 2
                // shows the missing-entitlement dialog and any other nonzero value leads to the
                // subscription dialog. Example: result 2 with paywall false still opens the issue.
                int authResult = authorizationService.UserIssueAuth(issueModel);
                // Nur Ausgaben hinter der Paywall benötigen eine Berechtigung
                if (authResult != 0 && issueModel.paywall) {
                    if (authResult == 2) {
                        // Nutzer hat nicht die Zugriffsberechtigung für die Ausgabe
                        noEntitlement();
                    } else {
                        // benötigt ein E-Paper Abo für den Zugriff
                        isAccessGranted(false, issueModel);
                    }
                } else {
                    // hat den Zugriff und darf die Ausgabe ansehen
                    isAccessGranted(true, issueModel);
                }
            }
        } else if (cardType == 2) {
            // Ausgabe löschen
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (dialog, which) -> {
                            // Ausgabe soll gelöscht werden
                            if (getContext() != null && getContext().getApplicationContext() != null) {
                                // Ladebalken anzeigen
                                if (pb != null && imageview != null) {
                                    // The card's image is swapped for its progress bar while the
                                    // delete runs; the list reload afterwards rebuilds the cards.
                                    pb.setVisibility(View.VISIBLE);
                                    imageview.setVisibility(View.GONE);
                                }
                                // Ausgabe aus Datenbank löschen
                                new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                    // Only the delete completion is used: it reloads the
                                    // supplements list into the popup's views.
                                    @Override
                                    public void didDeleteFromDB() {
                                        // Beilagen neu laden
                                        loadIssuesForProspekteFromDB(mIssue, loadingimage, noContent_textview, recyclerViewIssues);
                                    }

                                    @Override
                                    public void didGetFromDB(LinkedList<IssuesModel> alleausgaben) {

                                    }

                                    @Override
                                    public void didSaveToDB() {

                                    }
                                }, issueModel, mPref).execute();
                            }
                        })
                        .setNegativeButton("Nein", (dialog, which) -> dialog.cancel())
                        .show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments both stay 0, and issueid 0 never triggers a download below.
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // Datenbank und Verbindung initialisieren
        DBConnect.initialize(getContext().getApplicationContext());
        // initialize must precede getInstance; each task constructor repeats the same pair.
        mDB = DBConnect.getInstance();
        conf = new AppConfig();
        // Initialisiere alle wichtigen Elemente, welche nicht asynchron geladen werden
        mIssue = (IssuesModel) mObject;
        siteindex = mParam1;
        issueid = mParam2;
        // mPref must be set before startDownload, which reads the "komplettpaketladen" flag from
        // it.
        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        if (M31Utils.isOnline(getContext().getApplicationContext())) {
            // A download starts only when online, with a positive id and page elements not yet in
            // the database; every other case leaves loading to onCreateView through loadFromDB.
            if ((issueid > 0) && (!mDB.isElementsLoad(issueid)) ) {
                startDownload();
            } else {
                loadFromDB = true;
            }
        } else {
            loadFromDB = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ausgaben_viewpager, container, false);
        viewpager = view.findViewById(R.id.viewpager);
        progressbar_horizontal = view.findViewById(R.id.progressbar_horizontal);
        progressbar_circle = view.findViewById(R.id.progressbar_circle);
        loadScreenRelativeLayout = view.findViewById(R.id.loadScreenLinearLayout);
        status_textview = view.findViewById(R.id.status_textview);

        // Layout für das Popup der Seitenauswahl
        popupView = inflater.inflate(R.layout.popuppdfsite_layout, container, false);
        // The page grid is inflated now but wrapped in popupWindow only once loadIssueFromDB has
        // the pages.
        gridviewissuepages = popupView.findViewById(R.id.gridviewissuepages);

        // The load screen stays until setPagerAdapter or preparePagerAdapter hides it.
        loadScreenRelativeLayout.setVisibility(View.VISIBLE);

        if (getContext() != null && getContext().getApplicationContext() != null) {
            // Three cases: a saved issue shows a spinner while it loads; unsaved and offline shows
            // a message without progress; unsaved and online leaves the screen to the download
            // started in onCreate, whose callbacks drive the progress bar.
            boolean issueIsSaved = mDB.isIssueSaved(issueid);
            if (issueIsSaved) { // Issue schon geladen
                // Kann direkt angezeigt werden
                viewpager.setVisibility(View.GONE);

                progressbar_horizontal.setVisibility(View.GONE);

                status_textview.setText("Lade Ausgabe vom Gerät!");
                progressbar_circle.setVisibility(View.VISIBLE);
                progressbar_circle.setIndeterminate(true);

                // After a download start (loadFromDB false) with no adapter yet, setPagerAdapter
                // meets a null adapter and changes nothing, so the download's finish callback
                // builds the view; an adapter kept from an earlier view is reattached directly.
                if (!loadFromDB || (pagerAdapter != null)) {
                    // Bereitet die Ansicht (Endgültig) vor
                    setPagerAdapter();
                } else {
                    // Lädt die Ausgabe aus der Datenbank
                    loadIssueFromDB(issueid);
                }
            } else if (!M31Utils.isOnline(getContext().getApplicationContext())) { // Issue noch nicht geladen, Offline
                status_textview.setText("Sie haben die Ausgabe noch nicht geladen! Zum Laden der Ausgabe brauchen" +
                        " Sie eine aktive Internetverbindung!");
                progressbar_horizontal.setVisibility(View.GONE);
                progressbar_circle.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {

        // Any running download is stopped before the references its callbacks use are cleared.
        if (downloader != null) downloader.stopAll();

        mListener = null;
        pagerAdapter = null;
        mObject = null;
        mIssue = null;
        mDB = null;
        viewpager = null;

        super.onDetach();
        System.gc();
    }

    @Override
    public void onDestroy() {
        // Clears the same references as onDetach but does not touch the downloader.
        mListener = null;
        pagerAdapter = null;
        mObject = null;
        mIssue = null;
        viewpager = null;
        mDB = null;
        super.onDestroy();
        System.gc();
    }

    /**
     * Lädt eine Ausgabe mit Seiten und Rubriken aus der Datenbank.
     */
    private static class DBLoadtask extends AsyncTask<Integer, Void, Void> {
        /**
         * Being static, the task holds no reference to the fragment; its result reaches the
         * fragment only through the delegate.
         */
        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private IssuesModel mModel;
        private int mIssueid;
        private SharedPreferences mPref;

        public DBLoadtask(Context context, DBTaskDelegate delegate, int issueid, SharedPreferences mPref) {
            this.mDelegate = delegate;
            DBConnect.initialize(context);
            this.mDB = DBConnect.getInstance();
            this.mIssueid = issueid;
            this.mPref = mPref;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // Lade die gewünschte Ausgabe mit den Seiten und den Rubriken aus Datenbank
            mModel = mDB.GetIssueByIDWithPagesAndSections(mIssueid);
            if (mModel != null) {
                // Überschreibe ggf. die Pages, wenn nur gewisse dargestellt werden sollen
                LinkedList<IssuePagesModel> newList = new LinkedList<>();
                // With "myissue" on, a page is kept once for each active section whose name equals
                // its pageSection, ignoring case; otherwise every page is kept in its stored
                // order.
                if ((mPref != null) && (mPref.getBoolean("myissue", false))) {
                    LinkedList<SectionModel> tmpSectionsWithoutPageelements = mDB.getSectionsWithoutPageElements(this.mIssueid);
                    // übernimm nur die pages, deren Rubrik aktiv ist
                    for (IssuePagesModel page : mModel.pages)
                        for (SectionModel section : tmpSectionsWithoutPageelements) {
                            if (page.pageSection.equalsIgnoreCase(section.sectionname) && section.active) {
                                newList.add(page);
                            }
                        }
                } else {
                    if(mModel != null) {
                        newList = mModel.pages;
                    }
                }
                // One entry per kept page. Example: pages 1, 2, 3; section A has elements on pages
                // 1 and 3, section B on page 3. Page 1 gets a copy of A holding its page-1
                // element, page 2 gets no section, page 3 ends with B holding only B's page-3
                // element.
                LinkedList<PageNoSectionsModel> entries = new LinkedList<>(); // Hole mir die Inhalte
                for (int x = 0; x < newList.size(); x++) {
                    PageNoSectionsModel entry = new PageNoSectionsModel();
                    entry.pageno = newList.get(x).pageno;

                    //Sektion holen
                    for (SectionModel section : mModel.sections) {
                        // Sortiere die Elemente in der Sektion (Rubrik)
                        section.elements.sort(Comparator.comparingInt((o) -> o.pagenr));
                        // Sektion kopieren aber ohne die Elemente (Inhalte)
                        // Nur Die PageElemente mit der gleichen Pagenr anhängen
                        SectionModel section_entry = new SectionModel();
                        section_entry.sectionname = section.sectionname;
                        section_entry.sort = section.sort;
                        section_entry.active = section.active;
                        section_entry.elements = new LinkedList<>();

                        for (PageElementModel element : section.elements) {
                            if (element.pagenr == entry.pageno) {
                                section_entry.elements.add(element);
                                // Each later section with an element on this page overwrites
                                // entry.section, so only the last such section in mModel.sections
                                // order remains.
                                entry.section = section_entry;
                            }
                        }
                    }
                    entries.add(entry);
                }
                // Hole nur die entries, welche auch Kinder besitzen
                LinkedList<PageNoSectionsModel> entries2 = new LinkedList<>();
                // Pages without any section element are dropped; the remaining list defines the
                // pager's positions and count.
                for (PageNoSectionsModel page : entries) {
                    if (page.section != null) {
                        // Es ist eine seite für eine Rubrik mit Elementen
                        entries2.add(page);
                    }
                }
                // AusgabePagerAdapter, the page picker and the lastsite lookup all index into this
                // list.
                mModel.elementsPageNo = entries2;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mDelegate != null) {
                // Runs on the UI thread and hands over the model, which may be null.
                mDelegate.didLoadIssue(mModel);
            }
        }
    }

    /**
     * Result callback of DBLoadtask, implemented inline in loadIssueFromDB.
     */
    interface DBTaskDelegate {
        void didLoadIssue(IssuesModel model);
    }

    /**
     * Diese Klasse wird verwendet, um die Prospekte zu laden.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {
        // Klasse zum Laden von Daten
        private LinkedList<IssuesModel> mList;
        /**
         * Issue whose supplements are listed; null lists every supplement.
         */
        private IssuesModel mIssue;

        private DBConnect mDB;
        private DBGetTaskDelegate mDelegate;

        public DBGettask(Context context, DBGetTaskDelegate delegate, IssuesModel issue) {
            this.mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            this.mIssue = issue;
        }

        // nur beachten, welche als beilage hinterlegt sind
        @Override
        protected Void doInBackground(String... strings) {
            // Lade die Ausgaben - Liste aus der Datenbank
            if (mIssue != null) {
                mList = new LinkedList<>();
                try {
                    // mList already starts empty, so a missing, empty or "[]" supplement list
                    // yields an empty result rather than null.
                    if (mIssue.beilagen  == null) {
                        return null;
                    }
                    if ((mIssue.beilagen.equalsIgnoreCase("[]")
                            || (mIssue.beilagen.equalsIgnoreCase(""))
                    )) {
                       return null;
                    }
                    // beilagen is parsed as a JSON array of objects with an "id" field; each id is
                    // looked up and only the first matching issue is added, ids without a match
                    // are skipped. A JSONException stops parsing but keeps the issues already
                    // added.
                    JSONArray ja = new JSONArray(mIssue.beilagen);
                    for (int i = 0; i < ja.length(); i++) {

                        JSONObject object = ja.getJSONObject(i);
                        LinkedList<IssuesModel> tmpList = mDB.GetBeilagen(object.getInt("id"));
                        if (tmpList.size() > 0) {
                            IssuesModel tmpModel = tmpList.getFirst();
                            mList.add(tmpModel);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Wenn keine ausgabe übergeben wird, werden alle vorhandenen beilagen geladen
                mList = mDB.GetBeilagen(-1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Delivered on the UI thread; the delegate is the lambda in
            // loadIssuesForProspekteFromDB.
            if (mDelegate != null) mDelegate.didGetFromDB(mList);
        }
    }

    interface DBGetTaskDelegate {
        void didGetFromDB(LinkedList<IssuesModel> alleausgaben);
    }



    // Lädt Ausgabe aus Datenbank und bereitet sie für das Display auf
    private void loadIssueFromDB(int id_issue) {
        // Lade die Ausgabe asynchron vgl. bei startDownload
        if ((mIssue != null) && (getContext() != null) && (getContext().getApplicationContext()  != null)) {
            new DBLoadtask(getContext().getApplicationContext(), new DBTaskDelegate() {


                @Override
                public void didLoadIssue(IssuesModel model) {
                    // Zugew. Model mit geladenem Model überschreiben
                    if ((getContext() != null) && getContext().getApplicationContext() != null) {

                        // The loaded model, including its computed elementsPageNo, replaces the
                        // one passed in before anything below reads it.
                        mIssue = model;
                        // Pagesauswahl darstellen
                        LinkedList<IssuePagesModel> newRubrikenPfad = new LinkedList<>();
                        if ((null != mIssue) && (null != mIssue.pages)) {

                            // Es sind Seiten vorhanden hole nun die Rubriken bzw. die Seiten
                            int interstitials = 0;
                            // Worked example: pages 1, 2, 3, 4 with page 2 of pageType 1 give
                            // displaypageno 1, 1, 2, 3, so the interstitial shares the number of
                            // the page before it.
                            for (IssuePagesModel model1 : mIssue.pages) {
                                // printed page number: interstitial pages (pageType 1) are not counted
                                if (model1.pageType == 1) {
                                    interstitials++;
                                }
                                model1.displaypageno = model1.pageno - interstitials;
                                // Only pages present in elementsPageNo enter the picker. Both
                                // lists follow the order of mIssue.pages, so with unique page
                                // numbers picker position i equals pager position i, which the
                                // click handler relies on.
                                for (PageNoSectionsModel pageele : mIssue.elementsPageNo) {
                                    if (model1.pageno == pageele.pageno) {
                                        newRubrikenPfad.add(model1);
                                    }
                                }
                            }

                            // Die anzuzeigenden Seiten dem Adapter übergeben
                            IssuePagesGridArrayAdapter adapter = new IssuePagesGridArrayAdapter(getContext().getApplicationContext(), newRubrikenPfad, true, mIssue.id);
                            gridviewissuepages.setAdapter(adapter);
                            adapter.setOnItemClickListener(new IssuePagesGridArrayAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // Jumps without animation, then closes the picker, whose
                                    // dismiss listener fades the pager back in.
                                    viewpager.setCurrentItem(position, false);
                                    popupWindow.dismiss();
                                }
                            });

                            // A single row scrolling horizontally.
                            StaggeredGridLayoutManager gridlayoutmanager = new StaggeredGridLayoutManager(1,
                                    StaggeredGridLayoutManager.HORIZONTAL);
                            gridviewissuepages.setLayoutManager(gridlayoutmanager);

                            // Recreated around the same popupView on each load, 240 dp high, so
                            // openPages always shows the latest page set.
                            popupWindow = new PopupWindow(
                                    popupView, LayoutParams.MATCH_PARENT, M31Utils.convertDpToPixels(240, getContext().getApplicationContext()));
                            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                            popupWindow.setOutsideTouchable(true);
                            popupWindow.setFocusable(true);
                            popupWindow.update();
                            popupWindow.setOnDismissListener(() -> {
                                if ((getContext() != null) && (getContext().getApplicationContext() != null)) {
                                    Animation anim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fadein);
                                    anim.setFillAfter(true);
                                    viewpager.startAnimation(anim);
                                }
                            });
                        }
                        // Bereite Pager Adapter vor
                        preparePagerAdapter();
                    }
                }
            }, id_issue, mPref).execute();

        }
    }

    // Bereitet die ViewPageransicht für das Displaylayout vor
    private void preparePagerAdapter() {

        // The pager is shown before the isAdded check; a detached fragment stops here because
        // getChildFragmentManager requires an attached fragment.
        viewpager.setVisibility(View.VISIBLE);
        if (!isAdded()) return;

        // Passing this as CategorieDelegate lets each page fragment call back into this fragment
        // through the delegate methods it implements.
        pagerAdapter = new AusgabePagerAdapter(getChildFragmentManager(), mIssue, this);
        setPagerAdapter();
        loadScreenRelativeLayout.setVisibility(View.GONE);
    }

    // Stellt die Darstellung zur Endgültigen Anzeige des Viewpagers vor
    private void setPagerAdapter() {
        // Both checks let this run from onCreateView before any adapter exists; then nothing
        // changes and the load screen stays.
        if (viewpager != null) {
            if (pagerAdapter != null) {
                viewpager.setAdapter(pagerAdapter);
                // A listener is added on each call; each one stores the selected page under
                // "lastsite_" plus the issue id.
                viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Every selection hides the load screen and records the page number, not
                        // the position, so the page can still be found after the section filter
                        // changes the page set.
                        loadScreenRelativeLayout.setVisibility(View.GONE);
                        // Setze lastsite
                        mPref.edit().putInt("lastsite_" + issueid, pagerAdapter.mIssuemodel.elementsPageNo.get(position).pageno).apply();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // Suche nach dem Wert in Preferences
                int lastsite = mPref.getInt("lastsite_" + issueid, 1);
                // Überprüfe ob lastsite auf eine Seite verweist und wenn ja scrolle direkt dahin
                if (lastsite > 0) {
                    // Hole dir den Index von lastsite und nutze diesen Index statt lastsite
                    int counter = 0;
                    // Converts the stored page number into a pager position. Example: page numbers
                    // 2, 5, 7 and lastsite 5 give position 1; lastsite 4 is not found and falls
                    // back to 0. Without a stored value the default 1 is searched.
                    boolean found = false;
                    for (PageNoSectionsModel page : mIssue.elementsPageNo) {
                        if (page.pageno == lastsite) {
                            found = true;
                            break;
                        }
                        counter++;
                    }
                    // Seite nicht gefunden: zur ersten Seite
                    if (!found) {
                        counter = 0;
                    }
                    final int finalcounter = counter;
                    // Posted to the current thread's looper so the jump runs after the adapter has
                    // been applied; a changed position also fires onPageSelected, which rewrites
                    // lastsite.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            viewpager.setCurrentItem(finalcounter, true);
                        }
                    });
                }
                // Sobald die Seite gefunden wurde, können die Ladeanzeigen im Bild entfernt werden
                viewpager.setVisibility(View.VISIBLE);
                if (loadScreenRelativeLayout != null) {
                    loadScreenRelativeLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds the model whose elementsPageNo sets the page count; the listener in setPagerAdapter
     * reads that same model through mIssuemodel.
     */
    private class AusgabePagerAdapter extends FragmentStatePagerAdapter {
        IssuesModel mIssuemodel;
        CategorieDelegate mCatDelegate;

        AusgabePagerAdapter(FragmentManager fm, IssuesModel mIssuemodel, CategorieDelegate catDelegate) {
            super(fm);
            this.mIssuemodel = mIssuemodel;
            this.mCatDelegate = catDelegate;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment per position; FragmentStatePagerAdapter releases pages that leave the
            // offscreen range and may call getItem again for the same position.
            uebersicht_aktuelle_ausgabe dokumentenSeite = new uebersicht_aktuelle_ausgabe();
            dokumentenSeite.setIssue(mIssuemodel, position);
            dokumentenSeite.setCatDelegate(mCatDelegate);
            return dokumentenSeite;
        }

        @Override
        public int getCount() {
            // The count equals the filtered page list, so positions 0 to size-1 map onto
            // elementsPageNo.
            return mIssuemodel.elementsPageNo.size();
        }
    }


    private void startDownload() {

        // The null checks allow a call from onCreate, before onCreateView has inflated the views;
        // later calls return the screen to its loading state.
        if(loadScreenRelativeLayout != null) loadScreenRelativeLayout.setVisibility(View.VISIBLE);
        if (viewpager != null) viewpager.setVisibility(View.GONE);
        if (progressbar_horizontal != null) progressbar_horizontal.setVisibility(View.VISIBLE);

        // Starte den Ladevorgang
        int loadAllFiles = 1;
        // The downloader receives 256 when "komplettpaketladen" is on, which is the default, and 1
        // otherwise.
        if (mPref.getBoolean("komplettpaketladen", true)) {
            loadAllFiles = 256;
        }
        if ((getContext() != null) && (getContext().getApplicationContext() != null)) {
            // Kept in downloader so onDetach can stop it; the UI callbacks switch to the UI thread
            // through the activity and return early when the fragment has none.
            downloader = new BackgroundDownloader(getContext().getApplicationContext(), issueid, loadAllFiles, new AusgabeDownloadDelegate() {
                @Override
                public void downloadProgressChanged(final double percent) {
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(() -> {
                        if ((progressbar_horizontal != null) && (status_textview != null)) {
                            if (progressbar_circle.getVisibility() == View.VISIBLE)
                                progressbar_circle.setVisibility(View.GONE);

                            // Percent is truncated to an int, e.g. 42.7 becomes 42; the first
                            // progress report also hides the spinner.
                            progressbar_horizontal.setProgress((int) percent);

                            status_textview.setText("Ausgabe wird heruntergeladen!");
                        }
                    });
                }

                @Override
                public void unzipStart() {
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(() -> {
                        if (status_textview != null) {
                            if (progressbar_circle.getVisibility() == View.GONE)
                                progressbar_circle.setVisibility(View.VISIBLE);

                            status_textview.setText("Ausgabe wird aufbereitet!");
                        }
                    });
                }

                @Override
                public void allTaskFinished() {
                    // Leite nun zur View der geladenen Ausgabe um
                    loadIssueFromDB(issueid);
                }

                @Override
                public void error(Exception e) {
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(() -> {
                        if (status_textview != null) {
                            // Fehler ausgeben
                            status_textview.setText("Fehler: " + e.getMessage());
                            // Both progress indicators are hidden and the exception message stays
                            // in the status text.
                            progressbar_circle.setVisibility(View.GONE);
                            progressbar_horizontal.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void startDelete() {
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(() -> {
                        if (status_textview != null) {
                            if (progressbar_circle.getVisibility() == View.GONE)
                                progressbar_circle.setVisibility(View.VISIBLE);

                            status_textview.setText("Laden wird vorbereitet...");
                        }
                    });
                }

                @Override
                public void endDelete() {

                }
            });
            // Starts the download; results arrive only through the callbacks above.
            downloader.holeAusgabenPaket();
        }
    }

    // Lade die Beilagen der Ausgabe asynchron aus der Datenbank und zeige sie an.
    private void loadIssuesForProspekteFromDB(IssuesModel currentmodel, ProgressBar progressbar, TextView no_results, RecyclerView recyclerViewIssues) {
        // The indeterminate bar runs until the task's callback hides it.
        if (progressbar != null) {
            progressbar.setVisibility(View.VISIBLE);
            progressbar.setIndeterminate(true);
        }
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in parallel instead of
        // queuing behind tasks started with execute(), which share one serial executor.
        if ((getContext() != null) && (getContext().getApplicationContext() != null)) {
            // Starte das Asynctask, welches die Ausgaben aus der Datenbank holt
            new DBGettask(getContext().getApplicationContext(), issueModelList -> {
                // The context is checked again because the fragment may have been detached while
                // the task ran.
                if ((getContext() != null) && (getContext().getApplicationContext() != null)) {
                    if (getContext().getApplicationContext().getFilesDir() != null) {

                        LinearLayoutManager horizontalLayoutManagaer
                                = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                        recyclerViewIssues.setLayoutManager(horizontalLayoutManagaer);

                        // this is passed as the issue delegate, so taps on the supplement cards
                        // arrive in onItemClick.
                        IssueGridArrayAdapterConfig config = IssueGridArrayAdapterConfig.init(
                                getContext().getApplicationContext(),
                                issueModelList,
                                this,
                                false,
                                true,
                                true,
                                true,
                                false);
                        prospekteAdapter = new IssueGridArrayAdapter(config);
                        recyclerViewIssues.setAdapter(prospekteAdapter);

                        // Ladebalken verstecken, Hinweis zeigen falls keine Ausgaben geladen wurden
                        if (progressbar != null) {
                            progressbar.setVisibility(View.GONE);
                            progressbar.setIndeterminate(false);
                        }
                        recyclerViewIssues.setVisibility(View.VISIBLE);
                        // An empty result shows the no-results text while the empty list stays
                        // visible.
                        if (issueModelList.size() <= 0) {
                            no_results.setVisibility(View.VISIBLE);
                        } else {
                            no_results.setVisibility(View.GONE);
                        }
                    }
                }

            }, currentmodel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
