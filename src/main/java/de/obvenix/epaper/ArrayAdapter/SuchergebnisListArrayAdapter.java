/*
 * Fills one search result row per hit, with the title, a second line, the section and the bookmark
 * mark. The hits come from the list handed to ArrayAdapter.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.R;

import java.util.LinkedList;

/**
 * Rows of the search result list: title, subtitle (or the teaser when there is none), section,
 * and the bookmark mark for hits on the bookmark list.
 */
public class SuchergebnisListArrayAdapter extends ArrayAdapter<PageElementModel> {

    public SuchergebnisListArrayAdapter(Context context, LinkedList<PageElementModel> hits) {
        super(context, R.layout.suchergebnis_layout, hits);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.suchergebnis_layout, parent, false);
        }
        PageElementModel hit = getItem(position);
        TextView title = row.findViewById(R.id.articletitle);
        TextView subtitle = row.findViewById(R.id.articlesubtitle);
        TextView section = row.findViewById(R.id.section_text);
        ImageView bookmark = row.findViewById(R.id.lesezeichenspeichern);

        title.setText(hit.articletitle.trim());
        // Both texts are trimmed before the choice, so a subtitle of only spaces counts as
        // missing. For example, subtitle "  " with teaser "Text" shows "Text".
        String subline = hit.articlesubtitle.trim().isEmpty() ? hit.artitleteaser.trim() : hit.articlesubtitle.trim();
        subtitle.setText(subline);
        // When both texts are blank, the line is hidden rather than left as an empty gap.
        subtitle.setVisibility(subline.isEmpty() ? View.GONE : View.VISIBLE);
        section.setText(hit.section);
        // Set both ways because rows are recycled. A reused row would otherwise keep the mark of
        // an earlier hit.
        bookmark.setVisibility(hit.istfavorit ? View.VISIBLE : View.GONE);
        return row;
    }
}
