package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.obvenix.epaper.Models.MenuModel;
import de.obvenix.epaper.R;

import java.util.LinkedList;

/**
 * Rows of the drawer menu: icon and title of each entry, in the order of the list, so a row's
 * position indexes the caller's list.
 */
public class MenuListArrayAdapter extends ArrayAdapter<MenuModel> {

    public MenuListArrayAdapter(Context context, LinkedList<MenuModel> items) {
        super(context, R.layout.menulistview_layout, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.menulistview_layout, parent, false);
        }
        MenuModel item = getItem(position);
        ImageView thumb = row.findViewById(R.id.imageiconthumb);
        TextView title = row.findViewById(R.id.textview);
        thumb.setImageResource(item.itemthumb);
        title.setText(item.itemtitel);
        return row;
    }
}
