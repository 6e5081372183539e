/*
 * Builds the e-paper start page: a single-column RecyclerView whose adapter is filled by several
 * parallel network requests and by the local issue database. onCreate starts the issue-list fetch
 * and, through loadStartPageRows, five more requests (homepage row structure, feature flags,
 * ticker, videos, galleries). Each of these callbacks, and the database read of issues, hands its
 * result to the adapter and sets one slot of taskready; the loading spinner is replaced by the
 * list only once all six slots are true. Fetched issue JSON is parsed, saved to the database and
 * then read back, so the adapter's issues come from the stored copy, and network or parse errors
 * fall back to that copy. Taps on issues pass paywall and device-session checks before the
 * activity listener opens a reader fragment, and AppController can restart the whole load through
 * reloadIssues.
 */
package de.obvenix.epaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.StartPageGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.IStartPageItem;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.M31JsonArrayFetchDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.TickerModel;
import de.obvenix.epaper.Models.VideoModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.ImageDownloader;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31JsonArrayFetch;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own delegate for the issue-list JSON fetch, for preview image downloads, for item
 * clicks coming from the adapter and for reload requests registered with AppController.
 */
public class StartPage extends M31FragmentExt implements M31JsonFetchDelegate, IPictureDownloader, IssueDelegate, IStartPageItem, IIssuesReload{

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "frag_args_1_string";
    private static final String ARG_PARAM2 = "frag_args_2_string";

    /**
     * Indeterminate spinner shown while loading; it is null until onCreateView has inflated the
     * layout, so every use is null-checked.
     */
    private ProgressBar loadingimage;
    /**
     * Completion flags for the six start-page loads: 0 homepage row structure, 1 ticker, 2 videos,
     * 3 galleries, 4 issues read from the database, 5 feature config. A slot is set on success and
     * on error alike, so a failed request does not keep the spinner up.
     */
    private boolean [] taskready = new boolean[6];
    private Integer mParam1;
    private Integer mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Last issue list read from the database; it is only assigned when that list has at least one
     * entry, so non-null implies non-empty, which onCreateView relies on when it calls getFirst.
     * Cleared in onDetach and onDestroy.
     */
    private LinkedList<IssuesModel> mIssueList;
    /**
     * Copies of the latest parsed ticker, video and gallery lists; the adapter receives the same
     * list objects.
     */
    private LinkedList<TickerModel> mTickerList;
    private LinkedList<VideoModel> mVideoList;
    private LinkedList<GallerieModel> mGalleryList;

    /**
     * The appconfig preferences hold the default edition, the preferred reader view and the riddle
     * flag; the deviceconfig preferences supply the text of the session-limit dialog.
     */
    private AppConfig conf;
    private SharedPreferences mPref;
    private SharedPreferences mPrefDeviceConfig;
    private DBConnect mDB;

    /**
     * The grid's layout manager is rebuilt in setConfiguration; the adapter is created in onCreate
     * and outlives the view until onDetach or onDestroy nulls it.
     */
    private RecyclerView recyclerViewStart;
    private GridLayoutManager gridLayoutManager;
    private StartPageGridArrayAdapter mStartPageAdapter;

    /**
     * Values compared with the "status" field of the device-session responses; any other status
     * leaves the user without an opened issue and without a dialog.
     */
    private int REQUEST_SUCCESS = 0x0101;
    private int REQUEST_FAILURE = 0x1000;

    public StartPage() {
        // Required empty public constructor
    }

