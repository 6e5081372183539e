/*
 * Displays a grid of IssuesModel entries read from the local database and lets the user open or
 * delete them. When the fragment has a parent issue (taken from mObject), the entries are the ones
 * listed by id in that issue's JSON `beilagen` text; without a parent, all rows returned by
 * GetBeilagen(-1) are shown. Loading runs in DBGettask on a background thread and hands its list
 * back through DBTaskDelegate, which builds a fresh adapter each time. Taps go through
 * onItemClick: icon 0 checks authorization and either opens the PDF view via the host listener or
 * shows a dialog, and icon 2 deletes after confirmation and then reloads. The column count comes
 * from setConfiguration, which onCreateView runs before the first load.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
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

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapterConfig;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prisma extends M31FragmentExt implements IssueDelegate {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "frag_args_1_string";
    private static final String ARG_PARAM2 = "frag_args_2_string";
    private Integer mParam1;
    private Integer mParam2;

    private ProgressBar loadingimage;
    private RecyclerView recyclerViewIssues;
    private SwipeRefreshLayout swipeContainer;
    private GridLayoutManager gridLayoutManager;
    private IssueGridArrayAdapter adapter;
    private TextView noContent_textview;

    /**
     * Private "appconfig" preferences of the application; they are only handed on to the delete
     * task.
     */
    private SharedPreferences mPref;

    private OnFragmentInteractionListener mListener;

    /**
     * Parent issue whose inserts are listed; it may be null, in which case DBGettask loads the
     * unfiltered list instead.
     */
    private IssuesModel issue;
    public Prisma() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }
        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_prisma, container, false);

        recyclerViewIssues = v.findViewById(R.id.recyclerViewIssues);

        // Must come after recyclerViewIssues is looked up, because setConfiguration only applies
        // its layout manager when that view is non-null.
        setConfiguration(getResources().getConfiguration());
        issue = (IssuesModel)mObject;

        swipeContainer = v.findViewById(R.id.swipeContainer);
        loadingimage = v.findViewById(R.id.loadingimage);
        noContent_textview = v.findViewById(R.id.noContent_textview);

        loadIssuesFromDB(issue);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; progress is shown by loadingimage instead.
                // When offline nothing reloads and the current grid stays visible.
                swipeContainer.setRefreshing(false);
                if(getContext() != null && getContext().getApplicationContext() != null) {
                    if (M31Utils.isOnline(getContext().getApplicationContext())) {
                        // Hidden here and made visible again only when didGetFromDB delivers the
                        // new list.
                        recyclerViewIssues.setVisibility(View.GONE);
                        loadIssuesFromDB(issue);
                    }
                }
            }
        });

        return v;
    }

    /**
     * Shows the indeterminate progress bar, then starts DBGettask. If no context is available the
     * task never starts and the progress bar stays visible.
     */
    private void loadIssuesFromDB(IssuesModel parentIssue){
        if(loadingimage != null) {
            loadingimage.setVisibility(View.VISIBLE);
            loadingimage.setIndeterminate(true);
        }
        if(getContext() != null && getContext().getApplicationContext() != null) {
            DBGettask task = new DBGettask(getContext().getApplicationContext(), new DBTaskDelegate() {
                @Override
                public void didGetFromDB(LinkedList<IssuesModel> issues) {
                    // Runs on the main thread after the background query; the fragment may have
                    // lost its context in the meantime, in which case the result is dropped.
                    if(getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
                        IssueGridArrayAdapterConfig config = IssueGridArrayAdapterConfig.init(getContext().getApplicationContext(), issues, Prisma.this, false, true, false, true, false);
                        adapter = new IssueGridArrayAdapter(config);
                        recyclerViewIssues.setAdapter(adapter);
                        if (loadingimage != null) {
                            loadingimage.setVisibility(View.GONE);
                            loadingimage.setIndeterminate(false);
                        }
                        recyclerViewIssues.setVisibility(View.VISIBLE);
                        // An empty list leaves the grid visible but empty and shows the no-content
                        // text instead.
                        if (issues.size() <= 0) {
                            noContent_textview.setVisibility(View.VISIBLE);

                        } else {
                            noContent_textview.setVisibility(View.GONE);
                        }
                    }
                }
            }, parentIssue);
            // The thread pool lets this query run alongside other AsyncTasks instead of waiting in
            // the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws, so
        // mListener is set while the fragment is attached.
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
        // Once cleared, isAccessGranted silently does nothing until the next onAttach.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }



    interface DBTaskDelegate{
        void didGetFromDB(LinkedList<IssuesModel> issues);
    }

    /**
     * Static nested task that receives its context, callback and parent issue through the
     * constructor and keeps the result in mList for onPostExecute.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void>
    {
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;
        private DBConnect mDB;
        private IssuesModel mIssue;

        DBGettask(Context context, DBTaskDelegate delegate, IssuesModel parentIssue){
            mDelegate = delegate;
            // initialize is called with the context before getInstance so the shared DBConnect is
            // set up before use.
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mIssue = parentIssue;
        }

        @Override
        protected Void doInBackground(String... strings) {
            if(mIssue != null) {
                mList = new LinkedList<IssuesModel>();
                try {
                    // `beilagen` must be a JSON array of objects with an integer "id". For example
                    // "[{\"id\":5},{\"id\":9}]" runs GetBeilagen(5) and GetBeilagen(9) and keeps
                    // only the first row of each, in array order; ids with no row are skipped, and
                    // null, "" or "[]" yield an empty list.
                    if(mIssue.beilagen != null && !mIssue.beilagen.equalsIgnoreCase("[]") && !mIssue.beilagen.equalsIgnoreCase("")) {
                        JSONArray array = new JSONArray(mIssue.beilagen);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject arrObject = array.getJSONObject(i);
                            int id = arrObject.getInt("id");
                            LinkedList<IssuesModel> inserts = mDB.GetBeilagen(id);
                            if (inserts.size() > 0) {
                                mList.add(inserts.getFirst());
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On a parse error the entries collected before the failing element are still
                    // delivered.
                    e.printStackTrace();
                }
            }else{
                // Without a parent issue, -1 is passed to GetBeilagen and its whole result is used
                // as is.
                mList = mDB.GetBeilagen(-1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the delegate may touch views directly.
            if(mDelegate != null) {
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    private void noEntitlement() {
        // Informs the user that the issue may not be read; the only button just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Berechtigung")
                .setMessage("Leider fehlen Ihnen die nötige Berechtigung, diese Ausgabe zu lesen")
                .setNegativeButton("Ok", (dialog1, which) -> dialog1.cancel()).show();
    }

    @Override
    public void onItemClick(IssuesModel issue, Integer clickedIcon, ProgressBar progressBar, ImageView refresh) {
        // Icon 0 opens the issue and icon 2 deletes it; any other value is ignored.
        if(clickedIcon == 0){
            IssueViewAuthorization viewAuth = new IssueViewAuthorization(getContext().getApplicationContext());
            int rc = viewAuth.UserIssueAuth(issue);
            // An issue without paywall opens regardless of rc. With a paywall, rc 0 opens it, rc 2
            // shows the no-entitlement dialog, and every other rc goes to the subscription dialog
            // via isAccessGranted(false).
            if (rc == 0 || !issue.paywall) {
                isAccessGranted(true, issue);
            } else if (rc == 2) {
                noEntitlement();
            } else {
                isAccessGranted(false, issue);
            }
        }else if(clickedIcon == 2){
            if(getActivity() != null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (dialog1, which) -> {
                            if(getContext() != null && getContext().getApplicationContext() != null) {
                                // The tile's progress bar replaces its refresh icon while the
                                // delete runs; both views must be present.
                                if (progressBar != null && refresh != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    refresh.setVisibility(View.GONE);
                                }
                                DBAsyncTasks.DBDeletetask task = new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                    @Override
                                    public void didSaveToDB() {

                                    }
                                    @Override
                                    public void didDeleteFromDB() {
                                        // Reloads with the fragment's parent issue, not the
                                        // deleted one, because the lambda parameter `issue`
                                        // shadows the field here.
                                        loadIssuesFromDB(Prisma.this.issue);
                                    }
                                    @Override
                                    public void didGetFromDB(LinkedList<IssuesModel> issues) {

                                    }
                                }, issue, mPref);
                                task.execute();
                            }
                        }).setNegativeButton("Nein", (dialog1, which) -> dialog1.cancel()).show();
            }
        }
    }

    /**
     * True opens einzelseite_pdf_ansicht for the issue's id with 0 as the next argument, false
     * opens the subscription dialog; with no listener nothing happens.
     */
    private void isAccessGranted(boolean t, IssuesModel issue){
        if(t){
            if (mListener != null) {
                mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, 0, issue);
            }
        }else{
            if (mListener != null) {
                mListener.openAboDialog(issue);
            }
        }
    }

    /**
     * Picks the column count from the display diagonal and orientation. For example 7.0 inch in
     * portrait gives 2, 10.1 inch in landscape gives 4, and below 6.5 inch portrait gives 1. An
     * undefined orientation always gives 1.
     */
    private void setConfiguration(Configuration newConfig) {
        if(getContext() != null && getContext().getApplicationContext() != null) {
            int span = 3;

            // The ranges split at 6.5, 8.0 and 9.6 inches; exactly 8.0 and 9.6 both fall into the
            // middle band.
            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.5 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8.0) {//Smartphone
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    span = 3;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    span = 2;
                } else {
                    span = 1;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8.0 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {//Tablet (klein/mittel)
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    span = 4;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    span = 2;
                } else {
                    span = 1;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {//Tablet (groß)
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    span = 4;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    span = 3;
                } else {
                    span = 1;
                }
            } else {//Smartphone
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    span = 2;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    span = 1;
                } else {
                    span = 1;
                }
            }

            // A new GridLayoutManager is built on every call, so calling this again replaces the
            // previous column count.
            gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), span);
            if (recyclerViewIssues != null) {
                recyclerViewIssues.setLayoutManager(gridLayoutManager);
            }
        }
    }
}
