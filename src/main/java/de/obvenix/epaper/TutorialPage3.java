/*
 * Runs the login page of a tutorial pager. It builds a form with a username field, a password
 * field and a show/hide toggle, and starts an SSO sync through AppController when the sign-in
 * button is pressed. It then reacts to the LoginHelperDelegate callbacks that follow. On success
 * it replaces the form with a summary of the user and their products and moves the pager on. On
 * failure, or when the primary session limit is hit, it deletes the stored user and stops the
 * progress bar. Page changes only happen after setViewpager has supplied the pager, and the
 * hosting context must implement OnFragmentInteractionListener.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelperLEGACY;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;

import java.util.ArrayList;

/**
 * The static fragment integrated into the tutorial_activity viewpager<br />
 * Creates a login-interface and keeps track of the login/logout actions<br />
 * <br />
 * Interaction is done by attached OnFragmentInteractionlistener (tutorial_actitiy) <br />
 * <br />
 */
public class TutorialPage3 extends M31FragmentExt implements LoginHelperDelegate {
    //init instance variables
    private static final String ARG_PARAM_1      = "frag_args_1_string";
    /**
     * Both argument keys are read with getInt in onCreate, so a bundle that lacks a key yields 0
     * rather than null.
     */
    private static final String ARG_PARAM_2      = "frag_args_2_string";
    private Button              weiter_btn;
    private Button              anmelde_btn;
    private LinearLayout        anmelden_layout;
    private LinearLayout        anmelden_layout_finished;
    private TextView            textview_hallo;
    private TextView            textview_salutation;
    private TextView            textview_surname;
    private TextView            textview_custid;
    private TextView            textview_produkte;

    /**
     * These stay null when the fragment was created without an arguments bundle, and hold the
     * unboxed ints otherwise.
     */
    private Integer               mParam1;
    private Integer               mParam2;

    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateView, where the
     * queries are issued.
     */
    private DBConnect               mDB;

    private Button switchPassword;
    private EditText benutzername_edit;
    private EditText passwort_edit;
    private EditText passwort_edit_visible;
    private ProgressBar prgbar_anmeldung;

    /**
     * Set only between onAttach and onDetach, and null at any other time.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Stays null until setViewpager is called, and every page change checks for that and skips the
     * jump.
     */
    private ViewPager mViewpager;

