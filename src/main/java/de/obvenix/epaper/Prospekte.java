/*
 * Shows a WebView that loads AppConfig.weekliUrl with JavaScript enabled. As an IssueDelegate,
 * onItemClick in mode 0 checks the issue's authorization and then opens the PDF page through the
 * host listener, offers the subscription dialog or shows a no-entitlement alert; in mode 2 it
 * confirms and runs a DBDeletetask, whose callback reloads the list. loadIssuesFromDB reads either
 * one issue's supplements or all supplements on a background DBGettask and puts them into the
 * RecyclerView, while setConfiguration chooses the grid's column count from screen size and
 * orientation.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Utils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prospekte extends M31FragmentExt implements IssueDelegate {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "frag_args_1_string";
    private static final String ARG_PARAM2 = "frag_args_2_string";

    /**
     * Replaced on each setConfiguration call and attached to recyclerViewIssues when that view
     * exists.
     */
    private GridLayoutManager gridLayoutManager;
    private IssueGridArrayAdapter adapter;
    private ProgressBar loadingimage;
    private RecyclerView recyclerViewIssues;
    /**
     * Passed to the delete task in onItemClick.
     */
    private SharedPreferences mPref;
    private TextView noContent_textview;

    /**
     * Passed to loadIssuesFromDB after a delete; when it is null, DBGettask loads all supplements
     * instead of one issue's.
     */
    private IssuesModel issue;
    private SwipeRefreshLayout swipeContainer;

    private Integer mParam1;
    private Integer mParam2;

    private OnFragmentInteractionListener mListener;

    public Prospekte() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }

        // The preferences are kept so the delete task started from onItemClick can use them.
        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_prospekte, container, false);
        // A WebChromeClient and a plain WebViewClient are set, so pages and links open inside this
        // WebView instead of being handed to a browser.
        WebView prospektView = view.findViewById(R.id.webViewProspekte);
        prospektView.setWebChromeClient(new WebChromeClient());
        prospektView.setWebViewClient(new WebViewClient());
        prospektView.getSettings().setJavaScriptEnabled(true);
        prospektView.loadUrl(AppConfig.weekliUrl);
        return view;
    }

    @Override
    public void onItemClick(final IssuesModel item, final Integer mode, final ProgressBar progressBar, final ImageView cancelbtn) {
        // Mode 0 opens the issue and mode 2 deletes it; any other mode is ignored.
        if(mode == 0){
            // first we have to check if it is purchased
            IssueViewAuthorization issueAuth = new IssueViewAuthorization(getContext().getApplicationContext());
            // The state decides the outcome: 0 grants access, 2 shows the no-entitlement alert,
            // and any other value leads to the subscription dialog.
            int authstate = issueAuth.UserIssueAuth(item);

            // An issue without a paywall opens whatever the state; for example, state 2 with
            // paywall false still opens.
            if(authstate == 0 || !item.paywall){
                isAccessGranted(true, item);
            }
            else{
                if(authstate == 2)
                    noEntitlement();
                else
                    isAccessGranted(false, item);
            }
        }
        else if(mode == 2){
            if(getActivity() == null)
                return;

            new AlertDialog.Builder(getActivity())
                    .setTitle("Löschen")
                    .setMessage("Ausgabe wirklich löschen?")
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The context is checked again at click time because the dialog can
                            // outlive the fragment's attachment.
                            if(getContext() == null || getContext().getApplicationContext() == null)
                                return;

                            // While the delete runs, the spinner takes the place of the cancel
                            // icon; both views may be absent.
                            if(progressBar != null && cancelbtn != null){
                                progressBar.setVisibility(View.VISIBLE);
                                cancelbtn.setVisibility(View.GONE);
                            }

                            new DBAsyncTasks.DBDeletetask(new DBAsyncTasks.DBTaskDelegate() {
                                @Override
                                public void didSaveToDB() {}

                                @Override
                                public void didGetFromDB(LinkedList<IssuesModel> list) {}

                                @Override
                                public void didDeleteFromDB() {
                                    // After the delete, the list is reloaded with the stored issue
                                    // field rather than the deleted item.
                                    loadIssuesFromDB(issue);
                                }
                            }, item, mPref).execute();
                        }
                    })
                    .setNegativeButton("Nein", (dialog, which) -> dialog.cancel()).show();
        }
    }


    //region new AuthModel
    private void isAccessGranted(boolean isAccess, final IssuesModel issuesModel){
        // Both branches go through the host listener and do nothing once the fragment is detached.
        if(isAccess) {
            if(mListener != null)
                mListener.runFragment(einzelseite_pdf_ansicht.class, issuesModel.id, 0, issuesModel);
        }
        else {
            if(mListener != null)
                mListener.openAboDialog(issuesModel);

        }
    }
    //endregion

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener interface makes attaching fail with a RuntimeException.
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    //region get issues records from db
    private void loadIssuesFromDB(final IssuesModel issuesModel){
        // The spinner stays visible until the task's callback hides it.
        if(loadingimage != null){
            loadingimage.setVisibility(View.VISIBLE);
            loadingimage.setIndeterminate(true);
        }

        if(getContext() == null || getContext().getApplicationContext() == null)
            return;

        // The callback runs in onPostExecute on the main thread and builds a new adapter for the
        // list; it returns early if the fragment has lost its context in the meantime.
        DBGettask task = new DBGettask(getContext().getApplicationContext(), list -> {
            if(getContext() == null || getContext().getApplicationContext() == null || getContext().getApplicationContext().getFilesDir() == null)
                return;

            IssueGridArrayAdapterConfig config = IssueGridArrayAdapterConfig.init(getContext().getApplicationContext(), list, Prospekte.this, false, true, false, true, false);
            adapter = new IssueGridArrayAdapter(config);

            recyclerViewIssues.setAdapter(adapter);

            if(loadingimage != null){
                loadingimage.setVisibility(View.GONE);
                loadingimage.setIndeterminate(false);
            }

            recyclerViewIssues.setVisibility(View.VISIBLE);

            // An empty list shows the no-content text.
            if(list.size() <= 0)
                noContent_textview.setVisibility(View.VISIBLE);
            else
                noContent_textview.setVisibility(View.GONE);
        }, issuesModel);
        // THREAD_POOL_EXECUTOR runs this load in parallel with other AsyncTasks instead of queuing
        // it on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The class is static, so the task has no implicit reference to the fragment, and results
     * reach it only through the delegate.
     */
    private static class DBGettask extends AsyncTask<String, Void, Void>{

        private LinkedList<IssuesModel> mList;
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private IssuesModel mIssue;

        DBGettask(Context context, DBTaskDelegate delegate, IssuesModel theIssue){
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mIssue = theIssue;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // With an issue, each id in its beilagen JSON array is looked up and the first row
            // found is kept; for example, [{"id":4},{"id":9}] with only 4 in the database gives
            // one entry. Without an issue, GetBeilagen(-1) supplies the list.
            if(mIssue != null) {
                mList = new LinkedList<>();
                try {
                    // A null, empty or "[]" value leaves the list empty without parsing.
                    if (mIssue.beilagen != null && !mIssue.beilagen.equalsIgnoreCase("[]") && !mIssue.beilagen.equalsIgnoreCase("")) {
                        JSONArray jsonArray = new JSONArray(mIssue.beilagen);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject beilage = jsonArray.getJSONObject(i);
                            int idbeilage = beilage.getInt("id");

                            LinkedList<IssuesModel> list = mDB.GetBeilagen(idbeilage);
                            if (list.size() > 0) {
                                IssuesModel issue = list.getFirst();
                                mList.add(issue);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed array is logged, and the entries collected before the error are
                    // kept.
                    e.printStackTrace();
                }
            }
            else
                mList = mDB.GetBeilagen(-1);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mDelegate != null) {
                // The delegate receives the list on the main thread after the background read.
                mDelegate.didGetFromDB(mList);
            }
        }
    }

    /**
     * A smaller callback than DBAsyncTasks.DBTaskDelegate, carrying only the read result.
     */
    interface DBTaskDelegate {
        void didGetFromDB(LinkedList<IssuesModel> list);
    }
    //endregion

    private void noEntitlement(){
        // The dialog's only button cancels it; nothing else changes.
        new AlertDialog.Builder(getActivity())
                .setTitle("Berechtigung")
                .setMessage("Leider fehlen Ihnen die nötige Berechtigung, diese Ausgabe zu lesen")
                .setNegativeButton("Ok", (dialog, which) -> dialog.cancel()).show();
    }

    /**
     * Columns follow the diagonal and the orientation: under 6.5 inch gives 2 in landscape and 1
     * in portrait, 6.5 to under 8 gives 3 and 2, 8 to 9.6 gives 4 and 2, and above 9.6 gives 4 and
     * 3; any other orientation gives 1. For example, a 7.9 inch screen in portrait gets 2 columns.
     */
    private void setConfiguration(Configuration newConfig)
    {
        if(getContext() == null || getContext().getApplicationContext() == null)
            return;

        int columns = 1;
        if(M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6.5 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8){
            // region 7 inch device
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 3 issues stacked
                columns = 3;
            }
            else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 2 issues stacked
                columns = 2;
            }
            else {
                columns = 1;
            }
            //endregion
        }
        else if(M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6){
            // region 8 to 9.6 inch device
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 4 issues stacked
                columns = 4;
            }
            else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 2 issues stacked
                columns = 2;
            }
            else {
                columns = 1;
            }
            //endregion
        }
        else if(M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6){
            // region 10 inch device
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 4 issues stacked
                columns = 4;
            }
            else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 3 issues stacked
                columns = 3;
            }
            else {
                columns = 1;
            }
            //endregion
        }
        else{
            // region phone
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 2 issues stacked
                columns = 2;
            }
            else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 1 issue per row
                columns = 1;
            }
            else {
                columns = 1;
            }
            //endregion

        }

        // A new manager is built on every call, and it is attached only if the RecyclerView
        // exists.
        gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), columns);

        if(recyclerViewIssues != null)
            recyclerViewIssues.setLayoutManager(gridLayoutManager);
    }
}
