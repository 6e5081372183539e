/*
 * Shows web content with an optional read-aloud feature. If mObject holds a String, it is loaded
 * as a URL. Otherwise mParam1 picks one of four info pages (0 agb, 1 datenschutz, 2 impressum, 3
 * androidlizenzen), whose JSON is fetched and whose content field is rendered as HTML. The WebView
 * is hidden behind the spinner while a page loads. A German TextToSpeech engine is created with
 * each view; the speaker image reads the text of the page's pdb-richtext-field elements aloud, or
 * stops speech that is already running, and onDetach stops and releases the engine.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31JsonFetch;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class webview extends M31FragmentExt {

    /**
     * These are the same argument keys the other fragments read in onCreate; newInstance stores
     * both values under them.
     */
    private static final String ARG_PARAM1 = "frag_args_1_string";
    private static final String ARG_PARAM2 = "frag_args_2_string";
    /**
     * An empty string means no URL was passed, and it selects the info page fetch in onCreateView.
     */
    private String url = "";
    private TextToSpeech textToSpeech;


    private Integer mParam1;
    private Integer mParam2;

    private OnFragmentInteractionListener mListener;

    WebView webview;

    private AppConfig config;

    /**
     * param1 chooses the info page, from 0 to 3.
     */
    public static webview newInstance(int param1, int param2) {
        webview fragment = new webview();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public webview() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }

        if(mObject != null && mObject instanceof String) {
            url = (String)mObject;
        }
        config = new AppConfig();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_webview, container, false);
        webview = rootview.findViewById(R.id.webview);
        final ProgressBar loadingimage = rootview.findViewById(R.id.loadingimage);
        ImageView speaker_img = rootview.findViewById(R.id.speaker_img);
        RelativeLayout act_bar = rootview.findViewById(R.id.act_bar);

        act_bar.setVisibility(View.GONE);


        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String uri, Bitmap bitmap) {
                super.onPageStarted(webView, uri, bitmap);
                // The WebView stays hidden until onPageFinished shows it again together with
                // hiding the spinner.
                webview.setVisibility(View.GONE);
                if (loadingimage != null) {
                    loadingimage.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                webview.setVisibility(View.VISIBLE);
                if (loadingimage != null) {
                    loadingimage.setVisibility(View.GONE);
                }
            }

        });

        WebSettings webSettings = webview.getSettings();
        // The speaker button runs a script through evaluateJavascript that calls the page's $
        // function, and that needs JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);


        if (!url.isEmpty())
        {
            webview.loadUrl(url);
        } else {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                M31JsonFetch jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), null, new M31JsonFetchDelegate() {
                    @Override
                    public boolean didfinishFetchingJson(JSONObject result, Integer tag) {
                        // A missing content field gives an empty string, and an empty page is
                        // shown.
                        webview.loadDataWithBaseURL(null, result.optString("content"), "text/html", "UTF-8", null);
                        return false;
                    }

                    @Override
                    public void didReceiveError(VolleyError volleyError) {

                    }
                }, 1);

                // Values outside 0 to 3 fetch nothing and leave the WebView blank; every request
                // carries tag 1.
                if (mParam1 == 0) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=agb", 1);

                } else if (mParam1 == 1) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=datenschutz", 1);
                } else if (mParam1 == 2) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=impressum",1);
                } else if (mParam1 == 3) {
                    jsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=androidlizenzen",1);
                }
            }
        }


        // The engine starts asynchronously and reports through onInit. A missing German voice is
        // only logged, and speak may then fail. An engine left from an earlier view of this
        // fragment is released first.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // setLanguage returns a failure code when German voice data is missing or
                    // unsupported; both cases are only logged.
                    int result = textToSpeech.setLanguage(Locale.GERMANY);

                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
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

        speaker_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webview.evaluateJavascript("$('.pdb-richtext-field').text();", value -> {
                    // The callback receives the script result JSON-encoded: it is decoded first,
                    // then Jsoup reduces it to plain text.
                    String text = value;
                    try {
                        // Wrapping the value in brackets lets JSONArray parse a bare JSON string.
                        // The quoted string "Hallo Welt" thus comes back as Hallo Welt without
                        // quotes, and if parsing fails the raw value is used.
                        text = new JSONArray("[" + value + "]").optString(0);
                    } catch (JSONException e) {
                        Log.e("TTS", "Result not JSON: " + value);
                    }
                    // Jsoup strips any tags and collapses whitespace, and any remaining line
                    // breaks are removed.
                    String toSpeak = Jsoup.parse(text).text().replace("\n","");

                    // A tap while speech is running only stops it, so taps alternate between
                    // reading and silence.
                    if (textToSpeech.isSpeaking()) {

                        textToSpeech.stop();

                    } else {
                        Log.i("TTS", "button clicked: speach");
                        // QUEUE_FLUSH drops anything still queued; no parameters and no utterance
                        // id are passed.
                        int speechStatus = textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null,null);

                        if (speechStatus == TextToSpeech.ERROR) {
                            Log.e("TTS", "Error in converting Text to Speech!");
                        }
                    }

                });
            }

        });
        return rootview;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity=(Activity) context;
        }

        try {
            // As in the other fragments, a non-Activity context leaves activity null, and the null
            // cast gives a null listener instead of an exception.
            mListener =  (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
        // Speech is stopped first so nothing goes on talking after the fragment leaves; the engine
        // is then freed, and onCreateView creates a new one.
        if(textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }


    }
}