    public TutorialPage3() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM_1);
            mParam2 = getArguments().getInt(ARG_PARAM_2);
        }
        // The application context is passed rather than the activity, and initialize precedes
        // getInstance so mDB is ready for onCreateView.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tutorial_page3, container, false);
        benutzername_edit = v.findViewById(R.id.benutzername_edit);
        passwort_edit = v.findViewById(R.id.passwort_edit);
        passwort_edit_visible = v.findViewById(R.id.passwort_edit_visible);
        switchPassword = v.findViewById(R.id.switchpassword);
        prgbar_anmeldung = v.findViewById(R.id.prgbar_anmeldung);
        weiter_btn =  v.findViewById(R.id.weiter_btn);
        anmelde_btn =  v.findViewById(R.id.anmelde_btn);
        anmelden_layout =  v.findViewById(R.id.anmelden_layout);
        anmelden_layout_finished =  v.findViewById(R.id.anmelden_layout_finished);
        textview_hallo =  v.findViewById(R.id.textview_hallo);
        textview_salutation =  v.findViewById(R.id.textview_salutation);
        textview_surname =  v.findViewById(R.id.textview_surname);
        textview_custid =  v.findViewById(R.id.textview_custid);
        textview_produkte =  v.findViewById(R.id.textview_produkte);
        Button zurueck_btn =  v.findViewById(R.id.zurueck_btn);

        // The password lives in two EditTexts, one masked and one plain, with one shown at a time.
        // Each press copies the current text into the field about to be shown, so typed input
        // survives the switch, and it swaps the eye icon to match.
        switchPassword.setOnClickListener(buttonView -> {
            // A GONE masked field means the plain field is active, so this branch switches back to
            // masked entry.
            if(passwort_edit.getVisibility() == View.GONE) {
                passwort_edit.setText(passwort_edit_visible.getText());
                passwort_edit.setVisibility(View.VISIBLE);
                passwort_edit_visible.setVisibility(View.GONE);
                switchPassword.setBackground(getResources().getDrawable(R.drawable.eye_not_visible));
            } else {
                passwort_edit_visible.setText(passwort_edit.getText());
                passwort_edit_visible.setVisibility(View.VISIBLE);
                passwort_edit.setVisibility(View.GONE);
                switchPassword.setBackground(getResources().getDrawable(R.drawable.eye_visible));
            }
        });

        // Query stored user and legacy login data from the DB
        mDB.getUser();
        mDB.getLegacyLoginData();

        //Setup button listeners
        anmelde_btn.setOnClickListener(buttonView -> {
            // Without an AppController instance the press does nothing, and the progress bar is
            // not shown either.
            if (AppController.getInstance() != null) {
                // The bar spins until a delegate callback below resets it.
                prgbar_anmeldung.setIndeterminate(true);
                prgbar_anmeldung.setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    AppController appController = AppController.getInstance();
                    // Start the SSO sync; the result is reported back to this delegate
                    appController.getSso(this).sync(getActivity(), true);
                }
            }
        });
        weiter_btn.setOnClickListener(view -> {
            if (mViewpager != null) {
                // ViewPager indices start at zero, so 3 is the fourth page. The back button's 1 is
                // the second page.
                mViewpager.setCurrentItem(3, true);
            }
        });
        zurueck_btn.setOnClickListener(view -> {
            if (mViewpager != null) {
                mViewpager.setCurrentItem(1, true);
            }
        });
        // Hide the keyboard again when the fragment view is touched
        v.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard(view);
            // Returning false leaves the touch unconsumed, so the views underneath still receive
            // it after the keyboard is hidden.
            return false;
        });

        return v;
    }

    // registers the attached context as interaction listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface fails at attach time instead of later, when the
        // listener would be used.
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
        // Dropping the reference stops the fragment from holding on to an activity it has left.
        mListener = null;
    }

    public void setViewpager(ViewPager viewpager) {
        mViewpager = viewpager;
    }

    @Override
    public void resumeSession() {
        // Resuming a session needs no action on this page.
        return;
    }

    @Override
    public void userIsLoggedIn(de.obvenix.epaper.EvivaLoginUtils.UserModel user) {
        if (mViewpager != null) {
            // A successful login advances the pager to the same page the Weiter button opens.
            mViewpager.setCurrentItem(3, true);
        }
        anmelde_btn.setText("Abmelden");
        weiter_btn.setText("Weiter");
        prgbar_anmeldung.setIndeterminate(false);
        prgbar_anmeldung.setVisibility(View.GONE);
        anmelden_layout.setVisibility(View.GONE);
        anmelden_layout_finished.setVisibility(View.VISIBLE);
        // With a null user the layouts still swap, but the text views keep whatever they showed
        // before.
        if(user != null) {
            textview_hallo.setText("Hallo, " + user.givenname + " " + user.surname);
            textview_salutation.setText(user.salutation);
            textview_surname.setText(user.givenname + " " + user.surname);
            textview_custid.setText(user.subscriptionnumber);
            // Each product name gets a trailing newline, so products "A" and "B" give "A\nB\n".
            String products = "";
            for(de.obvenix.epaper.EvivaLoginUtils.UserProductsModel product : user.userProducts) {
                products += product.productname + "\n";
            }
            textview_produkte.setText(products);
        }
    }

    @Override
    public void userLoginFailed(String message, int statuscode) {
        if (AppController.getInstance() != null) {
            // Removes the stored user so a failed attempt leaves no logged-in state behind.
            AppController.getInstance().deleteUser();
        }
        // The toast text is fixed and ignores both the message content and statuscode. An empty
        // message suppresses it.
        if(!message.isEmpty()) {
            Toast.makeText(getActivity(), "Benutzername oder/und Passwort nicht korrekt!", Toast.LENGTH_LONG).show();
        }
        // The spinner started by the sign-in button stops here whether or not the toast appears.
        prgbar_anmeldung.setIndeterminate(false);
        prgbar_anmeldung.setVisibility(View.GONE);
    }

    @Override
    public void aboveMaxAllowedSessions(ArrayList<String> sessions, boolean isPrimary, EvivaLoginHelperLEGACY helper, String smallText, String bigText, String freeLockInfo) {
        // In the primary case the user is dropped without any dialog. Otherwise smallText is
        // shown in a dialog that can only be closed with OK.
        if (isPrimary) {
            AppController.getInstance().deleteUser();
            prgbar_anmeldung.setIndeterminate(false);
            prgbar_anmeldung.setVisibility(View.GONE);
        } else {
            // The dialog needs an activity, so nothing is shown while the fragment is detached.
            if (getActivity() != null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle("Maximale Geräte");
                dialogBuilder.setMessage(smallText);
                // Back and outside touches cannot close the dialog, only the OK button.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                });
                dialogBuilder.create().show();
            }
        }
    }

    /**
     * Called from the root view's touch listener, with the touched view supplying the window
     * token.
     */
    protected void hideKeyboard(View view) {
        if (getActivity() != null) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


}
