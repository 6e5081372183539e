/*
 * Fills one row per registered device with the device's system and id. The rows come from the list
 * handed to ArrayAdapter.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.obvenix.epaper.Models.Device;
import de.obvenix.epaper.R;

import java.util.LinkedList;

/**
 * Rows of the device list in the profile: the system of each registered device and its id.
 */
public class GerateListArrayAdapter extends ArrayAdapter<Device> {

    public GerateListArrayAdapter(Context context, LinkedList<Device> devices) {
        super(context, R.layout.geraeteliste_row, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and a new one is inflated only when the list view has none to
        // give. The two TextViews are looked up again on every call.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.geraeteliste_row, parent, false);
        }
        Device device = getItem(position);
        TextView system = row.findViewById(R.id.geratesystem);
        TextView deviceid = row.findViewById(R.id.gerateid);
        system.setText(device.system);
        deviceid.setText(device.deviceid);
        return row;
    }
}
