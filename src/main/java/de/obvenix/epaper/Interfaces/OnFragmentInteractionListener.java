package de.obvenix.epaper.Interfaces;

import android.net.Uri;

import de.obvenix.epaper.Models.IssuesModel;

/**
 * Implemented by the host activity. Fragments use it to open another screen, the login popup or
 * the subscription dialog.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);

    /**
     * Opens the fragment class in the content container. tab1 and tab2 become the fragment
     * arguments "frag_args_1_string" and "frag_args_2_string", mObject is handed over as is.
     */
    void runFragment(Class fragclass, int tab1, int tab2, Object mObject);

    void openLoginDialog();

    /**
     * Shows the subscription dialog; issue is the issue the user wanted to open (may be null).
     */
    void openAboDialog(IssuesModel issue);
}
