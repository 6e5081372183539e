/*
 * Shows the locally stored issues as a grid, lets the user open or delete them, and keeps only
 * issues whose PDF folder holds as many files as the issue has pages. DBGettask loads the issues
 * off the main thread and returns them through DBTaskDelegate; the list is filtered by
 * allPDFPagesLoad and handed to a new IssueGridArrayAdapter. Item taps arrive in onItemClick. A
 * paywall check through IssueViewAuthorization comes first, then isAccessGranted may ask the
 * server for a device session before openIssue passes the issue to the host activity. Deletion
 * runs through DBDeletetask and reuses the stored list. The grid's column count comes from screen
 * diagonal and orientation.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapterConfig;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IssueDelegate because the adapter is configured with this fragment, so taps on grid
 * items come back through onItemClick.
 */
public class MeineAusgaben extends M31FragmentExt implements IssueDelegate {
    /**
     * Host activity captured in onAttach and cleared in onDetach and onDestroy, so each navigation
     * call checks it for null first.
     */
    private OnFragmentInteractionListener mListener;
    private DBConnect mDB;
    private IssueGridArrayAdapter adapter;
    private RecyclerView recyclerViewIssues;
    /**
     * Unfiltered result of the last database load; a delete rebuilds newList from it without
     * querying again.
     */
    private LinkedList<IssuesModel> list;
    private TextView noContent_textview;
    private ProgressBar loadingimage;
    /**
     * Filtered subset of list shown by the adapter; each load or delete replaces it with a new
     * instance instead of clearing it.
     */
    private LinkedList<IssuesModel> newList = new LinkedList<>();
    private float offset = 0;
    /**
     * Both preference files are read only when onCreate finds a context. "appconfig" holds
     * standardview and the per-issue keys removed on delete. "deviceconfig" supplies the session
     * dialog text.
     */
    private SharedPreferences pref;
    private SharedPreferences mPrefDeviceConfig;
    private SwipeRefreshLayout swipeContainer;
    private Integer mParam1;
    private Integer mParam2;
    /**
     * Replaced by setConfiguration on every configuration change, then set on the RecyclerView.
     */
    private GridLayoutManager gridLayoutManager;

    /**
     * Compared with the "status" field of the server reply in isAccessGranted. A status matching
     * neither value leaves the issue unopened and shows no dialog.
     */
    private int REQUEST_SUCCESS = 257;
    private int REQUEST_FAILURE = 4096;

