/*
 * Binds a LinkedList of issue page models to a RecyclerView grid of cards, each showing a page
 * label and a thumbnail. updateList swaps in a new list and redraws all rows. Binding loads each
 * thumbnail through the shared Picasso instance, preferring a picture file cached for this issue
 * over the page's JPEG URI. Taps on a thumbnail go to the listener registered with
 * setOnItemClickListener.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31Utils;

import java.io.FileNotFoundException;
import java.util.LinkedList;

public class IssuePagesGridArrayAdapter extends RecyclerView.Adapter<IssuePagesGridArrayAdapter.ViewHolder> {
    /**
     * Rows in display order; the adapter reads this list directly, so a replacement must go
     * through updateList for the grid to refresh.
     */
    LinkedList<IssuePagesModel> mIItemlist;
    Context mContext;
    Picasso picasso;
    OnItemClickListener mItemClickListener;
    /**
     * Issue id passed to M31Utils.getCachePictureFile to find this issue's cached pictures.
     */
    private int mIssueid;
    /**
     * When true, rows are fixed cards 150dp wide and, once bound, 237dp tall; otherwise rows fill
     * the parent.
     */
    private boolean mSmallitems;
    public IssuePagesGridArrayAdapter(Context mContext,   LinkedList<IssuePagesModel> mIItemlist, boolean smallitems, int mIssueid) {
        this.mContext = mContext;
        this.mIItemlist = mIItemlist;
        if (mContext != null) {
            // Every grid shares the app's Picasso. If getting it throws, the error is swallowed and
            // picasso stays null. Binding then skips image loading and shows text only.
            try {
                picasso = Picasso.get();
            } catch (Exception e) {

            }
        }
        this.mSmallitems = smallitems;
        this.mIssueid = mIssueid;
    }

    /**
     * Keeps the given list by reference instead of copying it, then redraws every row, so later
     * edits to that list show on the next bind.
     */
    public void updateList(LinkedList<IssuePagesModel> list) {
        mIItemlist = list;
        notifyDataSetChanged();
    }


    @Override
    public IssuePagesGridArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ausgaben_layout, parent, false);

        // Small items keep a 150dp width at full height; otherwise the row fills the parent in
        // both directions.
        if (mSmallitems)
            itemLayoutView.setLayoutParams(new ViewGroup.LayoutParams(M31Utils.convertDpToPixels(150, mContext), ViewGroup.LayoutParams.MATCH_PARENT));
        else
            itemLayoutView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        IssuePagesModel issue_item = mIItemlist.get(position);
        // The card inside a small row is resized to 150 by 237 dp on every bind, replacing its
        // previous layout params.
        if (mSmallitems) {
            holder.cardview.setLayoutParams(new LinearLayout.LayoutParams(M31Utils.convertDpToPixels(150, mContext), M31Utils.convertDpToPixels(237, mContext)));
        }

        // Type 1 pages show only the section name; any other type puts the display page number
        // first, e.g. page 3 in section Sport reads "Seite 3" and "Sport" on two lines.
        if (issue_item.pageType != 1) {
            holder.textA.setText("Seite " + issue_item.displaypageno + "\n" + issue_item.pageSection);
        } else {
            holder.textA.setText(issue_item.pageSection);
        }
        // Without Picasso the thumbnail is not touched, so a recycled holder keeps whatever image
        // it showed before.
        if (picasso != null) {
            try {
                // A picture already cached for this issue is loaded from its file, otherwise the
                // JPEG URI is loaded; either way the width is capped at the configured maximum,
                // the height follows the aspect ratio, and smaller images are not enlarged.
                if (!M31Utils.getCachePictureFile(Uri.parse(issue_item.jpegFile), mContext, mIssueid).exists()) {
                    picasso.load(Uri.parse(issue_item.jpegFile))
                            .resize(AppConfig.getMaximagesize(mContext), 0)
                            .onlyScaleDown()
                            .into(holder.previewThumb);
                } else {
                    picasso.load(M31Utils.getCachePictureFile(Uri.parse(issue_item.jpegFile), mContext, mIssueid))
                            .resize(AppConfig.getMaximagesize(mContext), 0)
                            .onlyScaleDown()
                            .into(holder.previewThumb);
                }
            } catch (FileNotFoundException e) {
                // If the cache file lookup throws, the trace is printed and no new image is
                // requested; the label is already set.
                e.printStackTrace();
            }

        }

        // The loeschenbtn view from the shared layout is hidden in every row of this grid.
        holder.loeschenbtn.setVisibility(View.GONE);

    }


    @Override
    public int getItemCount() {
        return mIItemlist.size();
    }


    /**
     * Only the thumbnail registers for clicks, so taps on the label or the card border are not
     * reported.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textA;
        ImageView previewThumb;
        public LinearLayout container;
        ImageView loeschenbtn;
        private CardView cardview;

        ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textA = (TextView) itemLayoutView.findViewById(R.id.issue_date_text);
            previewThumb = (ImageView) itemLayoutView.findViewById(R.id.issue_preview_image);
            container = (LinearLayout) itemLayoutView.findViewById(R.id.container);
            loeschenbtn = (ImageView) itemLayoutView.findViewById(R.id.loeschenbtn);
            cardview = (CardView) itemLayoutView.findViewById(R.id.cardview);
            previewThumb.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener is read at click time, so one set after the rows exist still applies;
            // the position is the adapter position at that moment and can be
            // RecyclerView.NO_POSITION during a refresh.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }


}
