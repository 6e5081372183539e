/*
 * Shows the settings screen and writes each control's change straight into the "appconfig"
 * preferences, so there is no separate save step. Each control is first set from the stored value,
 * and only then gets its listener. onCreate must run before onCreateView because mPref is loaded
 * there. onAttach keeps the host activity as the listener that the profile and legal-text buttons
 * use, and onDetach drops it. Deleting all issues goes through a yes/no dialog, then a background
 * task that clears database rows, issue folders and per-issue preferences and reports with a
 * toast.
 */
package de.obvenix.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.DBConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen (drawer entry "Einstellungen"). Writes the preferences in "appconfig":<br />
 * - standardview: reader opened for an issue, 0 = PDF view (default), 1 = modern view<br />
 * - komplettpaketladen: download the complete issue package (default true)<br />
 * - pushenabled: show push messages as notifications (default true)<br />
 * Opens the profile (ProfilPage) and the legal texts (RechtlichesFragment), and deletes all
 * stored issues.
 */
public class EinstellungenFragment extends M31FragmentExt {

    /**
     * Loaded once in onCreate and also handed to DeleteAllTask, so both work on the same
     * preferences.
     */
    private SharedPreferences mPref;
    private OnFragmentInteractionListener mListener;

    public EinstellungenFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used because this preferences object is later passed to a
        // task that may outlive the fragment.
        mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_einstellungen, container, false);

        RadioGroup standardview_segment = v.findViewById(R.id.standardview_segment);
        RadioButton klassisch_radio_btn = v.findViewById(R.id.klassisch_radio_btn);
        RadioButton modern_radio_btn = v.findViewById(R.id.modern_radio_btn);
        Switch komplettladen_switch = v.findViewById(R.id.komplettladen_switch);
        Switch newissuenotify_switch = v.findViewById(R.id.newissuenotify_switch);
        View userdata_btn = v.findViewById(R.id.userdata_btn);
        View rechtliches_btn = v.findViewById(R.id.rechtliches_btn);
        View datenloeschen_btn = v.findViewById(R.id.datenloeschen_btn);

        // Standardansicht: 0 = PDF-Ansicht, 1 = moderne Ansicht (read with default 0)
        if (mPref.getInt("standardview", 0) == 1) {
            modern_radio_btn.setChecked(true);
        } else {
            klassisch_radio_btn.setChecked(true);
        }
        // The listener is attached after the setChecked above, so showing the stored value does
        // not write it back. A checked id other than the two buttons writes nothing.
        standardview_segment.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.modern_radio_btn) {
                mPref.edit().putInt("standardview", 1).apply();
            } else if (checkedId == R.id.klassisch_radio_btn) {
                mPref.edit().putInt("standardview", 0).apply();
            }
        });

        // Komplettes Paket laden (read with default true by the downloaders)
        komplettladen_switch.setChecked(mPref.getBoolean("komplettpaketladen", true));
        // Attached after setChecked for the same reason; apply() updates the value in memory at
        // once and writes it to disk in the background.
        komplettladen_switch.setOnCheckedChangeListener((buttonView, isChecked) ->
                mPref.edit().putBoolean("komplettpaketladen", isChecked).apply());

        // Push-Benachrichtigungen (read with default true by the messaging service)
        newissuenotify_switch.setChecked(mPref.getBoolean("pushenabled", true));
        newissuenotify_switch.setOnCheckedChangeListener((buttonView, isChecked) ->
                mPref.edit().putBoolean("pushenabled", isChecked).apply());

        userdata_btn.setOnClickListener(view -> {
            // mListener is null between onDetach and the next onAttach, so a click in that window
            // does nothing.
            if (mListener != null) {
                mListener.runFragment(ProfilPage.class, 0, 0, null);
            }
        });
        rechtliches_btn.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.runFragment(RechtlichesFragment.class, 0, 0, null);
            }
        });
        // Nothing is deleted until the user confirms in the dialog.
        datenloeschen_btn.setOnClickListener(view -> askDeleteAll());

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The hosting activity must implement the listener, or attaching this fragment fails.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the button handlers stop calling an activity this fragment has left.
        mListener = null;
    }

    private void askDeleteAll() {
        // Without an activity there is nothing to anchor the dialog to, for example after the
        // fragment was detached.
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Löschen")
                .setMessage("Alle gespeicherten Ausgaben wirklich löschen?")
                .setPositiveButton("Ja", (dialog, which) -> {
                    // The fragment may have been detached while the dialog was open; in that case
                    // the confirmation deletes nothing.
                    if (getContext() != null && getContext().getApplicationContext() != null) {
                        // Runs on the thread pool rather than AsyncTask's default serial executor,
                        // so it does not queue behind other AsyncTasks. It gets the application
                        // context, not the activity.
                        new DeleteAllTask(getContext().getApplicationContext(), mPref).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton("Nein", (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Deletes every stored issue: the database rows (DBConnect.deleteAllIssues), the files in
     * files/pdf/&lt;id&gt;/ and files/bilder/&lt;id&gt;/ and the per-issue prefs lastsite_&lt;id&gt; and
     * firstbeilage_&lt;id&gt;.
     */
    private static class DeleteAllTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final SharedPreferences mPref;
        private final DBConnect mDB;

        DeleteAllTask(Context context, SharedPreferences pref) {
            mContext = context;
            mPref = pref;
            // initialize receives the context before getInstance is read on the next line.
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Database rows go first, then files, then preferences; no step checks whether the
            // previous one succeeded.
            mDB.deleteAllIssues();

            deleteIssueFolders(new File(mContext.getFilesDir(), "pdf"));
            deleteIssueFolders(new File(mContext.getFilesDir(), "bilder"));

            // The map from getAll must not be modified, so matching keys are first gathered into a
            // list and then removed through one editor.
            List<String> keys = new ArrayList<>();
            for (String key : mPref.getAll().keySet()) {
                if (key.startsWith("lastsite_") || key.startsWith("firstbeilage_")) {
                    keys.add(key);
                }
            }
            SharedPreferences.Editor editor = mPref.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            // One apply removes all the gathered keys together; if no issue was ever opened, the
            // list is empty and nothing changes.
            editor.apply();
            return null;
        }

        /** Deletes the files of every issue folder below dir, then the folders. */
        private static void deleteIssueFolders(File dir) {
            // listFiles returns null when the folder does not exist, for example before any issue
            // was stored, and then there is nothing to delete.
            File[] issueFolders = dir.listFiles();
            if (issueFolders == null) {
                return;
            }
            for (File folder : issueFolders) {
                // Only files directly inside the issue folder are deleted; folder.delete below
                // succeeds only once the folder is empty.
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                folder.delete();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground. Because it uses the application
            // context, the toast appears even if the settings screen is gone.
            Toast.makeText(mContext, "Alle gespeicherten Ausgaben wurden gelöscht", Toast.LENGTH_LONG).show();
        }
    }
}