    public MeineAusgaben() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }
        // The DBConnect singleton must be initialized with a context before getInstance is called.
        DBConnect.initialize(getActivity());
        mDB = DBConnect.getInstance();
        if (getContext()!=null&&getContext().getApplicationContext()!=null) {
            pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            mPrefDeviceConfig = getContext().getApplicationContext().getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_meine_ausgaben, container, false);
        recyclerViewIssues = view.findViewById(R.id.recyclerViewIssues);
        loadingimage = view.findViewById(R.id.loadingimage);
        noContent_textview = view.findViewById(R.id.noContent_textview);

        // Starts the background load once the views are bound; the grid is filled later, when the
        // task calls back on the main thread.
        loadIssuesFromDB();

        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, and the loadingimage bar shows progress
                // instead. When offline, a pull does nothing else.
                swipeContainer.setRefreshing(false);
                if (getContext() != null && getContext().getApplicationContext() != null) {
                    if (M31Utils.isOnline(getContext().getApplicationContext())) {
                        // Hidden until didGetFromDB makes it visible again.
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesFromDB();
                    }
                }
            }
        });

        // recyclerViewIssues is already bound here, so the layout manager built for the current
        // configuration is attached right away.
        setConfiguration(this.getResources().getConfiguration());


        return view;
    }

    /**
     * With access false, only the subscription dialog is requested from the host. With access true
     * and a valid login, epubValid is posted with login, session, client 1 and ANDROID_ID. A
     * success status opens the issue and a failure status offers a session transfer. A network
     * error or unparsable reply also opens the issue. Without a valid user, the issue opens
     * directly.
     */
    private void isAccessGranted(boolean access, IssuesModel issue, int typ) {
        if (access) {
            HashMap<String, String> postHashMap = new HashMap<String, String>();
            postHashMap.put("methodName", "epubValid");
            postHashMap.put("namespace", "m31\\API\\EvivaMethods");
            UserModel thisUserModel = AppController.getInstance().getUserdatamodel();
            if (thisUserModel != null && thisUserModel.isValid) {
                String android_id = Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The args value is a JSON text built by concatenation and sent as one form field
                // beside methodName and namespace.
                postHashMap.put("args", "{\"username\": \"" + thisUserModel.login + "\",\"sessionID\": \"" + thisUserModel.session + "\",\"clientID\": 1, \"deviceID\": \"" + android_id + "\"}");
                new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), postHashMap, new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jairesonse = new JSONObject(response);
                            JSONObject jsonResponse = jairesonse.getJSONObject("response");
                            int status = jsonResponse.getInt("status");
                            if (status == REQUEST_SUCCESS) {
                                openIssue(issue, typ);
                            } else if (status == REQUEST_FAILURE && getActivity() != null) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Maximale Sitzungen");
                                // The server-configured text from deviceconfig is used when
                                // present, otherwise the German default.
                                builder.setMessage(mPrefDeviceConfig.getString("mCallbackTextNoFreeSession", "Die maximale Anzahl an gleichzeitigen Sitzungen wurde erreicht. Um Fortzufahren, müssen Sie die App auf einem anderen Gerät schließen. Oder Sie können die Sitzung auf dieses Gerät übernehmen."));
                                builder.setCancelable(false);
                                builder.setNegativeButton("Nein", (dialog, which) -> dialog.dismiss());
                                // The transfer request carries no deviceID. Either known status, a
                                // parse error or a network failure all open the issue afterwards;
                                // only an unknown status does not.
                                builder.setPositiveButton("Sitzung übernehmen", (dialog, which) -> {
                                    HashMap<String, String> postHashMap1 = new HashMap<String, String>();
                                    postHashMap1.put("methodName", "evivaSessionTransfer");
                                    postHashMap1.put("namespace", "m31\\API\\EvivaMethods");
                                    UserModel _mUserModel = AppController.getInstance().getUserdatamodel();
                                    // If the user is no longer valid when the button is pressed,
                                    // no request is sent and the dialog just closes without
                                    // opening the issue.
                                    if (_mUserModel.isValid) {
                                        postHashMap1.put("args", "{\"username\": \"" + _mUserModel.login + "\",\"sessionID\": \"" + _mUserModel.session + "\",\"clientID\": 1}");
                                        new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), postHashMap1, new VolleyPostResponseDelegate() {
                                            @Override
                                            public void onSuccess(String response) {
                                                try {
                                                    JSONObject jairesonse = new JSONObject(response);
                                                    JSONObject jsonResponse = jairesonse.getJSONObject("response");
                                                    int status = jsonResponse.getInt("status");
                                                    if (status == REQUEST_SUCCESS) {
                                                        openIssue(issue, typ);
                                                    } else if (status == REQUEST_FAILURE) {
                                                        openIssue(issue, typ);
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
                                        }).startRequest();
                                    }
                                    dialog.dismiss();
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed is treated like success and the issue
                            // opens.
                            openIssue(issue, typ);
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        openIssue(issue, typ);
                    }
                }).startRequest();
            } else {
                openIssue(issue, typ);
            }
        } else {
            if (mListener != null) {
                mListener.openAboDialog(issue);
            }
        }
    }

    /**
     * For typ 0 the "standardview" preference picks the reader: 0 opens einzelseite_pdf_ansicht
     * with issue.id as the first int, 1 opens AusgabenViewpager with issue.id as the second. Any
     * other value opens nothing. For typ 1 it opens Prospekte. Nothing happens without a listener.
     */
    private void openIssue(IssuesModel issue, int typ) {
        if (mListener != null) {
            if (typ == 0) {
                int standardansicht = pref.getInt("standardview", 0);
                // Supplements always open in the single-page view, whatever the preference says.
                if (issue.isBeilage == 1)
                    standardansicht = 0;
                switch (standardansicht) {
                    case 0:
                        mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, 0, issue);
                        break;
                    case 1:
                        mListener.runFragment(AusgabenViewpager.class, 0, issue.id, issue);
                        break;
                }
            } else if (typ == 1) {
                mListener.runFragment(Prospekte.class, issue.id, 0, issue);
            }
        }
    }

    private void loadIssuesFromDB() {
        if (loadingimage != null) {
            loadingimage.setVisibility(View.VISIBLE);
            loadingimage.setIndeterminate(true);
        }
        if (getContext() != null && getContext().getApplicationContext() != null) {
            // The task calls GetIssuesWithPages(true) in the background and returns the list to
            // the anonymous delegate in onPostExecute, on the main thread.
            new DBGettask(getContext().getApplicationContext(), new DBTaskDelegate() {
                @Override
                public void didGetFromDB(LinkedList<IssuesModel> thisList) {
                    if (getActivity()!=null) {
                        // A fresh adapter is made and attached on every load; its content is
                        // replaced a few lines below through setList.
                        IssueGridArrayAdapterConfig adapterConfig = IssueGridArrayAdapterConfig.init(getActivity(), newList, MeineAusgaben.this, false, true, false, true,false);
                        adapter = new IssueGridArrayAdapter(adapterConfig);
                        recyclerViewIssues.setAdapter(adapter);
                    }
                    list = thisList;
                    newList = new LinkedList<>();
                    // Example: three issues, one listing 12 pages but with only 10 files in
                    // pdf/<id>; newList gets the other two.
                    for (IssuesModel iModel : list) {
                        if (allPDFPagesLoad(iModel)) {
                            newList.add(iModel);
                        }
                    }
                    // The empty hint follows the filtered list, so it shows even when the database
                    // holds issues whose downloads are incomplete.
                    if (newList.size() <= 0) {
                        noContent_textview.setVisibility(View.VISIBLE);
                    } else {
                        noContent_textview.setVisibility(View.GONE);
                    }
                    if(adapter!=null) {
                        adapter.setList(newList);
                        adapter.notifyDataSetChanged();
                    }
                    if (loadingimage != null) {
                        loadingimage.setVisibility(View.GONE);
                        loadingimage.setIndeterminate(false);
                    }
                    // Undoes the GONE set by a swipe refresh.
                    if (recyclerViewIssues != null)
                        recyclerViewIssues.setVisibility(View.VISIBLE);
                }

                @Override
                public void didDeleteFromDB() {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener interface makes attaching throw, so only
        // such activities can show this fragment.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Dropping the adapter and the RecyclerView lets a later callback see null; onDestroy
        // repeats the same steps.
        adapter = null;
        if (recyclerViewIssues != null) {
            recyclerViewIssues.setAdapter(null);
            recyclerViewIssues = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
        adapter = null;
        if (recyclerViewIssues != null) {
            recyclerViewIssues.setAdapter(null);
            recyclerViewIssues = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid, for example when rotating changes portrait to landscape.
        setConfiguration(newConfig);
    }


    /**
     * Informational dialog only; onItemClick shows it when IssueViewAuthorization returns 2 for a
     * paywalled issue.
     */
    private void noEntitlement() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Berechtigung")
                .setMessage("Leider fehlen Ihnen die nötige Berechtigung, diese Ausgabe zu lesen")
                .setNegativeButton("Ok", (dialog, which) -> {
                    dialog.cancel();
                })
                .show();
    }

    /**
     * Counts every entry in filesDir/pdf/<id> and returns true only when that count equals
     * pages.size(). Example: 24 pages and 24 files gives true, 23 files gives false. A missing
     * folder (listFiles returns null), a null model or null pages give false.
     */
    private boolean allPDFPagesLoad(IssuesModel aModel) {
        if (getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null && aModel != null) {
            String pathTopdfScopeFolder = getContext().getApplicationContext().getFilesDir() + "/pdf/" + aModel.id;
            File[] pdfScopeFolder = new File(pathTopdfScopeFolder).listFiles();
            if (pdfScopeFolder != null && aModel != null && aModel.pages != null && pdfScopeFolder.length == aModel.pages.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spans by diagonal: from 6.5 to under 8 inches, 3 landscape and 2 portrait; 8 to 9.6, 4 and
     * 2; above 9.6, 4 and 3; below 6.5, 2 landscape and 1 otherwise. Example: a 10.1-inch screen
     * in portrait gets 3 columns.
     */
    private void setConfiguration(Configuration config) {
        if (getContext() != null && getContext().getApplicationContext() != null) {
            // In the three sized branches, an orientation that is neither landscape nor portrait
            // builds no new manager, and the previous gridLayoutManager is set again.
            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.5 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 3);
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 2);
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 4);
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 2);
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 4);
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 3);
                }
            } else {
                int spanCount = 1;
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    spanCount = 2;
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                }
                gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), spanCount);
            }
            if (recyclerViewIssues != null)
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
        }
    }


    /**
     * typ 2 asks to confirm deletion; typ 0 and 1 run the authorization path; any other value is
     * ignored.
     */
    @Override
    public void onItemClick(IssuesModel mModel, Integer typ, ProgressBar prgbar, ImageView loeschenbtn) { //0=Ansicht 1=Prospektview

        if (typ == 2 && getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Löschen")
                    .setMessage("Ausgabe wirklich löschen?")
                    .setPositiveButton("Ja", (dialog, which) -> {
                        if (getContext() != null && getContext().getApplicationContext() != null) {
                            // The item's progress bar replaces its delete button while the task
                            // runs; didDeleteFromDB swaps them back.
                            if(prgbar!=null&&loeschenbtn!=null){
                                prgbar.setVisibility(View.VISIBLE);
                                loeschenbtn.setVisibility(View.GONE);
                            }
                            new DBDeletetask(new DBTaskDelegate() {
                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> list) {

                                }

                                @Override
                                public void didDeleteFromDB() {
                                    // Filters the list kept from the last load in the same way as
                                    // loadIssuesFromDB, against the files left on disk after the
                                    // delete.
                                    newList = new LinkedList<>();
                                    for (IssuesModel iModel : list) {
                                        if (allPDFPagesLoad(iModel)) {
                                            newList.add(iModel);
                                        }
                                    }
                                    if (newList.size() <= 0) {
                                        noContent_textview.setVisibility(View.VISIBLE);
                                    } else {
                                        noContent_textview.setVisibility(View.GONE);
                                    }
                                    // The adapter may be null if the fragment was detached while
                                    // the delete ran.
                                    if(adapter!=null)
                                    adapter.setList(newList);

                                    if (prgbar != null && loeschenbtn != null) {
                                        prgbar.setVisibility(View.GONE);
                                        loeschenbtn.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, mModel, pref).execute();
                        }
                    })
                    .setNegativeButton("Nein", (dialog, which) -> {
                        dialog.cancel();
                    })
                    .show();
        } else if (typ == 0 || typ == 1) {//ANsichtstyp 0 =einzelansicht
            if(getContext()!=null&&getContext().getApplicationContext()!=null){
                IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());
                // Results: 0, or any result for an issue without paywall, goes to the server
                // check. With a paywall, 2 shows noEntitlement and any other nonzero value asks
                // the host for the subscription dialog.
                int granted = auth.UserIssueAuth(mModel);

                if (granted!=0&&mModel.paywall) {
                    if(granted==2){
                        noEntitlement();
                    }else {
                        isAccessGranted(false, mModel, typ);
                    }
                } else {
                    isAccessGranted(true, mModel, typ);
                }
            }
        }


    }

    /**
     * Each task calls only one of these methods, from onPostExecute on the main thread; the other
     * stays empty in each implementation.
     */
    interface DBTaskDelegate {
        void didGetFromDB(LinkedList<IssuesModel> list);

        void didDeleteFromDB();
    }

    /**
     * Static nested class, so it holds no implicit reference to the fragment; it reaches the
     * fragment only through the delegate it is given.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;

        DBGettask(Context aContext, DBTaskDelegate delegate) {
            this.mDelegate = delegate;
            DBConnect.initialize(aContext);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Stored in a field because doInBackground returns Void; onPostExecute hands it to the
            // delegate.
            mList = mDB.GetIssuesWithPages(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (mDelegate != null)
                mDelegate.didGetFromDB(mList);
        }
    }

    /**
     * Removes one issue: its database rows, the files in its pdf and bilder folders, and its
     * per-issue preference keys.
     */
    private static class DBDeletetask extends AsyncTask<String, Void, Void> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private IssuesModel mModel;
        private SharedPreferences mPref;

        DBDeletetask(DBTaskDelegate delegate, IssuesModel model, SharedPreferences prefereces) {
            this.mDelegate = delegate;
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            this.mModel = model;
            this.mPref = prefereces;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The row is deleted first and the files after. Only the direct entries of each folder
            // are deleted, and the folders themselves remain.
            mDB.deleteByIssueID(mModel.id, false);
            File[] pdfScopeFolder = new File(AppController.getInstance().getFilesDir() + "/pdf/" + mModel.id + "/").listFiles();
            File[] bildeFolder = new File(AppController.getInstance().getFilesDir() + "/bilder/" + mModel.id + "/").listFiles();
            // Removes the issue's lastsite_ and firstbeilage_ entries; apply() writes
            // asynchronously, so calling it from this background thread does not block.
            mPref.edit().remove("lastsite_" + mModel.id).apply();
            mPref.edit().remove("firstbeilage_" + mModel.id).apply();
            if (pdfScopeFolder != null) {
                for (File pdf : pdfScopeFolder) {
                    File file = new File(pdf.toString());
                    file.delete();
                }
            }
            if (bildeFolder != null) {
                for (File bild : bildeFolder) {
                    File file = new File(bild.toString());
                    file.delete();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Runs on the main thread, so the delegate may touch views directly.
            if (mDelegate != null)
                mDelegate.didDeleteFromDB();
        }
    }


}
