/*
 * Shows the signed-in user's profile (name, email, customer number, product names, avatar) and
 * lets the user sign in, sign out, list active devices, open the subscription web page and open a
 * voucher dialog. onCreate prepares the database handle, preferences and a private Picasso
 * instance. onCreateView binds the views, wires the click handlers and fills the panels from the
 * user held by AppController. Sign-in and sign-out go through AppController's SSO object, which is
 * handed this fragment, and the LoginHelperDelegate callbacks userIsLoggedIn and userLoginFailed
 * switch between the login panel and the profile panels and stop the spinner. The device list is
 * fetched with a Volley POST and shown in a dialog that is built only when the request succeeds,
 * and onDestroy shuts down the Picasso instance made in onCreate.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.ArrayAdapter.GerateListArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelperLEGACY;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.Device;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.NetworkUtils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilPage extends M31FragmentExt implements LoginHelperDelegate {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "frag_args_1_string";
    private static final String ARG_PARAM2 = "frag_args_2_string";

    /**
     * Integer arguments read in onCreate under ARG_PARAM1 and ARG_PARAM2; both stay null when the
     * fragment has no arguments bundle.
     */
    private Integer mParam1;
    private Integer mParam2;

    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private DBConnect mDB;
    /**
     * The "appconfig" preferences from the application context; this stays null if onCreate runs
     * without a context.
     */
    private SharedPreferences pref;

    /**
     * Built in onCreate with its own memory LruCache, so it is separate from any shared Picasso
     * singleton; onDestroy shuts it down.
     */
    private Picasso mPicasso;

    //region Cicrle image
    private TextView vollname;
    private TextView email;
    private TextView product;
    private TextView kndnr;
    private TextView abo_ungueltig;
    private ImageView profilimage;
    /**
     * The login panel and the profile panels are toggled together: switchprofil_login is visible
     * when no valid user is present, and switchprofil (plus switchprofil_kontakt after a login
     * callback) when one is.
     */
    private LinearLayout switchprofil;
    private LinearLayout geraeteliste_btn;
    /**
     * Made visible and indeterminate when sign-in starts; both login callbacks hide it again.
     */
    private ProgressBar loading_img;
    private LinearLayout switchprofil_kontakt;
    private LinearLayout switchprofil_login;

    //endregion

    int REQUEST_SUCCESS = 257;
    /**
     * REQUEST_SUCCESS above is the status the device-list response must carry for its devices to
     * be parsed.
     */
    int REQUEST_FAILURE = 1 << 12;

    //region Initialization

    public ProfilPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }

        // initialize runs before getInstance and gets the application context, so the database
        // handle does not keep the activity alive.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        // The preferences are only read if a context is present.
        if (getContext() != null && getContext().getApplicationContext() != null)
            pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);

        // Picasso instance
        // Any exception from the builder is swallowed, which leaves mPicasso null.
        try {
            if (getContext() != null && getContext().getApplicationContext() != null)
                mPicasso = new Picasso.Builder(getContext().getApplicationContext()).memoryCache(new LruCache(500)).build();
        }
        catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profil_page, container, false);

        // The views are kept in fields because the login callbacks and setViewUserData update them
        // after this method has returned.
        vollname = (TextView) v.findViewById(R.id.vollname_textview);
        email = (TextView) v.findViewById(R.id.email_textview);
        kndnr = (TextView) v.findViewById(R.id.kndnr_textview);
        product = (TextView) v.findViewById(R.id.product_textview);
        profilimage = (ImageView) v.findViewById(R.id.profilimage);
        switchprofil = (LinearLayout) v.findViewById(R.id.switchprofil);
        loading_img = (ProgressBar) v.findViewById(R.id.loadingimage);
        switchprofil_login = (LinearLayout) v.findViewById(R.id.switchprofil_login);
        switchprofil_kontakt = (LinearLayout) v.findViewById(R.id.switchprofil_kontakt);
        abo_ungueltig = (TextView) v.findViewById(R.id.abo_ungueltig);
        geraeteliste_btn = (LinearLayout) v.findViewById(R.id.geraeteliste_btn);

        // These buttons and the two below are only needed to attach click handlers, so they stay
        // local.
        RelativeLayout aboerwerben_btn = (RelativeLayout) v.findViewById(R.id.aboerwerben_btn);
        RelativeLayout gutscheincode_btn = (RelativeLayout) v.findViewById(R.id.gutscheincode_btn);

        Button anmelde_btn = (Button) v.findViewById(R.id.anmelde_btn);
        Button abmelde_btn = (Button) v.findViewById(R.id.abmelde_btn);

        // Holen der evtl. gespeicherten Benutzerdaten
        final UserModel userdatamodel = (AppController.getInstance() != null ? AppController.getInstance().getUserdatamodel() : null);

        // The user is read at click time, so a login on this view is signed out too. Logout runs
        // only for a valid user, but the panels switch back to the login state in every case.
        abmelde_btn.setOnClickListener(view ->{
            UserModel loguser = AppController.getInstance().getUserdatamodel();
            // Logout needs an activity, so a detached fragment skips the SSO logout but still
            // resets the panels below.
            if(loguser != null && loguser.isValid && getActivity() != null) {
                if (getContext() != null && getContext().getApplicationContext() != null) {
                    AppController.getInstance().getSso(this).logout(getActivity());
                    // The user held by AppController is cleared after the SSO logout call.
                    AppController.getInstance().deleteUser();
                }
            }
            // switchprofil_kontakt is hidden as well, undoing what userIsLoggedIn showed.
            switchprofil_login.setVisibility(View.VISIBLE);
            switchprofil.setVisibility(View.GONE);
            switchprofil_kontakt.setVisibility(View.GONE);
        });

        anmelde_btn.setOnClickListener(view -> {
            // The spinner started here is stopped by userIsLoggedIn or userLoginFailed once the
            // sync reports back to this fragment.
            loading_img.setVisibility(View.VISIBLE);
            loading_img.setIndeterminate(true);
            if(getActivity() != null)
                AppController.getInstance().getSso(this).sync(getActivity(), true);
        });

       // check if the saved userdata exists
       UserModel userdata = AppController.getInstance().getUserdatamodel();
       // Only a stored user that is also valid opens the profile panel; switchprofil_kontakt is
       // left as the layout sets it.
       if(userdata != null && userdata.isValid){
            switchprofil_login.setVisibility(View.GONE);
            switchprofil.setVisibility(View.VISIBLE);

            // show the new data
            setViewUserData(userdata);

       }
       else{
           switchprofil_login.setVisibility(View.VISIBLE);
           switchprofil.setVisibility(View.GONE);
       }

        aboerwerben_btn.setOnClickListener(aboerwerben_btnview -> {

            // Opens the subscription page URL from AppConfig in whichever app handles ACTION_VIEW.
            Intent openweb = new Intent(Intent.ACTION_VIEW);
            openweb.setData(Uri.parse(AppConfig.urlWebsiteAbo));
            startActivity(openweb);
        });

        gutscheincode_btn.setOnClickListener(gutscheincodebtnview -> {
            openAlertWindow();
        });

        // This fill uses the user read before the handlers were wired, whether or not it is valid,
        // and also sets the subscription warning, which setViewUserData does not.
        if(getContext() != null && getContext().getApplicationContext() != null) {
            if (userdatamodel != null) {
                // Access levels below the minimum show the warning; for example, level 1 against a
                // minimum of 2 shows it, and level 2 hides it.
                if (userdatamodel.accesslevel < AppConfig.minaccesslevel) {
                    abo_ungueltig.setVisibility(View.VISIBLE);
                } else {
                    abo_ungueltig.setVisibility(View.GONE);
                }

                vollname.setText(userdatamodel.givenname + " " + userdatamodel.surname);
                email.setText(userdatamodel.email);
                kndnr.setText(userdatamodel.custid);

                String productText = "";
                // Product names are joined with newlines but none after the last name: i counts
                // the items, so with three products a separator follows items 0 and 1 only.
                int i = 0;
                // produktnamen werden übergeben
                for (UserProductsModel userproductmodel : userdatamodel.userProducts) {
                    productText += userproductmodel.productname;
                    if (i < userdatamodel.userProducts.size() - 1)
                        productText += "\n";
                    i++;
                }

                product.setText(productText);

                // PROFIL-iMAGE
                String url = "https://secure.gravatar.com/avatar/" + M31Utils.getMD5Hash(userdatamodel.email) + "?s=" + 300 + "&r=pg&d=404";
                // The avatar URL uses the MD5 of the email with size 300, rating pg and d=404, so
                // an address without a Gravatar image fails and Picasso shows the error drawable.
                // When NetworkUtils disallows image loads, the local icon is shown instead. Both
                // are resized to AppConfig's maximum width with height 0, which keeps the aspect
                // ratio, and are only ever scaled down.
                if (NetworkUtils.getInstance(getContext().getApplicationContext()).isLoadImagesAllowed()) {
                    mPicasso.load(url).error(R.drawable.loginicon_schwarz).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(profilimage);
                } else {
                    mPicasso.load(R.drawable.loginicon_schwarz).resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0).onlyScaleDown().into(profilimage);
                }
            }
        }

        geraeteliste_btn.setOnClickListener(view ->{
            // The user is read at click time, as for the logout.
            UserModel loguser = AppController.getInstance().getUserdatamodel();
            // A click does nothing unless a valid user is present at that moment.
            if(loguser != null && loguser.isValid){
                LayoutInflater layoutInflater = getLayoutInflater();
                // show the devices list
                View dialogView = layoutInflater.inflate(R.layout.list_layout, null);

                // The builder is prepared here, but the dialog is created and shown only in
                // onSuccess.
                final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());

                dlgBuilder.setCancelable(false);
                dlgBuilder.setTitle("Aktive Geräte");
                dlgBuilder.setView(dialogView);

                dlgBuilder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

                // region Create Request
                Map<String, String> params = new HashMap<String, String>();
                // The POST names a server method and namespace; args is a JSON string holding the
                // login, escaped by JSONObject.quote, and a fixed client ID.
                params.put("methodName", "getDevicesForUser");
                params.put("namespace", "m31\\API\\DeviceMethods");
                params.put("args", "{\"login\": " + JSONObject.quote(loguser.login) + ", \"clientID\": \"1\"}");
                // endregion

                if(getContext() != null && getContext().getApplicationContext() != null) {
                    // start the request
                    PostRequestWithVolley request = new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), params, new VolleyPostResponseDelegate() {
                        @Override
                        public void onSuccess(String response) {
                            // A screen left or rotated in the meantime gets no dialog.
                            if (!isAdded() || getActivity().isFinishing())
                                return;
                            LinkedList<Device> devicelist = new LinkedList<>();
                            try {
                                // The expected shape is response.status and
                                // response.data.devices[] with deviceID and system. A missing
                                // field throws a JSONException, which is logged, and the devices
                                // parsed before it are kept.
                                JSONObject jsonObject = new JSONObject(response).getJSONObject("response");
                                int status = jsonObject.optInt("status");
                                // Any other status leaves the list empty, and the dialog still
                                // opens with no rows.
                                if (status == REQUEST_SUCCESS) {
                                    JSONObject jsonObjectdata = jsonObject.getJSONObject("data");
                                    JSONArray jdeviceliste = jsonObjectdata.getJSONArray("devices");
                                    for (int di = 0; di < jdeviceliste.length(); di++) {
                                        Device device = new Device();

                                        JSONObject jdevice = jdeviceliste.getJSONObject(di);
                                        String deviceid = jdevice.getString("deviceID");
                                        String system = jdevice.getString("system");

                                        device.deviceid = deviceid;
                                        device.system = system;

                                        devicelist.add(device);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The list view belongs to the dialog layout inflated in the click
                            // handler.
                            ListView listView = (ListView) dialogView.findViewById(R.id.listView);

                            // Without a context no adapter is set, and the dialog shows an empty
                            // list.
                            if(getContext() != null && getContext().getApplicationContext() != null)
                                listView.setAdapter(new GerateListArrayAdapter(getActivity(), devicelist));

                            // The dialog is built and shown only in onSuccess. A failed request shows
                            // a toast instead.
                            final AlertDialog dialog = dlgBuilder.create();
                            dialog.show();
                        }

                        @Override
                        public void onFailed(VolleyError error) {
                            // isAdded keeps the toast from being shown by a fragment that has left
                            // its activity.
                            if (isAdded())
                                Toast.makeText(getActivity(), "Die Geräteliste konnte nicht geladen werden.", Toast.LENGTH_LONG).show();
                        }
                    });
                    // do the request with Volley
                    request.startRequest();
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        // A context that is not an activity leaves activity null, and casting null succeeds, so
        // mListener becomes null. An activity that lacks the interface makes the cast throw, and
        // the exception is rethrown with the activity's name.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the Picasso instance built in onCreate stops its threads
        if (mPicasso != null)
            mPicasso.shutdown();
    }

    @Override
    public void onDetach() {
        // Dropping mListener means the detached fragment holds no reference to the host.
        super.onDetach();
        mListener = null;


    }

    //endregion

    private void setViewUserData(final UserModel userdatamodel){
        // Called for a stored valid user and from userIsLoggedIn. Unlike the fill in onCreateView,
        // it puts a newline after every product name, including the last, and loads the avatar
        // without the image-permission check or resizing.
        vollname.setText(userdatamodel.givenname + " " + userdatamodel.surname);
        email.setText(userdatamodel.email);
        kndnr.setText(userdatamodel.custid);

        StringBuilder productText = new StringBuilder();
        for (UserProductsModel userproductmodel : userdatamodel.userProducts) {
            productText.append(userproductmodel.productname).append("\n");
        }

        product.setText(productText.toString());

        // PROFIL-iMAGE
        String url = "https://secure.gravatar.com/avatar/" + M31Utils.getMD5Hash(userdatamodel.email) + "?s=" + 300 + "&r=pg&d=404";
        // The avatar load is skipped when the fragment has no activity.
        if(getActivity() != null)
            mPicasso.load(url).error(R.drawable.loginicon_schwarz).into(profilimage);
    }

    @Override
    public void userIsLoggedIn(final UserModel userdata) {

        // Shows the profile and contact panels, fills them from the callback's user and stops the
        // spinner started by the sign-in button.
        switchprofil_login.setVisibility(View.GONE);
        switchprofil.setVisibility(View.VISIBLE);
        switchprofil_kontakt.setVisibility(View.VISIBLE);

        setViewUserData(userdata);

        // loading img
        loading_img.setVisibility(View.GONE);
        loading_img.setIndeterminate(false);
    }

    @Override
    public void resumeSession() {

    }

    @Override
    public void userLoginFailed(String message, int errorcode) {
        // user deleted so delete user informations
        if(AppController.getInstance() != null)
            AppController.getInstance().deleteUser();

        // An empty message shows no toast; a non-empty message shows a fixed wrong-credentials
        // text rather than the message itself.
        if(!message.isEmpty())
            Toast.makeText(getActivity(), "Benutzername oder/und Passwort nicht korrekt!", Toast.LENGTH_LONG).show();

        // The panels return to the login state, matching the sign-out handler.
        switchprofil_login.setVisibility(View.VISIBLE);
        switchprofil.setVisibility(View.GONE);
        switchprofil_kontakt.setVisibility(View.GONE);

        // loading img
        loading_img.setVisibility(View.GONE);
        loading_img.setIndeterminate(false);
    }

    //region übernommen
    @Override
    public void aboveMaxAllowedSessions(ArrayList<String> list, boolean continue_clicked, EvivaLoginHelperLEGACY loginHelper, String smallText, String bigText, String freeLockInfo) {
        // Only when continue_clicked is false is smallText shown, in a dialog that closes through
        // its OK button alone.
        if(!continue_clicked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Maximale Geräte");
            builder.setMessage(smallText);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }

    }
    //endregion

    //region Gutscheine einlösen
    private void openAlertWindow(){
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.gutscheineinloesen_layout, null);

        EditText gutscheincode_edit = (EditText)dialogView.findViewById(R.id.gutscheincode_edit);
        // AllCaps turns typed voucher codes into upper case as they are entered.
        gutscheincode_edit.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        Button einloesen = (Button)dialogView.findViewById(R.id.einloesen_btn);

        if(getActivity() != null) {
            // The dialog uses the platform Material light alert theme, and its single button only
            // closes it.
            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

            dlgBuilder.setView(dialogView);

            dlgBuilder.setPositiveButton("Schließen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = dlgBuilder.create();
            dialog.show();
        }

        einloesen.setOnClickListener(einloesenview -> {
        });
    }
    //endregion
}