    /**
     * Runs after onAttach, so mListener is already set when the adapter is constructed here. Data
     * loading starts in this method, before any view exists, and the callbacks store results in
     * the adapter so they survive until onCreateView attaches it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }
        // The database singleton must be initialized with the application context before
        // getInstance can return it.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        conf = new AppConfig();

        // Registers this fragment so AppController can call reloadIssues; onDestroy removes the
        // registration only if it still points to this instance.
        AppController.mIssueReloadDelegate = this;

        if (loadingimage != null) loadingimage.setVisibility(View.GONE);
        if (getContext() != null && getContext().getApplicationContext() != null) {
            // Requests the issue list for the configured edition; the current time is appended so
            // each request URL differs. The response arrives in this fragment's
            // didfinishFetchingJson or didReceiveError.
            new M31JsonFetch(getContext().getApplicationContext(), null, this, 200).getJsonResponse(conf.CompletePath + AppConfig.issueURL + "?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext())+"&timestamp="+System.currentTimeMillis(), 0);
            mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            mPrefDeviceConfig = getContext().getApplicationContext().getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
            mStartPageAdapter = new StartPageGridArrayAdapter(getActivity(), this, this, mListener);

        }
        // Starts the five remaining start-page requests; it checks the context itself, so it is
        // safe to call even when the guarded block above was skipped.
        loadStartPageRows();
    }

    /**
     * Inflates the layout, shows the spinner and hides the list until allTaskFinished runs, then
     * attaches the adapter that onCreate already began filling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_start_page, container, false);

        recyclerViewStart = view.findViewById(R.id.recyclerViewStart);
        // The layout manager is set on the RecyclerView before the adapter is attached further
        // down.
        setConfiguration(getResources().getConfiguration());

        loadingimage = view.findViewById(R.id.loadingimage);
        recyclerViewStart.setVisibility(View.GONE);
        if (loadingimage != null) {
            loadingimage.setVisibility(View.VISIBLE);
            loadingimage.setIndeterminate(true);
        }

        /**
         * If the structure of the latest issue is saved, load the issues from the database,
         * otherwise reload the issue data from the server
         */
        if (mStartPageAdapter != null) {
            // When the view is rebuilt while the fragment instance survives, issues from an
            // earlier load may still be held; otherwise the initial fetch from onCreate supplies
            // them.
            if (mIssueList != null) {
                if (getContext() != null && getContext().getApplicationContext() != null
                        && getContext().getApplicationContext().getFilesDir() != null) {
                    // If the first issue's page structure is already stored, the database copy is
                    // reused; if not, the list is fetched again and its save-then-read path
                    // refreshes the adapter.
                    if (mDB.isIssueStructureSaved(mIssueList.getFirst().id)) {
                        loadAllIssuesFromDB();
                    } else {
                        /**
                         * Reload json data from server
                         */
                        new M31JsonFetch(getContext().getApplicationContext(), null, this, 200).getJsonResponse(conf.CompletePath + AppConfig.issueURL + "?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
                    }
                }
            }
        }
        // The adapter's own view pool is reused so item views can be shared across the nested row
        // lists the adapter manages.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            if (recyclerViewStart != null && mStartPageAdapter != null) {
                recyclerViewStart.setAdapter(mStartPageAdapter);
                recyclerViewStart.setRecycledViewPool(mStartPageAdapter.getViewPool());
            }
        }
        return view;
    }

    /**
     * Moves issues of the user's default edition to the front while keeping the rest in server
     * order. The edition key is the part of the name before the first "-", trimmed and compared
     * ignoring case with the "standardausgabe" preference. Because matches use addFirst, several
     * matches end up reversed: names "X - a", "Y - b", "X - c" with default X give [X - c, X - a,
     * Y - b]. Throws NullPointerException when mPref has been cleared, which the caller catches.
     */
    private LinkedList<IssuesModel> sortIssueList(LinkedList<IssuesModel> mIssueList) throws ParseException {
        LinkedList<IssuesModel> sortedList = new LinkedList<>();
        Date currentTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

        for (IssuesModel issue : mIssueList) {

            if (issue.name.split("-")[0].trim().equalsIgnoreCase(mPref.getString("standardausgabe", "090100"))) {
                sortedList.addFirst(issue);
            } else {
                sortedList.add(issue);
            }
        }
        return sortedList;
    }

    /**
     * Reads the stored issues on a thread-pool AsyncTask and delivers them through didGetFromDB.
     * Called after a save, after a delete and as the fallback for every issue-fetch failure, so it
     * is the single place where the adapter's main issue list is set.
     */
    private void loadAllIssuesFromDB() {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            new DBAsyncTasks.DBGetUniqueTask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                @Override
                public void didGetFromDB(LinkedList<IssuesModel> mIssues) {
                    if (mIssues != null) {
                        // A null or empty result leaves mIssueList, the adapter and flag 4
                        // untouched, so in that case the spinner stays visible.
                        if (mIssues.size() > 0) {
                            mIssueList = mIssues;
                            if (mStartPageAdapter != null) {
                                try {
                                    // Any exception during sorting, for example a cleared mPref
                                    // after detach, falls back to showing the database order
                                    // unchanged.
                                    mStartPageAdapter.setMainIssue(sortIssueList(mIssues));

                                } catch (Exception e) {
                                    mStartPageAdapter.setMainIssue(mIssues);
                                }
                            }
                            // Every completion handler repeats this all-six check; whichever load
                            // finishes last triggers allTaskFinished.
                            taskready[4] = true;
                            if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                                allTaskFinished();
                            }
                        }
                    }
                }

                @Override
                public void didSaveToDB() {

                }

                @Override
                public void didDeleteFromDB() {

                }
            }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Swaps the spinner for the list. It does nothing when the view has not been created yet,
     * since both views are needed before the list is made visible.
     */
    private void allTaskFinished() {
        if (recyclerViewStart != null) {
            if (loadingimage != null) {
                loadingimage.setVisibility(View.GONE);
                loadingimage.setIndeterminate(false);

                recyclerViewStart.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses the grid column count from the screen diagonal reported by M31Utils and the
     * orientation, then installs a new GridLayoutManager. Every size class and orientation below
     * sets one column, so the grid is always single-column.
     */
    private void setConfiguration(Configuration configuration) {

        if (getContext() != null && getContext().getApplicationContext() != null) {
            int columnCount = 1;

            // Size classes: from 6.5 up to but excluding 8 inches, 8 through 9.6 inches, above 9.6
            // inches, and everything else, including screens under 6.5 inches.
            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >=6.5 && M31Utils.getDisplayInch(getContext().getApplicationContext())<8) {
                //Tablet
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columnCount = 1;
                } else {
                    columnCount = 1;
                }

            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >=8 && M31Utils.getDisplayInch(getContext().getApplicationContext())<=9.6) {
                //Großes Tablet
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columnCount = 1;
                } else {
                    columnCount = 1;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
                //Extra Large Tablet
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columnCount = 1;
                } else {
                    columnCount = 1;
                }
            } else {
                //Smartphone
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columnCount = 1;
                } else {
                    columnCount = 1;
                }
            }

            // The layout manager is created even when the RecyclerView is still null, but only
            // attached when the view exists.
            gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), columnCount);

            if (recyclerViewStart != null) {
                recyclerViewStart.setLayoutManager(gridLayoutManager);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails at once with a RuntimeException instead of failing later when an issue is opened.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the listener, adapter and preferences here makes later network callbacks skip
        // their adapter updates and openIssue skip navigation, since those paths check for null.
        super.onDetach();
        mListener = null;
        mIssueList = null;
        mStartPageAdapter = null;
        mPref = null;
    }

    /**
     * Starts a full reload: all six flags are cleared, the list is hidden behind the spinner and
     * every request from onCreate is issued again. Offline, nothing happens and the current
     * content stays visible, though the flags have already been reset.
     */
    private void reloadStartPage() {
        taskready = new boolean[6];
        if (getContext() != null && getContext().getApplicationContext() != null) {
            if (M31Utils.isOnline(getContext().getApplicationContext())) {
                recyclerViewStart.setVisibility(View.GONE);
                if (loadingimage != null) {
                    loadingimage.setVisibility(View.VISIBLE);
                    loadingimage.setIndeterminate(true);
                }
                // The refreshed issue list again goes through didfinishFetchingJson, which saves
                // it and rereads the database, so flag 4 is set again from that path.
                new M31JsonFetch(getContext().getApplicationContext(), null, this, 200).getJsonResponse(conf.CompletePath + AppConfig.issueURL + "?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
                loadStartPageRows();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter releases the old views while the adapter itself stays in the field
        // for the next onCreateView.
        if (recyclerViewStart != null) recyclerViewStart.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer StartPage that has already registered itself from being
        // unregistered by an older instance.
        if (AppController.mIssueReloadDelegate == this) AppController.mIssueReloadDelegate = null;
        mListener = null;
        mIssueList = null;
        mStartPageAdapter = null;
        mPref = null;
    }

    /**
     * Issues five independent requests whose callbacks each fill one part of the adapter and set
     * one taskready slot. They may complete in any order; nothing here waits for another request.
     */
    private void loadStartPageRows() {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            new M31JsonArrayFetch(getContext().getApplicationContext(), null, new M31JsonArrayFetchDelegate() {
                @Override
                public boolean didfinishFetchingJson(JSONArray mResult, int mTag) {
                    // Each homepage config entry contributes its integer "type"; entries without a
                    // valid "type" are skipped, so the row order follows the surviving entries.
                    List<Integer> loadList = new ArrayList<>();
                    JSONObject jsonObject;
                    for (int i = 0; i < mResult.length(); i++) {
                        try {
                            jsonObject = mResult.getJSONObject(i);
                            int type = jsonObject.getInt("type");
                            loadList.add(type);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Stored in static AppConfig so the row structure is shared beyond this
                    // fragment, then handed to the adapter with a full refresh because the number
                    // and kind of rows may change.
                    AppConfig.startPageItems = loadList.toArray(new Integer[]{});

                    if (mStartPageAdapter != null) {
                        mStartPageAdapter.setStartPageStructure(AppConfig.startPageItems);
                        mStartPageAdapter.notifyDataSetChanged();
                    }
                    taskready[0] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError err) {
                    // On error the previous row structure in AppConfig stays as it was; the flag
                    // is still set so loading can finish.
                    taskready[0] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                }
            }, 0).getJsonResponse(conf.CompletePath + "getHomepageConfig.php", 0);


            new M31JsonFetch(getContext().getApplicationContext(), null, new M31JsonFetchDelegate() {
                @Override
                public boolean didfinishFetchingJson(JSONObject mResult, Integer mTag) {
                    // A missing or non-boolean "riddle" field counts as false; the value is
                    // persisted under "riddleEnabled" in the appconfig preferences.
                    Boolean riddleEnabled = mResult.optBoolean("riddle", false);
                    if (mPref != null) {
                        mPref.edit().putBoolean("riddleEnabled", riddleEnabled).apply();
                    }
                    taskready[5] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError err) {
                    taskready[5] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                }
            }, 0).getJsonResponse(conf.CompletePath + "featureConfig.php", 0);

            new M31JsonArrayFetch(getContext().getApplicationContext(), null, new M31JsonArrayFetchDelegate() {
                @Override
                public boolean didfinishFetchingJson(JSONArray mResult, int mTag) {
                    // This local list shadows the field of the same name, so the field is assigned
                    // through StartPage.this below.
                    LinkedList<TickerModel> mTickerList = new LinkedList<>();
                    JSONObject jsonObject;
                    for (int i = 0; i < mResult.length(); i++) {
                        TickerModel mNewsTicker = new TickerModel();
                        // If any required field of a ticker entry is missing, getString or getInt
                        // throws before the add, so that entry is left out and the rest are kept.
                        try {
                            jsonObject = mResult.getJSONObject(i);
                            mNewsTicker.name = jsonObject.getString("name");
                            mNewsTicker.moddate = jsonObject.getInt("moddate");
                            mNewsTicker.href = jsonObject.getString("href");
                            mNewsTicker.date = jsonObject.getString("date");
                            mNewsTicker.time = jsonObject.getString("time");
                            mNewsTicker.datetime = jsonObject.getString("datetime");
                            mTickerList.add(mNewsTicker);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty or fully failed response still replaces the previous ticker list
                    // with an empty one.
                    StartPage.this.mTickerList = mTickerList;
                    if (mStartPageAdapter != null) {
                        mStartPageAdapter.setTickerList(mTickerList);
                    }
                    taskready[1] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError err) {
                    taskready[1] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                }
            }, 0).getJsonResponse(AppConfig.tickerUrl, 0);

            new M31JsonArrayFetch(getContext().getApplicationContext(), null, new M31JsonArrayFetchDelegate() {
                @Override
                public boolean didfinishFetchingJson(JSONArray mResult, int mTag) {
                    LinkedList<VideoModel> mVideoList = new LinkedList<>();
                    JSONObject jsonObject;
                    // Same pattern as the ticker: a video entry lacking name, description, href,
                    // guid or img is skipped without affecting the others.
                    for (int i = 0; i < mResult.length(); i++) {
                        VideoModel video = new VideoModel();
                        try {
                            jsonObject = mResult.getJSONObject(i);
                            video.name = jsonObject.getString("name");
                            video.description = jsonObject.getString("description");
                            video.href = jsonObject.getString("href");
                            video.guid = jsonObject.getString("guid");
                            video.img = jsonObject.getString("img");
                            mVideoList.add(video);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    StartPage.this.mVideoList = mVideoList;

                    if (mStartPageAdapter != null) {
                        mStartPageAdapter.setVideoList(mVideoList);
                    }
                    taskready[2] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError err) {
                    taskready[2] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                }
            }, 0).getJsonResponse(AppConfig.videoUrl, 0);

            M31JsonArrayFetch jsonPageFetchTask = new M31JsonArrayFetch(getContext().getApplicationContext(), null, new M31JsonArrayFetchDelegate() {
                @Override
                public boolean didfinishFetchingJson(JSONArray result, int tag) {
                    LinkedList<GallerieModel> listGallerie = new LinkedList<>();
                    JSONObject jsonObject;
                    // GallerieModel parses each object in its constructor; an entry that is not a
                    // JSON object is skipped.
                    for (int i = 0; i < result.length(); i++) {
                        try {
                            jsonObject = result.getJSONObject(i);
                            GallerieModel gallerie = new GallerieModel(jsonObject);
                            listGallerie.add(gallerie);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    StartPage.this.mGalleryList = listGallerie;

                    if (mStartPageAdapter != null) {
                        mStartPageAdapter.setGalleryList(listGallerie);
                    }
                    taskready[3] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError err) {
                    taskready[3] = true;
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4] && taskready[5]) {
                        allTaskFinished();
                    }
                }
            }, 0);
            jsonPageFetchTask.getJsonResponse(AppConfig.galleryUrl, 0);

        }
    }

    /**
     * Handles the issue-list response requested in onCreate, onCreateView or reloadStartPage.
     * Every issue is parsed into an IssuesModel, the batch is saved to the database, and the save
     * callback reads it back into the adapter; preview images are fetched in parallel.
     */
    @Override
    public boolean didfinishFetchingJson(JSONObject mResult, Integer mTag) {

        try {
            Log.d("Speedtest", "JSON Download Finish");
            LinkedList<IssuesModel> ausgaben = new LinkedList<>();
            IssuesModel mIssue;

            // The "issues" array is looked up again for each field; a missing "issues" key, or a
            // missing id, height, name, width, pages or pubdate, throws JSONException and aborts
            // the whole batch.
            for (int i = 0; i < mResult.getJSONArray("issues").length(); i++) {
                mIssue = new IssuesModel();
                mIssue.id = mResult.getJSONArray("issues").getJSONObject(i).getInt("id");
                mIssue.height = mResult.getJSONArray("issues").getJSONObject(i).getInt("height");
                mIssue.name = mResult.getJSONArray("issues").getJSONObject(i).getString("name");
                mIssue.width = mResult.getJSONArray("issues").getJSONObject(i).getInt("width");
                mIssue.valid = mResult.getJSONArray("issues").getJSONObject(i).optString("valid", "0000-00-00 00:00:00");
                mIssue.isBeilage = mResult.getJSONArray("issues").getJSONObject(i).optInt("isBeilage", 0);
                // Issues whose name contains "prisma" or "Prisma" are never treated as a
                // supplement, whatever the server sends, which also makes openIssue honor the
                // preferred view style for them.
                if (mIssue.name.contains("prisma") || mIssue.name.contains("Prisma")) {
                    mIssue.isBeilage = 0;
                }
                mIssue.beilagen = mResult.getJSONArray("issues").getJSONObject(i).optString("beilagen", "[]");
                mIssue.paywall = mResult.getJSONArray("issues").getJSONObject(i).optBoolean("paywall", false);
                // Only the first page of each issue is kept, enough for a preview; when the first
                // element is missing or JSON null, the issue gets an empty page list.
                JSONArray pages = mResult.getJSONArray("issues").getJSONObject(i).getJSONArray("pages");
                LinkedList<IssuePagesModel> issuePages = new LinkedList<>();
                IssuePagesModel mPage = new IssuePagesModel();
                if (!pages.isNull(0)) {
                    mPage.pdfFile = pages.getJSONObject(0).getString("pdfFile");
                    mPage.jpegFile = pages.getJSONObject(0).getString("jpegFile");
                    mPage.hash = pages.getJSONObject(0).getString("hash");
                    mPage.height = pages.getJSONObject(0).getInt("height");
                    mPage.width = pages.getJSONObject(0).getInt("width");
                    mPage.pageno = pages.getJSONObject(0).getInt("pageno");
                    mPage.id = pages.getJSONObject(0).getLong("id");
                    mPage.pageSection = pages.getJSONObject(0).optString("section", "");
                    mPage.editionPart = pages.getJSONObject(0).optString("editionpart", "");
                    mPage.pageInfo = pages.getJSONObject(0).optString("pageInfo", "");
                    mPage.pageType = pages.getJSONObject(0).optInt("pageType", 0);
                    issuePages.add(mPage);
                }
                mIssue.pages = issuePages;
                mIssue.pubdate = mResult.getJSONArray("issues").getJSONObject(i).getString("pubdate");

                // A "valid" value that does not match yyyy-MM-dd HH:mm:ss throws ParseException,
                // which ends parsing for the whole batch and sends control to the fallback below.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                Date validDate = dateFormat.parse(mIssue.valid);

                ausgaben.add(mIssue);

            }
            if (getContext() != null && getContext().getApplicationContext() != null) {
                // After the save finishes, didSaveToDB reads the issues back, so the adapter shows
                // exactly what was stored. The PictureLoadTask started below downloads preview
                // images for the same list at the same time.
                new DBAsyncTasks.DBSavetask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                    @Override
                    public void didSaveToDB() {
                        loadAllIssuesFromDB();
                    }

                    @Override
                    public void didDeleteFromDB() {

                    }

                    @Override
                    public void didGetFromDB(LinkedList<IssuesModel> mIssue) {

                    }
                }, ausgaben).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                //Lade Preview Bilder

                new PictureLoadTask(this, ausgaben).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException | ParseException e) {
            // Nothing from this response is saved in this case; the previously stored issues are
            // shown instead.
            e.printStackTrace();
            loadAllIssuesFromDB();
        }
        return false;
    }

    /**
     * A failed issue request also falls back to the stored issues, which still sets flag 4 if the
     * database holds any.
     */
    @Override
    public void didReceiveError(VolleyError err) {
        loadAllIssuesFromDB();
    }

    /**
     * Called by PictureLoadTask on the UI thread when the preview download ends; the start page
     * takes no action on it or on progress updates.
     */
    @Override
    public void DownloadCompleted() {

    }

    @Override
    public void DownloadProgessUpdated(int progress) {

    }

    /**
     * Shown when the authorization check returns 2, meaning the user may not read this issue.
     */
    private void noEntitlement() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Berechtigung").setMessage("Leider fehlen Ihnen die n\u00f6tige Berechtigung, diese Ausgabe zu lesen").setNegativeButton("Ok",
                (dialog1, which) -> dialog1.cancel()).show();
    }


    /**
     * clickType 0 opens the issue in the reader, 1 opens it as brochures, 2 asks to delete it;
     * other values are ignored. The progress bar and delete button belong to the tapped row and
     * are only used for deletion.
     */
    @Override
    public void onItemClick(IssuesModel theIssue, Integer clickType, ProgressBar mPrgBar, ImageView mDeleteBTN) {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            if (clickType == 0 || clickType == 1) {
                /**
                 * Checks anything like userdata, if user needs to login or if we need to show some warnings for user
                 */
                IssueViewAuthorization authorization = new IssueViewAuthorization(getContext().getApplicationContext());
                int auth_return = authorization.UserIssueAuth(theIssue);

                // A free issue opens even if authorization failed: with paywall false and
                // auth_return 2, the first condition already holds, so noEntitlement is never
                // reached. Any result other than 0 or 2 on a paywalled issue leads to the
                // subscription dialog.
                if (auth_return == 0 || !theIssue.paywall) {
                    //Open Issue
                    isAccessGranted(true, theIssue, clickType);
                } else if (auth_return == 2) {
                    noEntitlement();
                } else {
                    isAccessGranted(false, theIssue, clickType);
                }
            } else if (clickType == 2) {
                if (getActivity() != null) {
                    // Deletion needs a confirmation; while it runs the row's delete button is
                    // replaced by its progress bar.
                    new AlertDialog.Builder(getActivity()).setTitle("Löschen").setMessage("Ausgabe wirklich löschen?").setPositiveButton("Ja", (dialog, which) -> {
                        if (getContext() != null && getContext().getApplicationContext() != null) {
                            if (mPrgBar != null && mDeleteBTN != null) {
                                mPrgBar.setVisibility(View.VISIBLE);
                                mDeleteBTN.setVisibility(View.GONE);
                            }
                            // The delete task gets the issue and the appconfig preferences; when
                            // it finishes, the list is reread from the database and the row's
                            // button is restored.
                            new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                @Override
                                public void didSaveToDB() {

                                }

                                @Override
                                public void didDeleteFromDB() {
                                    loadAllIssuesFromDB();
                                    if (mPrgBar != null && mDeleteBTN != null) {
                                        mPrgBar.setVisibility(View.GONE);
                                        mDeleteBTN.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> mIssue) {

                                }
                            }, theIssue, mPref).execute();
                        }
                    }).setNegativeButton("Nein", (dialog, which) -> dialog.cancel()).show();
                }
            }
        }
    }


    @Override
    public void clickNewsTickerItem() {

    }

    /**
     * With access granted, a logged-in valid user first passes a device-session check on the
     * server before the issue opens; users who are missing or not valid open the issue directly.
     * Without access, the listener shows the subscription dialog.
     */
    private void isAccessGranted(boolean isAccessGranted, IssuesModel theIssue, int clickType) {
        if (isAccessGranted) {
            //check Device Auth
            HashMap<String, String> args = new HashMap<>();
            args.put("methodName", "epubValid");
            args.put("namespace", "m31\\API\\EvivaMethods");

            UserModel userModel = AppController.getInstance().getUserdatamodel();
            if (userModel != null) {
                if (userModel.isValid) {
                    @SuppressLint("HardwareIds") String deviceID = Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The session check sends the login, session ID, client ID 1 and the device's
                    // ANDROID_ID as a JSON string in the "args" parameter.
                    args.put("args", "{\"username\": \"" + userModel.login + "\",\"sessionID\": \"" + userModel.session + "\",\"clientID\": 1, \"deviceID\": \"" + deviceID + "\"}");
                    if (getContext() != null) {
                        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), args, new VolleyPostResponseDelegate() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject resobj = new JSONObject(response).getJSONObject("response");
                                    int status = resobj.getInt("status");

                                    // Success opens the issue; failure offers taking over the
                                    // session; any other status opens nothing.
                                    if (status == REQUEST_SUCCESS) {
                                        openIssue(theIssue, clickType);
                                    } else if (status == REQUEST_FAILURE && getActivity() != null) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                        alertDialog.setTitle("Maximale Sitzungen");
                                        // The session-limit text comes from the deviceconfig
                                        // preferences, with the German text here as default; the
                                        // dialog cannot be dismissed by tapping outside.
                                        alertDialog.setMessage(mPrefDeviceConfig.getString("mCallbackTextNoFreeSession", "Die maximale Anzahl an gleichzeitigen Sitzungen wurde erreicht. Um Fortzufahren, müssen Sie die App auf einem anderen Gerät schließen. Oder Sie können die Sitzung auf dieses Gerät übernehmen."));
                                        alertDialog.setCancelable(false);
                                        alertDialog.setNegativeButton("Nein", (dialog, which) -> {
                                            dialog.dismiss();
                                        });
                                        alertDialog.setPositiveButton("Sitzung übernehmen", (dialog, which) -> {

                                            HashMap<String, String> args = new HashMap<>();
                                            args.put("methodName", "evivaSessionTransfer");
                                            args.put("namespace", "m31\\API\\EvivaMethods");

                                            UserModel userModel1 = AppController.getInstance().getUserdatamodel();
                                            // The transfer request omits the device ID; the user
                                            // is read again here because it may have changed while
                                            // the dialog was open.
                                            if (userModel1.isValid) {
                                                args.put("args", "{\"username\": \"" + userModel1.login + "\",\"sessionID\": \"" + userModel1.session + "\",\"clientID\": 1}");
                                                new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), args, new VolleyPostResponseDelegate() {
                                                    @Override
                                                    public void onSuccess(String response) {
                                                        try {
                                                            JSONObject resobj = new JSONObject(response).getJSONObject("response");
                                                            int status = resobj.getInt("status");

                                                            // Once a transfer was requested the issue opens on
                                                            // every outcome, including a failure status, a
                                                            // malformed response or a network error.
                                                            if (status == REQUEST_SUCCESS) {
                                                                openIssue(theIssue, clickType);
                                                            } else if (status == REQUEST_FAILURE) {
                                                                //Problem
                                                                openIssue(theIssue, clickType);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            openIssue(theIssue, clickType);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailed(VolleyError err) {
                                                        openIssue(theIssue, clickType);
                                                    }
                                                }).startRequest();
                                            }
                                            dialog.dismiss();
                                        });

                                        AlertDialog mAlertDialog = alertDialog.create();
                                        mAlertDialog.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    // A malformed session response or a network error does not
                                    // block reading; the issue opens as if the check had passed.
                                    openIssue(theIssue, clickType);
                                }
                            }

                            @Override
                            public void onFailed(VolleyError err) {
                                openIssue(theIssue, clickType);
                            }
                        }).startRequest();
                    }
                } else {
                    openIssue(theIssue, clickType);
                }
            } else {
                openIssue(theIssue, clickType);
            }

        } else if (mListener != null) {
            mListener.openAboDialog(theIssue);
        }
    }

    /**
     * Opens the issue through the activity listener. For clickType 0 the preferred view comes from
     * "standardview" (default 0), but supplements always use 0: 0 opens the single-page PDF view
     * with the issue id as first argument, 1 the pager view with the id as second argument, and
     * other values open nothing. clickType 1 opens the brochure view.
     */
    private void openIssue(IssuesModel theiIssue, int clickType) {
        if (mListener != null) {
            if (clickType == 0) {
                int viewstyle = mPref.getInt("standardview", 0);
                if (theiIssue.isBeilage == 1) {
                    viewstyle = 0;
                }
                switch (viewstyle) {
                    case 0:
                        mListener.runFragment(einzelseite_pdf_ansicht.class, theiIssue.id, 0, theiIssue);
                        break;
                    case 1:
                        mListener.runFragment(AusgabenViewpager.class, 0, theiIssue.id, theiIssue);
                        break;
                }
            } else if (clickType == 1) {
                mListener.runFragment(Prospekte.class, theiIssue.id, 0, theiIssue);
            }
        }
    }

    /**
     * Entry point for AppController after registration in onCreate; it performs the same full
     * reload as reloadStartPage.
     */
    @Override
    public void reloadIssues() {
        reloadStartPage();
    }

    /**
     * Static so it holds no implicit reference to the fragment, only the delegate passed in. It
     * runs ImageDownloader on a background thread and reports completion back on the UI thread.
     */
    private static class PictureLoadTask extends AsyncTask<Integer, Integer,Void> {

        private IPictureDownloader mDelegate;
        private LinkedList<IssuesModel> mIssue;

        PictureLoadTask (IPictureDownloader delegate, LinkedList<IssuesModel> mIssue) {
            mDelegate = delegate;
            this.mIssue = mIssue;
        }

        @Override
        protected Void doInBackground(Integer... integers) {

            if (AppController.getInstance() != null) {
                // The download needs the application instance; if AppController has none, no
                // images are fetched but onPostExecute still reports completion.
                new ImageDownloader(mIssue, AppController.getInstance(), mDelegate).executeDownload();
            }
            return null;
        }

        @Override
        protected void onPostExecute (Void mResult) {
            // Runs on the UI thread after doInBackground returns, whether or not a download took
            // place.
            if (mDelegate != null) {
                mDelegate.DownloadCompleted();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
