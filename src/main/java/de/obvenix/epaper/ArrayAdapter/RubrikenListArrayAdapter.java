package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import de.obvenix.epaper.Interfaces.IRubrikenDelegate;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.DBConnect;

import java.util.LinkedList;

/**
 * The sections (Rubriken) of the "Meine Ausgabe" filter, each with a switch. Switching stores the
 * section's active state in the database and then tells the delegate. While the list is disabled
 * the rows are greyed and cannot be switched.
 */
public class RubrikenListArrayAdapter extends BaseAdapter {

    private LinkedList<SectionModel> mList;
    private IRubrikenDelegate mDelegate;
    private boolean mListEnabled = true;
    private DBConnect mDB;

    public RubrikenListArrayAdapter(Context context, LinkedList<SectionModel> list, IRubrikenDelegate delegate) {
        this.mList = list;
        this.mDelegate = delegate;
        DBConnect.initialize(context);
        mDB = DBConnect.getInstance();
    }

    /**
     * The caller redraws with notifyDataSetChanged.
     */
    public void setNewList(LinkedList<SectionModel> list) {
        this.mList = list;
    }

    public void setListEnabled(boolean enabled) {
        this.mListEnabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public SectionModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return mListEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rubriken_profil_layout, parent, false);
        }
        final SectionModel section = mList.get(position);
        TextView name = row.findViewById(R.id.rubrikname_textview);
        Switch rubrikSwitch = row.findViewById(R.id.switch_rubrik);

        name.setText(section.sectionname);
        // The listener of a reused row must not fire while the row is filled.
        rubrikSwitch.setOnCheckedChangeListener(null);
        rubrikSwitch.setChecked(section.active);
        rubrikSwitch.setEnabled(mListEnabled);
        row.setAlpha(mListEnabled ? 1f : 0.5f);
        rubrikSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            section.active = isChecked;
            mDB.setRubrikActive(section.sectionname, isChecked);
            if (mDelegate != null) {
                mDelegate.onRubrikenStatusChanged();
            }
        });
        return row;
    }
}
