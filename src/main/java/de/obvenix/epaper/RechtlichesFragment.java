/*
 * Shows four tappable rows that each open a dialog displaying a legal text, which is fetched from
 * the server as JSON and rendered as HTML. onCreateView wires every row to openAlertWindow with a
 * fixed index, and that index picks the info query parameter of a request built on AppConfig's
 * CompletePath. The dialog is built and shown right away, and its WebView is filled only later,
 * when the fetch delegate receives the JSON and loads its content field. The hosting activity must
 * implement OnFragmentInteractionListener, or attaching throws.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31JsonFetch;

import org.json.JSONObject;

public class RechtlichesFragment extends M31FragmentExt {
    //data
    private AppConfig config;


    // the fragment initialization parameters
    private static final String ARG_PARAM_1 = "frag_args_1_string";
    /**
     * Bundle keys read in onCreate; both values are stored as integers.
     */
    private static final String ARG_PARAM_2 = "frag_args_2_string";

    /**
     * Stays null when no arguments were supplied; Bundle.getInt yields 0 when arguments exist but
     * lack the key.
     */
    private Integer mParam1;
    private Integer mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so the fragment keeps no reference to an activity
     * it has left.
     */
    private OnFragmentInteractionListener mListener;

    public RechtlichesFragment() {

        // Required empty public constructor

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM_1);
            mParam2 = getArguments().getInt(ARG_PARAM_2);
        }

        // Its CompletePath is the prefix of every request sent from openAlertWindow.
        this.config = new AppConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_rechtliches, container, false);
        RelativeLayout agbbtn = v.findViewById(R.id.agb_btn);
        RelativeLayout impressum = v.findViewById(R.id.impressum_btn);
        RelativeLayout datenschutz = v.findViewById(R.id.datenschutz_btn);
        RelativeLayout lizenzen = v.findViewById(R.id.lizenzen_btn);


        // Row-to-index mapping: AGB 0, Datenschutz 1, Impressum 2, Lizenzen 3; openAlertWindow
        // turns each index into the matching info parameter.
        agbbtn.setOnClickListener(view -> openAlertWindow(0));
        impressum.setOnClickListener(view -> openAlertWindow(2));

        datenschutz.setOnClickListener(view -> openAlertWindow(1));
        lizenzen.setOnClickListener(view -> openAlertWindow(3));

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails fast at attach time rather than later, when the listener would be needed.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * The layout is inflated without a parent because it becomes the dialog's content view; an
     * index outside 0 to 3 sends no request and shows a blank WebView.
     */
    private void openAlertWindow(int index) {

        LayoutInflater li = getLayoutInflater();

        View linearLayout = li.inflate(R.layout.fragment_webview, null);
        WebView browser = linearLayout.findViewById(R.id.webview);
        browser.setWebChromeClient(new WebChromeClient());
        browser.setWebViewClient(new WebViewClient());

        // Enable Javascript
        WebSettings webSettings = browser.getSettings();
        // Lets any scripts inside the fetched HTML run in the dialog.
        webSettings.setJavaScriptEnabled(true);
        // Without a context no request is sent, yet the dialog below still opens, showing an empty
        // page.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            M31JsonFetch fetch = new M31JsonFetch(getContext().getApplicationContext(), null, new M31JsonFetchDelegate() {
                @Override
                public boolean didfinishFetchingJson(JSONObject jsonObject, Integer taskid) {
                    // The response arrives after the dialog is shown; optString returns an empty
                    // string when content is missing, leaving the page blank.
                    browser.loadDataWithBaseURL(null, jsonObject.optString("content"), "text/html", "UTF-8", null);
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError error) {

                }
            }, 1);
            // For example, index 2 requests CompletePath followed by
            // getInfoDatav2.php?info=impressum, with task id 1.
            if (index == 0) {
                fetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=agb", 1);
            } else if (index == 1) {
                fetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=datenschutz", 1);
            } else if (index == 2) {
                fetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=impressum", 1);
            } else if (index == 3) {
                fetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=androidlizenzen", 1);
            }
        }
        // A detached fragment has no activity, so the dialog is skipped, though the request above
        // may already be running.
        if (getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            alertDialogBuilder.setView(linearLayout);
            alertDialogBuilder.setPositiveButton("Schließen", (dialog, id) -> dialog.dismiss())
                    // create alert dialog
                    .create()
                    // show it
                    .show();
        }
    }
}
