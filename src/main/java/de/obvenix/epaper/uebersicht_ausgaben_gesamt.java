/*
 * Shows a grid of issues and routes taps on them to readers, subscription prompts or deletion.
 * onCreate, a swipe or reloadIssues requests the issue catalogue as JSON. didfinishFetchingJson
 * parses each issue with its first page, saves the batch through DBSavetask, reads the stored
 * issues back with DBGettask, and builds a new IssueGridArrayAdapter from them; PictureLoadTask
 * downloads the images for the same batch at the same time. When fetching or parsing fails,
 * didReceiveError builds the grid from the stored issues alone. The callbacks share list, adapter
 * and displaymoreitems: list holds the last issues read from the database, and displaymoreitems
 * chooses between all of them and the first three.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapterConfig;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.ImageDownloader;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class uebersicht_ausgaben_gesamt extends M31FragmentExt implements IssueDelegate, M31JsonFetchDelegate, IPictureDownloader, IIssuesReload {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private int mParam1;
    /**
     * Read from the arguments in onCreate. Each database read path keeps only issues whose name
     * contains "Riddle" when this equals 1, and keeps every issue for any other value.
     */
    private int mParam2;

    // UI
    private RecyclerView recyclerViewIssues;
    /**
     * Replaced by a new GridLayoutManager on every setConfiguration call, so the column count
     * always matches the current orientation and display size.
     */
    private GridLayoutManager gridLayoutManager;
    /**
     * Indeterminate spinner, shown while issues load and hidden once an adapter is set. It stays
     * null until onCreateView inflates the layout, so callbacks that arrive earlier skip it.
     */
    private ProgressBar loadingimage;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Visible only while displaymoreitems is false. A click restores the full list and switches to
     * the all-items layout.
     */
    private Button btn_oldissuesload;
    /**
     * Rebuilt from database results in didfinishFetchingJson and didReceiveError. It is null
     * before the first load and after onDetach or onDestroy, so every use checks it first.
     */
    private IssueGridArrayAdapter adapter;

    // Data
    private OnFragmentInteractionListener mListener;
    /**
     * Database singleton. onCreateView uses it to ask whether an issue's structure is already
     * stored.
     */
    private DBConnect mDB;
    private AppConfig conf;
    /**
     * "appconfig" preferences. openIssue reads "standardview" from them, and the delete task
     * receives them along with the issue.
     */
    private SharedPreferences pref;
    /**
     * "deviceconfig" preferences. They can supply the server-side text for the maximum-sessions
     * dialog, with a built-in German default.
     */
    private SharedPreferences mPrefDeviceConfig;
    /**
     * Issues from the latest database read, after the optional "Riddle" filter. The "load older"
     * button hands this full list back to the adapter.
     */
    private LinkedList<IssuesModel> list;
    private float offset = 0;
    private LinkedList<IssuesModel> newList;
    /**
     * True shows the whole list and hides the button. False limits the grid to the first three
     * issues, and setConfiguration then uses three columns on tablets.
     */
    private boolean displaymoreitems = true;

    /**
     * Compared with the integer at response.status in the JSON returned by the epubValid and
     * evivaSessionTransfer requests.
     */
    int REQUEST_SUCCESS = 257;
    int REQUEST_FAILURE = 4096;

    /**
     * Starts the catalogue fetch before any view exists, so its callbacks must cope with a null
     * RecyclerView and spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // initialize must run before getInstance so the singleton is bound to the application
        // context.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        conf = new AppConfig();
        // On a first create the layout is not inflated yet, so this is usually null and the step
        // is skipped.
        if (loadingimage != null) {
            loadingimage.setVisibility(View.GONE);
        }
        if (getContext() != null && getContext().getApplicationContext() != null) {
            // The fragment is the delegate, so the result arrives in didfinishFetchingJson and a
            // failure arrives in didReceiveError. The id 0 passed with the request is not read
            // back by those callbacks.
            M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), null, this, 200);
            // The URL carries the issue name from AppConfig and a millisecond timestamp, so each
            // request has a distinct query string.
            jsonFetch.getJsonResponse(conf.CompletePath + AppConfig.issueURL + "?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);

            // Both preference files are opened only here. They stay null if the context was
            // unavailable during onCreate.
            pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            mPrefDeviceConfig = getContext().getApplicationContext().getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
        }

        // Registers for reloadIssues calls from elsewhere in the app. onDetach and onDestroy clear
        // the field so the static reference does not outlive this fragment.
        AppController.mIssueReloadDelegate = this;

        getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the grid, sets its layout manager before any adapter arrives, and wires the swipe
     * gesture and the button. When an adapter already exists from an earlier load in this fragment
     * instance, it also refreshes the data for the newly inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_uebersicht_ausgaben_gesamt, container, false);

        // Issues view
        recyclerViewIssues = (RecyclerView) v.findViewById(R.id.recyclerViewIssues);

        // Set configuration
        setConfiguration(getResources().getConfiguration(), displaymoreitems);

        // Loading progress
        loadingimage = (ProgressBar) v.findViewById(R.id.loadingimage);

        // Btn
        btn_oldissuesload = (Button) v.findViewById(R.id.btn_oldissuesload);

        // SwipeLayout
        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        // Pull-to-refresh ends the swipe indicator at once. loadIssues then hides the grid and
        // shows its own spinner instead.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(false);
                loadIssues();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();

        if (getActivity() != null) {
            if (M31Utils.isTablet(getActivity().getApplicationContext())) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();
            }
        }

        // In the all-items mode the button is hidden and the grid gets zero margins and zero top
        // padding, since converting 0 dp yields 0 pixels.
        if (displaymoreitems) {
            btn_oldissuesload.setVisibility(View.GONE);

            if (getContext() != null && getContext().getApplicationContext() != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                recyclerViewIssues.setPadding(0,
                        de.obvenix.epaper.util.M31Utils.convertDpToPixels(0, getContext().getApplicationContext()),
                        0,
                        0);
            }
        } else {
            // In preview mode the button stays visible below the three issues.
            btn_oldissuesload.setVisibility(View.VISIBLE);

            if (getContext() != null) {
                getContext().getApplicationContext();
            }
        }

        // The spinner runs until one of the database callbacks sets an adapter and hides it again.
        if (loadingimage != null) {
            loadingimage.setVisibility(View.VISIBLE);
            loadingimage.setIndeterminate(true);
        }

        // Reached only when an earlier load created an adapter; on a first inflation,
        // didfinishFetchingJson fills the grid instead.
        if (adapter != null) {
            if (getContext() != null) {
                if (getContext().getApplicationContext() != null) {
                    if (getContext().getApplicationContext().getFilesDir() != null) {
                        // The break at the end means only the first element of list is examined.
                        // If list is empty, the loop body never runs and the spinner started above
                        // stays visible.
                        for(IssuesModel issue : list) {
                            // When the first issue's structure is missing from the database, the
                            // catalogue is fetched again; otherwise the stored issues are read and
                            // shown directly.
                            if (!mDB.isIssueStructureSaved(issue.id)) {
                                if (loadingimage != null) {
                                    loadingimage.setVisibility(View.VISIBLE);
                                    loadingimage.setIndeterminate(true);
                                }

                                if (getContext() != null && getContext().getApplicationContext() != null) {
                                    // This is the same request as in onCreate. Its result replaces
                                    // the adapter through didfinishFetchingJson.
                                    M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), null, this, 200);
                                    jsonFetch.getJsonResponse(conf.CompletePath + AppConfig.issueURL + "?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
                                }
                            } else {
                                if (getContext() != null && getContext().getApplicationContext() != null) {
                                    // Reads all stored issues; the result arrives in didGetFromDB
                                    // below.
                                    DBAsyncTasks.DBGettask getTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                                        @Override
                                        public void didSaveToDB() {

                                        }

                                        @Override
                                        public void didDeleteFromDB() {

                                        }

                                        @Override
                                        public void didGetFromDB(LinkedList<IssuesModel> loadedIssues) {
                                            if (loadedIssues != null) {
                                                // Applies the same "Riddle" name filter as the other
                                                // database paths before replacing list.
                                                if (mParam2 == 1) {
                                                    LinkedList<IssuesModel> riddleIssues = new LinkedList<>();
                                                    for (IssuesModel loadedIssue : loadedIssues) {
                                                        if (loadedIssue.name.contains("Riddle")) {
                                                            riddleIssues.add(loadedIssue);
                                                        }
                                                    }

                                                    list = riddleIssues;
                                                } else {
                                                    list = loadedIssues;
                                                }

                                                // In preview mode the adapter gets a copy of the
                                                // first three entries. For example, ten stored
                                                // issues show those at indices 0 to 2. With fewer
                                                // than three loaded issues, the adapter keeps its
                                                // previous content.
                                                if (!displaymoreitems) {
                                                    if (loadedIssues.size() >= 3) {
                                                        List<IssuesModel> issuesList = list.subList(0, 3);
                                                        LinkedList<IssuesModel> issuesModels = new LinkedList<>();
                                                        issuesModels.addAll(issuesList);
                                                        if (adapter != null) {
                                                            adapter.setList(issuesModels);
                                                        }
                                                    }
                                                } else {
                                                    if (adapter != null) {
                                                        adapter.setList(list);
                                                    }
                                                }

                                                // The adapter is attached again because this
                                                // RecyclerView was newly inflated and has no adapter
                                                // yet.
                                                if (adapter != null) {
                                                    recyclerViewIssues.setAdapter(adapter);
                                                    adapter.notifyDataSetChanged();
                                                }

                                                if (loadingimage != null) {
                                                    loadingimage.setVisibility(View.GONE);
                                                    loadingimage.setIndeterminate(false);
                                                }
                                            }
                                        }
                                    });
                                    // execute() runs on AsyncTask's default serial executor,
                                    // unlike the THREAD_POOL_EXECUTOR used after a fetch.
                                    getTask.execute();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Expands the preview to the full list: the adapter gets list back, the flag flips, and
        // the column count is recomputed. Nothing happens until list and adapter both exist.
        btn_oldissuesload.setOnClickListener(v1 -> {
            if (list != null) {
                if (adapter != null) {
                    if (adapter != null) {
                        adapter.setList(list);
                        adapter.notifyDataSetChanged();
                    }

                    // The flag must change before setConfiguration runs, so the tablet
                    // three-column preview override no longer applies.
                    displaymoreitems = true;
                    setConfiguration(getResources().getConfiguration(), displaymoreitems);

                    if (displaymoreitems) {
                        btn_oldissuesload.setVisibility(View.GONE);
                        if (v1.getContext() != null) {
                            if (v1.getContext().getApplicationContext() != null) {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                recyclerViewIssues.setPadding(0,
                                        de.obvenix.epaper.util.M31Utils.convertDpToPixels(0, v1.getContext().getApplicationContext()),
                                        0,
                                        0);
                            }
                        }
                    } else {
                        btn_oldissuesload.setVisibility(View.VISIBLE);
                        if (v1.getContext() != null) {
                            if (getContext().getApplicationContext() != null) {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerViewIssues.getLayoutParams();
                                params.setMargins(0, 0, 0, de.obvenix.epaper.util.M31Utils.convertDpToPixels(0, v1.getContext().getApplicationContext()));
                            }
                        }
                    }
                }
            }
        });

        // The returned view holds the listeners and state set up above.
        return v;
    }

    /**
     * Does nothing when offline or without a context, leaving the current grid as it is. When
     * online, the grid is hidden and the spinner shown until the database read after saving makes
     * the grid visible again.
     */
    private void loadIssues() {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            if (M31Utils.isOnline(getContext().getApplicationContext())) {
                recyclerViewIssues.setVisibility(View.GONE);

                if (loadingimage != null) {
                    loadingimage.setVisibility(View.VISIBLE);
                    loadingimage.setIndeterminate(true);
                }

                M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), null, this, 200);
                jsonFetch.getJsonResponse(conf.CompletePath + AppConfig.issueURL + "?issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
            }
        }
    }

    /**
     * Requires the hosting Activity to implement OnFragmentInteractionListener. Any other host
     * raises ClassCastException with a message naming the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity act = null;
        if (context instanceof Activity) {
            act = (Activity) context;
        }
        try {
            mListener = (OnFragmentInteractionListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops view references, the listener and the static reload delegate, and unhooks the button.
     * onDestroy repeats the same steps, so the references are cleared whichever callback runs.
     */
    @Override
    public void onDetach() {
        recyclerViewIssues = null;
        adapter = null;
        mListener = null;
        AppController.mIssueReloadDelegate = null;

        if (btn_oldissuesload != null) {
            btn_oldissuesload.setOnClickListener(null);
            btn_oldissuesload = null;
        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        recyclerViewIssues = null;
        adapter = null;
        mListener = null;
        AppController.mIssueReloadDelegate = null;

        if (btn_oldissuesload != null) {
            btn_oldissuesload.setOnClickListener(null);
            btn_oldissuesload = null;
        }

        super.onDestroy();
    }

    /**
     * Simple alert with a single button that only closes it. No issue is opened.
     */
    private void noEntitlement() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setTitle("Berechtigung");
        dlgAlert.setMessage("Leider fehlen Ihnen die nötige Berechtigung, diese Ausgabe zu lesen");

        dlgAlert.setNegativeButton("Ok", (dialog, which) -> {
            dialog.cancel();
        });

        dlgAlert.create().show();
    }

    /**
     * typ 0 opens the issue and typ 1 opens Prospekte, both after an authorization check; typ 2
     * asks before deleting. typ is unboxed for the comparisons, so a null value would throw
     * NullPointerException.
     */
    @Override
    public void onItemClick(final IssuesModel issue, final Integer typ, final ProgressBar prgbar, final ImageView loeschenbtn) {

        if (getContext() != null && getContext().getApplicationContext() != null) {
            if (typ == 0 || typ == 1) {
                IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());
                int viewRights = auth.UserIssueAuth(issue);
                // Access is granted when viewRights is 0 or the issue has no paywall. Otherwise,
                // viewRights 2 shows the no-entitlement alert, and any other value goes to the
                // subscription path. For example, paywall true with viewRights 1 leads to
                // isAccessGranted(false, ...).
                if (!(viewRights == 0 || !issue.paywall)) {
                    if (viewRights == 2) { //If Paywall and no entitlement
                        noEntitlement();
                    } else {
                        isAccessGranted(false, issue, typ);
                    }
                } else {
                    isAccessGranted(true, issue, typ);
                }
            } else if (typ == 2) {
                if (getActivity() != null) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                    dlgAlert.setTitle("Löschen");
                    dlgAlert.setMessage("Ausgabe wirklich löschen?");

                    // On confirmation, the delete button is swapped for a spinner, the issue is
                    // deleted, and the stored issues are read again to refresh the grid.
                    dlgAlert.setPositiveButton("Ja", (dialog, which) -> {
                        if (getContext() != null && getContext().getApplicationContext() != null) {
                            if (prgbar != null && loeschenbtn != null) {
                                prgbar.setVisibility(View.VISIBLE);
                                loeschenbtn.setVisibility(View.GONE);
                            }

                            // The delete task receives the issue and the "appconfig" preferences.
                            // Only its didDeleteFromDB callback does any work.
                            DBAsyncTasks.DBDeletetask dbDelete = new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                @Override
                                public void didSaveToDB() {

                                }

                                @Override
                                public void didDeleteFromDB() {
                                    if (getContext() != null && getContext().getApplicationContext() != null) {
                                        DBAsyncTasks.DBGettask getTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                                            @Override
                                            public void didSaveToDB() {

                                            }

                                            @Override
                                            public void didDeleteFromDB() {

                                            }

                                            @Override
                                            public void didGetFromDB(LinkedList<IssuesModel> loadedIssues) {
                                                // Here the existing adapter is updated in place. The
                                                // result goes straight to the adapter without
                                                // replacing list or applying the "Riddle" filter.
                                                if (!displaymoreitems) {
                                                    List<IssuesModel> issuesList = loadedIssues.subList(0, 3);
                                                    LinkedList<IssuesModel> issuesModels = new LinkedList<>();
                                                    issuesModels.addAll(issuesList);
                                                    if (adapter != null) {
                                                        adapter.setList(issuesModels);
                                                    }
                                                } else {
                                                    if (adapter != null) {
                                                        adapter.setList(loadedIssues);
                                                    }
                                                }

                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }

                                                // Restores the delete button once the refreshed list
                                                // is in place.
                                                if (prgbar != null && loeschenbtn != null) {
                                                    prgbar.setVisibility(View.GONE);
                                                    loeschenbtn.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        getTask.execute();
                                    }
                                }

                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> loadedIssues) {

                                }
                            }, issue, pref);
                            dbDelete.execute();
                        }
                    });

                    dlgAlert.setNegativeButton("Nein", (dialog, which) -> {
                        dialog.cancel();
                    });

                    dlgAlert.create().show();
                }
            }
        }
    }

    /**
     * granted false hands the issue to mListener.openAboDialog. granted true checks the session
     * with the server when a valid user is logged in, and opens the issue directly when no valid
     * user exists.
     */
    private void isAccessGranted(boolean granted, final IssuesModel issue, final int typ) {
        if (granted) {
            HashMap<String, String> valueMap = new HashMap<>();
            valueMap.put("methodName", "epubValid");
            valueMap.put("namespace", "m31\\API\\EvivaMethods");

            // Logged-in user data kept by AppController. It may be null.
            UserModel user = AppController.getInstance().getUserdatamodel();

            if (user != null && user.isValid) {
                String android_id = Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // args is a JSON string built by concatenation, carrying login, session id, a
                // fixed clientID of 1 and the device's ANDROID_ID.
                valueMap.put("args", "{\"username\": \"" + user.login + "\",\"sessionID\": \"" + user.session + "\",\"clientID\": 1, \"deviceID\": \"" + android_id + "\"}");
                // Network failures and unparseable responses both fall through to openIssue, so
                // only the failure status stops the issue from opening right away. Any other
                // status value does nothing.
                PostRequestWithVolley postRequestWithVolley = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), valueMap, new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            int status = jsonResponse.getJSONObject("response").getInt("status");

                            if (status == REQUEST_SUCCESS) {
                                openIssue(issue, typ);
                            } else if (status == REQUEST_FAILURE && getActivity() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                builder.setTitle("Maximale Sitzungen");
                                // The preference text replaces the built-in German message when
                                // "mCallbackTextNoFreeSession" is set.
                                builder.setMessage(mPrefDeviceConfig.getString("mCallbackTextNoFreeSession",  "Die maximale Anzahl an gleichzeitigen Sitzungen wurde erreicht. Um Fortzufahren, müssen Sie die App auf einem anderen Gerät schließen. Oder Sie können die Sitzung auf dieses Gerät übernehmen."));

                                // A non-cancelable dialog forces an explicit choice. "Nein" only
                                // dismisses it, so the issue stays closed.
                                builder.setCancelable(false);

                                builder.setNegativeButton("Nein", (dialog, which) -> {
                                    dialog.dismiss();
                                });

                                // Sends evivaSessionTransfer with login, session and clientID 1
                                // but no device id. A success status or any error opens the issue,
                                // and the failure status leaves it closed.
                                builder.setPositiveButton("Sitzung übernehmen", (dialog, which) -> {
                                    HashMap<String, String> valueMap1 = new HashMap<>();
                                    valueMap1.put("methodName", "evivaSessionTransfer");
                                    valueMap1.put("namespace", "m31\\API\\EvivaMethods");

                                    UserModel user1 = AppController.getInstance().getUserdatamodel();

                                    if (user1.isValid) {
                                        valueMap1.put("args", "{\"username\": \"" + user1.login + "\",\"sessionID\": \"" + user1.session + "\",\"clientID\": 1}");
                                        PostRequestWithVolley postRequestWithVolley1 = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), valueMap1, new VolleyPostResponseDelegate() {
                                            @Override
                                            public void onSuccess(String response) {
                                                try {
                                                    JSONObject jsonResponse = new JSONObject(response);
                                                    int status = jsonResponse.getJSONObject("response").getInt("status");

                                                    if (status == REQUEST_SUCCESS) {
                                                        openIssue(issue, typ);
                                                    } else if (status == REQUEST_FAILURE) {

                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    openIssue(issue, typ);
                                                }
                                            }

                                            @Override
                                            public void onFailed(VolleyError error) {
                                                openIssue(issue, typ);
                                            }
                                        });
                                        postRequestWithVolley1.startRequest();
                                    }

                                    // The dialog closes immediately while the transfer request
                                    // continues asynchronously. openIssue runs later from its
                                    // callback.
                                    dialog.dismiss();
                                });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            openIssue(issue, typ);
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        openIssue(issue, typ);
                    }
                });

                postRequestWithVolley.startRequest();
            } else {
                // Without a valid logged-in user, the server check is skipped and the issue opens
                // directly.
                openIssue(issue, typ);
            }
        } else {
            if (mListener != null) {
                mListener.openAboDialog(issue);
            }
        }
    }

    /**
     * Asks the listener to show the issue. typ 1 opens Prospekte; typ 0 chooses a reader from the
     * "standardview" preference, and other typ values do nothing.
     */
    private void openIssue(final IssuesModel issue, final int typ) {
        if (mListener != null) {
            if (typ == 0) {
                int type = pref.getInt("standardview", 0);

                // A value of 1 in isBeilage forces the single-page view. For example, standardview
                // 1 with isBeilage 1 still opens einzelseite_pdf_ansicht.
                if (issue.isBeilage == 1) {
                    type = 0;
                }

                switch (type) {
                    case 0:
                        // The single-page fragment gets issue.id as the first number argument and
                        // 0 as the second. The viewpager below receives them in the opposite
                        // order.
                        mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, 0, issue);
                        break;
                    case 1:
                        mListener.runFragment(AusgabenViewpager.class, 0, issue.id, issue);
                        break;
                    // standardview values other than 0 and 1 open nothing.
                    default:
                        break;
                }
            } else if (typ == 1) {
                mListener.runFragment(Prospekte.class, issue.id, 0, issue);
            }
        }
    }

    /**
     * Chooses the column count from screen diagonal and orientation: below 6.5 inches it is 2
     * landscape and 1 portrait; 6.5 to under 8.0 gives 3 and 2; 8.0 to 9.6 gives 4 and 2; above
     * 9.6 gives 4 and 3. An undefined orientation keeps 1. For example, an 8.0-inch screen in
     * portrait gets 2 columns.
     */
    private void setConfiguration(Configuration configuration, boolean showAllItems) {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            int columnCount = 1;
            if ((M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.5) && (M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8.0)) { // Smartphone Zoll
                switch (configuration.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        columnCount = 3;
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        columnCount = 2;
                        break;
                    default:
                        break;
                }
            } else if ((M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8.0) && (M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6)) { // Tablet Zoll
                switch (configuration.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        columnCount = 4;
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        columnCount = 2;
                        break;
                    default:
                        break;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) { // Tablet Zoll
                switch (configuration.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        columnCount = 4;
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        columnCount = 3;
                        break;
                    default:
                        break;
                }
            } else {
                switch (configuration.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        columnCount = 2;
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        columnCount = 1;
                        break;
                    default:
                        break;
                }
            }

            // In preview mode tablets always use three columns, so the three preview issues fill
            // one row.
            if (!showAllItems) {
                if (M31Utils.isTablet(getContext().getApplicationContext())) {
                    columnCount = 3;
                }
            }

            gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), columnCount);

            // Before onCreateView the RecyclerView is null, so only the layout manager is stored.
            if (recyclerViewIssues != null) {
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
            }
        }
    }

    /**
     * Each entry in "issues" must have id, height, name, width, pages and pubdate; a missing one
     * throws JSONException and falls back to the stored issues. Fields read with opt fall back to
     * defaults. The method returns false in every case.
     */
    @Override
    public boolean didfinishFetchingJson(JSONObject result, Integer id) {
        try {
            Log.d("Speedtest", "JSON Download Finish");
            LinkedList<IssuesModel> mylist = new LinkedList<>();
            for (int i = 0; i < result.getJSONArray("issues").length(); i++) {
                IssuesModel issue = new IssuesModel();
                JSONObject obj = result.getJSONArray("issues").getJSONObject(i);
                issue.id = obj.getInt("id");
                issue.height = obj.getInt("height");
                issue.name = obj.getString("name");
                issue.width = obj.getInt("width");
                issue.valid = obj.optString("valid", "0000-00-00 00:00:00");
                // isBeilage defaults to 0, so openIssue honours the "standardview" preference
                // unless the server sets it to 1.
                issue.isBeilage = obj.optInt("isBeilage", 0);
                issue.beilagen = obj.optString("beilagen", "[]");
                issue.paywall = obj.optBoolean("paywall", false);

                JSONArray array = obj.getJSONArray("pages");

                LinkedList<IssuePagesModel> pages = new LinkedList<>();

                IssuePagesModel pageObj = new IssuePagesModel();

                // Only the first element of "pages" is parsed. For an empty array,
                // JSONArray.isNull(0) is true, so the issue gets an empty page list.
                if (!array.isNull(0)) {
                    JSONObject page = array.getJSONObject(0);

                    pageObj.pdfFile = page.getString("pdfFile");
                    pageObj.jpegFile = page.getString("jpegFile");
                    pageObj.hash = page.getString("hash");
                    pageObj.height = page.getInt("height");
                    pageObj.width = page.getInt("width");
                    pageObj.pageno = page.getInt("pageno");
                    pageObj.id = page.getLong("id");
                    pageObj.pageSection = page.optString("section", "");
                    pageObj.editionPart = page.optString("editionpart", "");
                    pageObj.pageInfo = page.optString("pageInfo", "");
                    pageObj.pageType = page.optInt("pageType", 0);

                    pages.add(pageObj);
                }

                issue.pages = pages;

                issue.pubdate = obj.getString("pubdate");

                // Parsing only checks the format; an invalid date ends the parse and the stored issues are shown
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                sdf.parse(issue.valid);

                mylist.add(issue);
            }

            // The grid is built from what DBGettask reads after the save finishes, not from mylist
            // itself. Saving must therefore complete before the read starts, which is why the read
            // is started in didSaveToDB.
            if (getContext() != null && getContext().getApplicationContext() != null) {
                DBAsyncTasks.DBSavetask saveTask = new DBAsyncTasks.DBSavetask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                    @Override
                    public void didSaveToDB() {
                        if (getContext() != null && getContext().getApplicationContext() != null) {
                            DBAsyncTasks.DBGettask getTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                                @Override
                                public void didSaveToDB() {

                                }

                                @Override
                                public void didDeleteFromDB() {

                                }

                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> loadedIssues) {
                                    if (mParam2 == 1) {
                                        LinkedList<IssuesModel> riddleIssues = new LinkedList<>();
                                        for (IssuesModel loadedIssue : loadedIssues) {
                                            if (loadedIssue.name.contains("Riddle")) {
                                                riddleIssues.add(loadedIssue);
                                            }
                                        }

                                        list = riddleIssues;
                                    } else {
                                        list = loadedIssues;
                                    }

                                    if (getContext() != null) {
                                        if (getContext().getApplicationContext() != null) {
                                            if (getContext().getApplicationContext().getFilesDir() != null) {
                                                IssueGridArrayAdapterConfig conf;

                                                if (!displaymoreitems) {
                                                    // In preview mode the adapter gets a copy of the
                                                    // first three issues; otherwise it gets the whole
                                                    // filtered list.
                                                    List<IssuesModel> issuesList = list.subList(0, 3);
                                                    LinkedList<IssuesModel> issuesModels = new LinkedList<>();
                                                    issuesModels.addAll(issuesList);

                                                    // Every successful fetch creates a new adapter
                                                    // rather than updating the previous one.
                                                    conf = IssueGridArrayAdapterConfig.init(getContext().getApplicationContext(), issuesModels, uebersicht_ausgaben_gesamt.this, true, true, false, true, false);
                                                    adapter = new IssueGridArrayAdapter(conf);
                                                } else {
                                                    conf = IssueGridArrayAdapterConfig.init(getContext().getApplicationContext(), list, uebersicht_ausgaben_gesamt.this, true, true, false, true, false);
                                                    adapter = new IssueGridArrayAdapter(conf);
                                                }

                                                if (adapter != null) {
                                                    if (recyclerViewIssues != null) {
                                                        recyclerViewIssues.setAdapter(adapter);
                                                    }
                                                }

                                                if (loadingimage != null) {
                                                    loadingimage.setVisibility(View.GONE);
                                                    loadingimage.setIndeterminate(false);
                                                }
                                            }
                                        }
                                    }

                                    // Makes the grid visible again after loadIssues hid it.
                                    if (recyclerViewIssues != null) {
                                        recyclerViewIssues.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    @Override
                    public void didDeleteFromDB() {

                    }

                    @Override
                    public void didGetFromDB(LinkedList<IssuesModel> loadedIssues) {

                    }
                }, mylist);

                // The save and PictureLoadTask both run on the thread pool, so the image download
                // for mylist proceeds alongside the database work.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                PictureLoadTask imgLoad = new PictureLoadTask(this, mylist);
                imgLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException e) {
            // Both parse failures call didReceiveError(null), so the grid falls back to whatever
            // the database already holds.
            e.printStackTrace();
            didReceiveError(null);
        } catch (ParseException e) {
            e.printStackTrace();
            didReceiveError(null);
        }

        return false;
    }

    /**
     * Empty: finishing the picture download does not change the grid.
     */
    @Override
    public void DownloadCompleted() {

    }

    @Override
    public void DownloadProgessUpdated(int progress) {

    }

    /**
     * Called by M31JsonFetch on network errors and by didfinishFetchingJson on parse errors. It
     * builds a new adapter from stored issues only, with the same "Riddle" filter as the other
     * paths.
     */
    @Override
    public void didReceiveError(VolleyError error) {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            DBAsyncTasks.DBGettask getTask = new DBAsyncTasks.DBGettask(getContext().getApplicationContext(), new DBAsyncTasks.DBTaskDelegate() {
                @Override
                public void didSaveToDB() {

                }

                @Override
                public void didDeleteFromDB() {

                }

                @Override
                public void didGetFromDB(LinkedList<IssuesModel> loadedIssues) {
                    if (getContext() != null) {
                        if (getContext().getApplicationContext() != null) {
                            if (getContext().getApplicationContext().getFilesDir() != null) {
                                if (mParam2 == 1) {
                                    LinkedList<IssuesModel> riddleIssues = new LinkedList<>();
                                    for (IssuesModel loadedIssue : loadedIssues) {
                                        if (loadedIssue.name.contains("Riddle")) {
                                            riddleIssues.add(loadedIssue);
                                        }
                                    }

                                    list = riddleIssues;
                                } else {
                                    list = loadedIssues;
                                }

                                // In preview mode fewer than three stored issues leave the grid
                                // and spinner unchanged. For example, five stored issues with
                                // displaymoreitems false show entries 0 to 2.
                                if (displaymoreitems || list.size() >= 3) {
                                    List<IssuesModel> issuesList = displaymoreitems ? list : list.subList(0, 3);
                                    LinkedList<IssuesModel> issuesModels = new LinkedList<>();
                                    issuesModels.addAll(issuesList);

                                    IssueGridArrayAdapterConfig conf = IssueGridArrayAdapterConfig.init(getContext().getApplicationContext(), issuesModels, uebersicht_ausgaben_gesamt.this, true, true, false, true, false);
                                    adapter = new IssueGridArrayAdapter(conf);

                                    if (recyclerViewIssues != null) {
                                        recyclerViewIssues.setAdapter(adapter);
                                        recyclerViewIssues.setVisibility(View.VISIBLE);
                                    }

                                    if (loadingimage != null) {
                                        loadingimage.setVisibility(View.GONE);
                                        loadingimage.setIndeterminate(false);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            getTask.execute();
        }
    }

    /**
     * A rotation recomputes the column count from the new orientation without reloading any data.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setConfiguration(newConfig, displaymoreitems);
    }

    /**
     * Entry point for other parts of the app through AppController.mIssueReloadDelegate. It
     * behaves the same as a swipe refresh.
     */
    @Override
    public void reloadIssues() {
        loadIssues();
    }

    /**
     * Adds a placeholder whose id is -1 and whose pubdate is far in the future, unless an entry
     * with id -1 is already present. The two addFirst calls put the same placeholder object at
     * both index 0 and index 1.
     */
    private void insertAdInList(LinkedList<IssuesModel> list) {
        IssuesModel advertisement = new IssuesModel();
        advertisement.id = -1;
        advertisement.pubdate = "2100-01-01 00:00:00";

        boolean ad = false;

        for (IssuesModel issue : list) {
            if (issue.id == -1) {
                ad = true;
            }
        }

        if (!ad) {
            list.addFirst(advertisement);
            list.addFirst(advertisement);
        }
    }

    /**
     * Downloads the images for a batch of parsed issues on a background thread. It then reports
     * DownloadCompleted to the delegate on the main thread, which is where AsyncTask runs
     * onPostExecute.
     */
    private static class PictureLoadTask extends AsyncTask<Integer, Integer, Void> {

        private LinkedList<IssuesModel> mIssue;
        private IPictureDownloader mDelegate;

        PictureLoadTask(IPictureDownloader delegate, LinkedList<IssuesModel> issue) {
            this.mDelegate = delegate;
            this.mIssue = issue;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // ImageDownloader uses the application instance as its context; if that instance is
            // null, no download takes place.
            if (AppController.getInstance() != null) {
                ImageDownloader downloader = new ImageDownloader(mIssue, AppController.getInstance(), mDelegate);
                downloader.executeDownload();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With a null delegate the task finishes silently.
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
