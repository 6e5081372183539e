/*
 * Search screen: the user enters a term and an optional date range, the fragment asks the
 * configured server for matching page elements as JSON, lists them with a hit count, and pages
 * forward and back through the results. The three buttons build request URLs and hand them to one
 * M31JsonFetch, whose callbacks arrive in didfinishFetchingJson or didReceiveError. Flags set by
 * the button that fired decide how the answer is trimmed and which spinner stopLoading hides.
 * Results, dates and the paging stack live in fields, so a recreated view restores them from the
 * existing adapter. Tapping a hit checks the access level and asks the hosting activity to open
 * the element or a login dialog.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.SuchergebnisListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SuchPage#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SuchPage extends M31FragmentExt implements M31JsonFetchDelegate {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Button suchevon_btn, suchebis_btn;

    private String mParam1;
    private String mParam2;

    private DBConnect mDB;
    /**
     * Chosen range bounds; null means no bound, and then the matching URL parameter is left out of
     * the search.
     */
    private Date vondate, bisdate;
    /**
     * Date shown when either picker opens, shared by both pickers: it starts as today and follows
     * the last date picked in either dialog, so after choosing a start date the end dialog opens
     * on that same day.
     */
    private int mYear, mMonth, mDay;
    private Button suchen_btn, zurueck_btn, weiteretreffer_btn;
    private ListView ergebnis_listview;
    private TextView anztreffer_text;
    private ProgressBar loadingimagesuche, loadingimageweitere, loadingimagezurueck;

    /**
     * Request mode flags, set by the button that sent the request and read when its answer
     * arrives: btnsucheweiter makes didfinishFetchingJson drop the first element of the answer,
     * and btnsucheblattern makes stopLoading reset only the forward spinner.
     */
    private boolean btnsucheblattern = false;
    private boolean btnonlysuche =  false;
    private boolean btnsucheweiter = false;
    /**
     * Stack of the first pe_id of each page left through the forward button; the back button pops
     * the top entry and sends it as lastPageElementID, and once the stack is empty it sends 0 and
     * hides itself.
     */
    private LinkedList<Double> peid_stack = new LinkedList<Double>();
    private double last_pe_id, first_pe_id;


    private OnFragmentInteractionListener mListener;

    /**
     * Hits currently shown and backing the adapter; list view positions index into this list,
     * which is replaced as a whole on every answer.
     */
    private LinkedList<PageElementModel> elementlist;
    /**
     * Scratch lists filled by fuerRouven while one top-level element is parsed;
     * didfinishFetchingJson replaces them before each element so children never mix between
     * elements.
     */
    private LinkedList<PageElementModel> childelementlistmedia;
    private LinkedList<PageElementModel> childelementlistartikel;

    private M31JsonFetch jsonFetch;

    private DatePickerDialog vonDialog;
    private DatePickerDialog bisDialog;

    /**
     * Display format for the picker buttons: two-digit day, two-digit month and four-digit year,
     * separated by dots.
     */
    private SimpleDateFormat sdfnormal = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    private SuchergebnisListArrayAdapter adapter;

    private AppConfig conf;

    /**
     * MOREAVAIL from the last answer; above 0 the count shows a trailing plus and the forward
     * button is offered.
     */
    private int moreavail = 0;
    /**
     * Date parameters of the last new search, reused by both paging buttons so paging keeps that
     * range even if the pickers change afterwards.
     */
    private String datumsfilter = "";


    public SuchPage() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SuchPage.
     */
    public static SuchPage newInstance(String param1, String param2) {
        SuchPage fragment = new SuchPage();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment was built through newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        conf = new AppConfig();

        // DBConnect is initialized with the application context before getInstance; that instance
        // answers the bookmark lookups in didfinishFetchingJson.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();

        if(getContext() != null && getContext().getApplicationContext() != null) {
            // This fragment is the delegate, so every answer and error of the fetcher comes back
            // into didfinishFetchingJson or didReceiveError.
            jsonFetch = new M31JsonFetch(getContext().getApplicationContext(), null, this, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_such_page, container, false);

        //UI - EINBINDUNG
        final EditText suchbegriff_edittext = (EditText) view.findViewById(R.id.suchbegriff_edittext);
        anztreffer_text = (TextView) view.findViewById(R.id.anztreffer_text);
        ergebnis_listview = (ListView) view.findViewById(R.id.ergebnis_listview);
        zurueck_btn = (Button) view.findViewById(R.id.zurueck_btn);
        weiteretreffer_btn = (Button) view.findViewById(R.id.weiteretreffer_btn);
        loadingimagesuche = (ProgressBar) view.findViewById(R.id.loadingimagesuche);
        loadingimageweitere = (ProgressBar) view.findViewById(R.id.loadingimageweitere);
        loadingimagezurueck = (ProgressBar) view.findViewById(R.id.loadingimagezurueck);
        suchen_btn = (Button) view.findViewById(R.id.suchen_btn);
        suchevon_btn = (Button) view.findViewById(R.id.suchevon_btn);
        suchebis_btn = (Button) view.findViewById(R.id.suchebis_btn);

        // Von Datum wählen
        Calendar c = Calendar.getInstance();
        // Until a date has been picked, both dialogs open on today.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        //onClick von suchevon_btn-Button
        suchevon_btn.setOnClickListener(v1 -> {
            DatePickerDialog.OnDateSetListener mDateSetListener = (view1, year, monthOfYear, dayOfMonth) -> {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                // GregorianCalendar counts months from 0 like DatePicker, so the picked values
                // pass through unchanged; the resulting time is midnight of that day in the
                // default zone.
                vondate = new GregorianCalendar(mYear, mMonth, mDay).getTime();
                suchevon_btn.setText("Von: " + sdfnormal.format(vondate.getTime()));
            };
            if(getActivity() != null) {
                vonDialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
                vonDialog.show();
            }
        });

        //onClick von suchebis_btn-Button
        suchebis_btn.setOnClickListener(v12 -> {
            DatePickerDialog.OnDateSetListener mDateSetListener = (view12, year, monthOfYear, dayOfMonth) -> {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                bisdate = new GregorianCalendar(mYear, mMonth, mDay).getTime();
                suchebis_btn.setText("Bis: " + sdfnormal.format(bisdate.getTime()));
            };

            if(getActivity() != null) {
                bisDialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
                // Once a start dialog has been opened, the end dialog may not go before the day
                // held by the start dialog's picker.
                if (vonDialog != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(vonDialog.getDatePicker().getYear(), vonDialog.getDatePicker().getMonth(), vonDialog.getDatePicker().getDayOfMonth());
                    bisDialog.getDatePicker().setMinDate(cal.getTime().getTime());
                }
                bisDialog.show();
            }
        });

        //Wiederherstellung
        if(adapter != null){

            if(moreavail > 0) {
                anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size() + "+");
                weiteretreffer_btn.setVisibility(View.VISIBLE);
            } else {
                anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size());
            }

            // Zero hits overrides the count text set just above.
            if(elementlist.size() < 1)
                anztreffer_text.setText("Keine Treffer");

            if(bisdate != null)
                suchebis_btn.setText("Bis: " + sdfnormal.format(bisdate.getTime()));
            if(vondate != null)
                suchevon_btn.setText("Von: " + sdfnormal.format(vondate.getTime()));

            ergebnis_listview.setAdapter(adapter);

            ergebnis_listview.setOnItemClickListener((parent, view13, position, id) -> {
                onClickItemAuth(position);
            });

        }

        //onClick-Listener von suchen_btn-Button
        suchen_btn.setOnClickListener(v13 -> {
            if(getContext() != null && getContext().getApplicationContext() != null) {
                if (M31Utils.isOnline(getContext().getApplicationContext())) {

                    // All three buttons stay disabled until stopLoading runs from either callback,
                    // so a second press cannot send another request meanwhile.
                    loadingimagesuche.setVisibility(View.VISIBLE);
                    loadingimagesuche.setIndeterminate(true);
                    zurueck_btn.setEnabled(false);
                    weiteretreffer_btn.setEnabled(false);
                    suchen_btn.setEnabled(false);
                    suchen_btn.setAlpha(0.3f);

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);

                    String von = "";
                    String bis = "";

                    // Dates go to the server as year-month-day; an unset bound adds nothing to the
                    // URL.
                    if (vondate != null)
                        von = "&dateStart=" + format.format(vondate.getTime());

                    if (bisdate != null)
                        bis = "&dateEnd=" + format.format(bisdate.getTime());
                    datumsfilter = von + bis;

                    // The term is URL-encoded, so a search for rot weiss is sent as
                    // searchtext=rot+weiss, with the date parameters appended at the end.
                    String path_json = conf.CompletePath + "SearchForElements.php?searchtext=" + encodeQueryParam(suchbegriff_edittext.getText()) + "&hash=test&al=" + AppConfig.minaccesslevel + "&issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + von + bis;
                    btnsucheblattern = false;
                    btnonlysuche = true;
                    btnsucheweiter = false;
                    // A new search starts without the paging stack of the previous one.
                    peid_stack.clear();

                    // Paging buttons stay hidden until the answer shows whether more hits exist;
                    // the back button reappears only after a forward step.
                    weiteretreffer_btn.setVisibility(View.GONE);
                    zurueck_btn.setVisibility(View.GONE);

                    jsonFetch.getJsonResponse(path_json, 0);
                } else {
                    Toast.makeText(getContext().getApplicationContext(), "Sie haben keine Internetverbindung!", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Weitere Treffer
        weiteretreffer_btn.setOnClickListener(v14 -> {

            if(getContext() != null && getContext().getApplicationContext() != null) {
                if (M31Utils.isOnline(getContext().getApplicationContext())) {

                    loadingimageweitere.setVisibility(View.VISIBLE);
                    loadingimageweitere.setIndeterminate(true);
                    zurueck_btn.setEnabled(false);
                    weiteretreffer_btn.setEnabled(false);
                    suchen_btn.setEnabled(false);
                    weiteretreffer_btn.setAlpha(0.3f);

                    // The id of the last shown element marks where the next page begins; being a
                    // double it is sent with a fraction, so pe_id 4711 becomes
                    // lastPageElementID=4711.0.
                    last_pe_id = (double) elementlist.getLast().pe_id;

                    // Paging requests carry the date range of the search and the boundary id.
                    String path_json = conf.CompletePath + "SearchForElements.php?searchtext=" + encodeQueryParam(suchbegriff_edittext.getText()) + "&hash=test&al=" + AppConfig.minaccesslevel + "&issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + datumsfilter + "&lastPageElementID=" + last_pe_id;

                    btnsucheblattern = true;
                    btnonlysuche = false;
                    btnsucheweiter = true;

                    jsonFetch.getJsonResponse(path_json, 0);

                    // The current page's first id is pushed so the back button can later return
                    // toward this page.
                    first_pe_id = (double) elementlist.getFirst().pe_id;
                    peid_stack.add(first_pe_id);

                    zurueck_btn.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getContext().getApplicationContext(), "Sie haben keine Internetverbindung!", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Zurück
        zurueck_btn.setOnClickListener(v15 -> {

            if(getContext() != null && getContext().getApplicationContext() != null) {
                if (M31Utils.isOnline(getContext().getApplicationContext())) {

                    loadingimagezurueck.setVisibility(View.VISIBLE);
                    loadingimagezurueck.setIndeterminate(true);
                    zurueck_btn.setEnabled(false);
                    weiteretreffer_btn.setEnabled(false);
                    suchen_btn.setEnabled(false);
                    zurueck_btn.setAlpha(0.3f);

                    double last_pe_id;
                    // An empty stack falls back to 0, sent as lastPageElementID=0.0.
                    if (peid_stack.size() > 0) {
                        last_pe_id = peid_stack.getLast();
                        peid_stack.removeLast();
                    } else
                        last_pe_id = 0;

                    String path_json = conf.CompletePath + "SearchForElements.php?searchtext=" + encodeQueryParam(suchbegriff_edittext.getText()) + "&hash=test&al=" + AppConfig.minaccesslevel + "&issuename=" + AppConfig.getIssuename(getContext().getApplicationContext()) + datumsfilter + "&lastPageElementID=" + last_pe_id;

                    btnsucheblattern = false;
                    btnsucheweiter = false;


                    //erst wenn peid_stack 0 ist, lassen wir nicht mehr den onlysuche zu, so wird gesichert, dass mehr als zurückgeklickt werden muss
                    //falls sein Nutzer unsicher ist
                    if (peid_stack.size() <= 0)
                        btnonlysuche = true;
                    else
                        btnonlysuche = false;

                    //wir entfernen falls der Stack 0 ist, übriggebliebene Elemente auf dem Stack ignorieren wir!
                    if (peid_stack.size() <= 0)
                        zurueck_btn.setVisibility(View.GONE);


                    jsonFetch.getJsonResponse(path_json, 0);
                } else {
                    Toast.makeText(getContext().getApplicationContext(), "Sie haben keine Internetverbindung!", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    // Suchbegriff für die Verwendung als URL-Parameter kodieren
    private static String encodeQueryParam(CharSequence value) {
        // UTF-8 is a charset every Java platform must support, so the catch that returns the
        // unencoded text is not reached in practice.
        try {
            return URLEncoder.encode(value.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.toString();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        // A context that is not an Activity leaves activity null; casting null succeeds, so
        // mListener stays null and taps on hits do nothing.
        if (context instanceof Activity){
            activity =(Activity) context;
        }

        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // An Activity that does not implement the interface fails the attach with a message
            // naming it.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the host reference keeps isAccessGranted from calling into a detached activity.
        mListener = null;

        if(getContext() != null) {
            getContext().getApplicationContext();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mListener = null;
    }

    //Volley fetcher callback
    @Override
    public void didReceiveError(VolleyError error) {
        // The spinners stop and the buttons are usable again, as after an answer.
        if(getContext() != null && getContext().getApplicationContext() != null)
            stopLoading();
    }

    /**
     * Turns one answer into the list: each object of pageelements becomes a PageElementModel with
     * its descendants sorted by fuerRouven, the boundary element is trimmed, bookmark flags come
     * from the local database, and a new adapter is set. An exception ends parsing, but the
     * elements parsed so far are still shown. Returns false in every case.
     */
    @Override
    public boolean didfinishFetchingJson(JSONObject result, Integer responsecode) {
        if(getContext() != null && getContext().getApplicationContext() != null) {
            JSONArray pageElements = null;

            elementlist = new LinkedList<PageElementModel>();

            try {

                pageElements = result.getJSONArray("pageelements");
                // If pageelements or MOREAVAIL is missing, getJSONArray or getInt throws before
                // the loop, the list stays empty and shows as no hits, while moreavail keeps its
                // previous value.
                moreavail = result.getInt("MOREAVAIL");


                for (int i = 0; i < pageElements.length(); i++) {

                    childelementlistmedia = new LinkedList<PageElementModel>();
                    childelementlistartikel = new LinkedList<PageElementModel>();

                    PageElementModel peM = new PageElementModel();

                    JSONObject jObjPageElement = pageElements.getJSONObject(i);

                    // The opt getters give empty text, 0 or NaN for missing keys, so a top-level
                    // element lacking a field is still listed.
                    peM.elementimage = jObjPageElement.optString("elementimage");
                    peM.pe_id = jObjPageElement.optInt("pe_id");
                    peM.mmHeight = jObjPageElement.optDouble("mmHeight");
                    peM.mmWidth = jObjPageElement.optDouble("mmWidth");
                    peM.mmYBeg = jObjPageElement.optDouble("mmYBeg");
                    peM.mmXBeg = jObjPageElement.optDouble("mmXBeg");
                    peM.weight = jObjPageElement.optDouble("weight");
                    peM.articleID = jObjPageElement.optInt("articleID");
                    peM.mmHeight = jObjPageElement.optDouble("mmHeight");
                    // Paragraph tags are stripped from titles: a closing tag becomes a space and
                    // an opening tag vanishes, so <p>A</p><p>B</p> reads "A B " with a trailing
                    // space.
                    peM.articletitle = jObjPageElement.optString("articletitle").replace("</p>", " ").replace("<p>","");
                    peM.articlesubtitle = jObjPageElement.optString("articlesubtitle").replace("</p>", " ").replace("<p>","");
                    peM.artitleteaser = jObjPageElement.optString("articleteaser");
                    peM.articletext = jObjPageElement.optString("articletext");
                    peM.rawtext = jObjPageElement.optString("rawtext");
                    peM.editionpart = jObjPageElement.optString("editionpart");
                    peM.section = jObjPageElement.optString("section");
                    peM.editor = jObjPageElement.optString("editor");
                    peM.opttext = jObjPageElement.optString("opttext");
                    peM.issueid = 0;

                    // Fills the two scratch lists with every descendant of this element; a missing
                    // childelements key throws here and ends the whole loop.
                    fuerRouven(jObjPageElement.getJSONArray("childelements"));

                    peM.childElementsArtikel = childelementlistartikel;
                    peM.childElementsMedia = childelementlistmedia;

                    elementlist.add(peM);

                }

                //wir entfernen an welcher Stelle bleibt abhängig davon ob wir vorwärts oder rückwärts navigiert haben!
                //rückwärts liegt das Vorschau-Element nur hinten, wenn noch Treffer folgen
                if(btnsucheweiter)
                    elementlist.removeFirst();
                else if(moreavail > 0)
                    elementlist.removeLast();

                //jetzt dürfen wir erst auf Lesezeichen prüfen, nachdem die Elemente in die Liste eingesetzt wurde
                //die Liste kann zuvor nicht alle Elemente besitzen -> fehlende werden nicht gefunden!
                for (PageElementModel element : elementlist) {
                    if (mDB.checkElementIDSavedTOLesezeichen(element.pe_id)) {
                        element.istfavorit = true;
                    } else {
                        element.istfavorit = false;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a parse failure so the buttons become usable again.
            stopLoading();

            if(moreavail > 0) {
                anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size() + "+");
                weiteretreffer_btn.setVisibility(View.VISIBLE);
            } else {
                anztreffer_text.setText("Anzahl der Treffer: " + elementlist.size());
                weiteretreffer_btn.setVisibility(View.GONE);
            }

            if(elementlist.size() < 1)
                anztreffer_text.setText("Keine Treffer");

            // Each answer gets a new adapter over the new list; onCreateView reuses this adapter
            // when the view is recreated.
            adapter = new SuchergebnisListArrayAdapter(getContext().getApplicationContext(), elementlist);
            ergebnis_listview.setAdapter(adapter);

            ergebnis_listview.setOnItemClickListener((parent, view1, position, id) -> onClickItemAuth(position));
        }

        return false;
    }

    /**
     * Hides the spinner of the request that just ended and re-enables all three buttons. Forward
     * paging resets only its own spinner and fade; a new search and a back step share the other
     * branch, which resets both the search and the back spinner.
     */
    private void stopLoading() {
        if (btnsucheblattern) {
            loadingimageweitere.setVisibility(View.GONE);
            loadingimageweitere.setIndeterminate(false);

            zurueck_btn.setEnabled(true);
            weiteretreffer_btn.setEnabled(true);
            suchen_btn.setEnabled(true);

            weiteretreffer_btn.setAlpha(1f);
        } else {

            loadingimagesuche.setVisibility(View.GONE);
            loadingimagesuche.setIndeterminate(false);

            zurueck_btn.setEnabled(true);
            weiteretreffer_btn.setEnabled(true);
            suchen_btn.setEnabled(true);

            suchen_btn.setAlpha(1f);

            loadingimagezurueck.setVisibility(View.GONE);
            loadingimagezurueck.setIndeterminate(false);

            zurueck_btn.setEnabled(true);
            weiteretreffer_btn.setEnabled(true);
            suchen_btn.setEnabled(true);

            zurueck_btn.setAlpha(1f);
        }
    }

    /**
     * With access, asks the host to run einzelseite with container type 0, source 100 and the
     * tapped element; without access, asks it for the login dialog.
     */
    private void isAccessGranted(boolean granted, PageElementModel object) {
        if(granted) {
            if(mListener != null)
                mListener.runFragment(einzelseite.class, 0, 100, object);
        } else {
            if(mListener != null)
                mListener.openLoginDialog();
        }
    }

    /**
     * Recursively walks a childelements array and appends every descendant, at any depth, to
     * childelementlistartikel when articleID is above 0 and to childelementlistmedia otherwise,
     * flattening the tree depth-first. Unlike the top level it uses strict getters, so a missing
     * key throws before the child is added and the catch ends the remaining siblings at that
     * level.
     */
    private void fuerRouven(JSONArray jsonarray) {

        JSONObject jObjPageElement = null;

        try {

            for (int j = 0; j < jsonarray.length(); j++) {

                jObjPageElement = jsonarray.getJSONObject(j);

                PageElementModel childPEM = new PageElementModel();

                childPEM.elementimage = jObjPageElement.getString("elementimage");
                childPEM.pe_id = jObjPageElement.getInt("pe_id");
                childPEM.mmHeight = jObjPageElement.getDouble("mmHeight");
                childPEM.mmWidth = jObjPageElement.getDouble("mmWidth");
                childPEM.mmYBeg = jObjPageElement.getDouble("mmYBeg");
                childPEM.mmXBeg = jObjPageElement.getDouble("mmXBeg");
                childPEM.articleID = jObjPageElement.getInt("articleID");
                childPEM.mmHeight = jObjPageElement.getDouble("mmHeight");
                childPEM.articletitle = jObjPageElement.getString("articletitle").replace("</p>", " ").replace("<p>","");
                childPEM.articlesubtitle = jObjPageElement.getString("articlesubtitle").replace("</p>", " ").replace("<p>","");
                childPEM.artitleteaser = jObjPageElement.getString("articleteaser");
                childPEM.articletext = jObjPageElement.getString("articletext");
                childPEM.rawtext = jObjPageElement.getString("rawtext");
                childPEM.editionpart = jObjPageElement.getString("editionpart");
                childPEM.section = jObjPageElement.getString("section");
                childPEM.editor = jObjPageElement.getString("editor");
                childPEM.opttext = jObjPageElement.getString("opttext");
                childPEM.issueid = 0;
                String elementimagesizeS = jObjPageElement.getString("elementimagesize");

                // Format "BreitexHöhe"
                String[] tok = elementimagesizeS.split("x");

                if(tok.length == 2) {
                    childPEM.elementimagesizeHeight = Double.parseDouble(tok[1]);
                    childPEM.elementimagesizeWidth = Double.parseDouble(tok[0]);
                } else {
                    childPEM.elementimagesizeHeight = 0.0;
                    childPEM.elementimagesizeWidth = 0.0;
                }

                if(childPEM.articleID > 0)
                    childelementlistartikel.add(childPEM);
                else
                    childelementlistmedia.add(childPEM);

                // The recursive call has its own try block, so an error deeper down ends only that
                // level and this loop goes on with the next sibling.
                fuerRouven(jObjPageElement.getJSONArray("childelements")); //SOLANGE SUBELEMENTE!

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * position comes from the list view and indexes elementlist, the same list the adapter was
     * built on.
     */
    private void onClickItemAuth(int position) {
        if(getContext() != null && getContext().getApplicationContext() != null) {
            IssueViewAuthorization issueAuth = new IssueViewAuthorization(getContext().getApplicationContext());
            // Access is judged by the app's minimum access level with no issue passed; the tapped
            // element goes to isAccessGranted either way.
            if(issueAuth.UserMinAccessLevelAuth(null)) {
                isAccessGranted(true, elementlist.get(position));
            } else {
                isAccessGranted(false, elementlist.get(position));
            }
        }
    }

}
