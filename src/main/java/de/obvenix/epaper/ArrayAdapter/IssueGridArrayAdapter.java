/*
 * Shows issues as cards and forwards clicks to the IssueDelegate held in an
 * IssueGridArrayAdapterConfig. The config decides the card width and which parts are visible: the
 * name, the date, the inserts button and the delete button. The preview picture is the first
 * page's JPEG. It comes from the local picture cache when that file exists, otherwise from its
 * URL. onBindViewHolder resets every view it may have changed, so that recycled cards carry
 * nothing over from the issue they showed before.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * Issue cards: preview picture (the first page, from the picture cache the ImageDownloader fills,
 * else from the server), edition name and date, inserts button, delete button with its progress
 * ring. Clicks go to the config's IssueDelegate: the card 0 (open), the inserts button 1, the
 * delete button 2.
 */
public class IssueGridArrayAdapter extends RecyclerView.Adapter<IssueGridArrayAdapter.ViewHolder> {

    private IssueGridArrayAdapterConfig mConfig;
    /**
     * Starts as the config's list and can be swapped later by setList. The config still refers to
     * the first list.
     */
    private LinkedList<IssuesModel> mList;
    /**
     * Null when the config has no context. Then previews are never loaded.
     */
    private Picasso picasso;

    public IssueGridArrayAdapter(IssueGridArrayAdapterConfig config) {
        this.mConfig = config;
        this.mList = config.issues;
        if (config.context != null) {
            picasso = new Picasso.Builder(config.context)
                    .memoryCache(new LruCache(500)).build();
        }
    }

    /**
     * Shows another list and redraws.
     */
    public void setList(LinkedList<IssuesModel> list) {
        this.mList = list;
        // The whole list is redrawn, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_card_layout, parent, false);
        // A horizontal strip needs a fixed card width, here 150 dp converted to pixels. In a grid
        // the card fills its cell instead.
        if (mConfig.horizontal) {
            card.setLayoutParams(new ViewGroup.LayoutParams(M31Utils.convertDpToPixels(150, parent.getContext()), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final IssuesModel issue = mList.get(position);

        // The label starts empty and grows with the enabled parts. With only showDate it is the
        // date alone. With both flags it is the name, a newline, then the date. With neither flag
        // it stays empty and the view is hidden.
        String label = "";
        if (mConfig.showName) {
            label = issue.getRawIssueName();
        }
        if (mConfig.showDate) {
            label = label.isEmpty() ? issue.getDEFormattedPubDate() : label + "\n" + issue.getDEFormattedPubDate();
        }
        holder.issue_date_text.setText(label);
        holder.issue_date_text.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);

        // Cleared before loading because the card may be recycled. When there is no first page or
        // it has no JPEG, the card then shows no picture instead of the previous issue's picture.
        holder.issue_preview_image.setImageDrawable(null);
        if (picasso != null && !issue.pages.isEmpty() && !issue.pages.getFirst().jpegFile.isEmpty()) {
            String previewUrl = issue.pages.getFirst().jpegFile;
            try {
                // The cache file is looked up by the page URL and the issue id.
                File cached = M31Utils.getRealCachePictureFile(Uri.parse(previewUrl), holder.itemView.getContext(), issue.id);
                if (cached.exists()) {
                    // Resized to the configured maximum width with a height of 0, so Picasso keeps
                    // the aspect ratio. onlyScaleDown leaves smaller pictures at their own size.
                    picasso.load(cached)
                            .resize(AppConfig.getMaximagesize(holder.itemView.getContext()), 0)
                            .onlyScaleDown()
                            .into(holder.issue_preview_image);
                } else {
                    picasso.load(Uri.parse(previewUrl))
                            .resize(AppConfig.getMaximagesize(holder.itemView.getContext()), 0)
                            .onlyScaleDown()
                            .into(holder.issue_preview_image);
                }
            } catch (FileNotFoundException e) {
                // When the cache lookup throws, no picture is loaded and the preview stays empty.
                e.printStackTrace();
            }
        }

        // beilagen is a text that holds a list. The text "[]" is an empty list, so it counts as
        // having no inserts, just like null or "".
        boolean hasInserts = issue.beilagen != null && !issue.beilagen.isEmpty() && !issue.beilagen.equals("[]");
        holder.beilagen_btn.setVisibility(mConfig.showInsertsButton && hasInserts ? View.VISIBLE : View.GONE);

        // Hidden on every bind so that a progress ring started by a delete on a recycled card does
        // not appear on another issue.
        holder.prgring.setVisibility(View.GONE);
        // With no AppController instance the issue counts as not downloaded, so the delete button
        // is hidden.
        boolean downloaded = AppController.getInstance() != null && AppController.getInstance().isIssueLoaded(issue);
        holder.loeschenbtn.setVisibility(mConfig.showDeleteButton && downloaded ? View.VISIBLE : View.GONE);

        // The three click types go through click: 0 for the card, 1 for the inserts button, 2 for
        // the delete button.
        holder.itemView.setOnClickListener(v -> click(issue, 0, holder));
        holder.beilagen_btn.setOnClickListener(v -> click(issue, 1, holder));
        holder.loeschenbtn.setOnClickListener(v -> click(issue, 2, holder));
    }

    private void click(IssuesModel issue, int clickType, ViewHolder holder) {
        if (mConfig.issueDelegate != null) {
            // The card's progress ring and delete button are passed along, so the delegate can
            // change them for this card while it works.
            mConfig.issueDelegate.onItemClick(issue, clickType, holder.prgring, holder.loeschenbtn);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView issue_preview_image;
        TextView issue_date_text;
        ImageView beilagen_btn;
        ImageView loeschenbtn;
        ProgressBar prgring;

        ViewHolder(View itemView) {
            super(itemView);
            issue_preview_image = itemView.findViewById(R.id.issue_preview_image);
            issue_date_text = itemView.findViewById(R.id.issue_date_text);
            beilagen_btn = itemView.findViewById(R.id.beilagen_btn);
            loeschenbtn = itemView.findViewById(R.id.loeschenbtn);
            prgring = itemView.findViewById(R.id.prgring);
        }
    }
}
