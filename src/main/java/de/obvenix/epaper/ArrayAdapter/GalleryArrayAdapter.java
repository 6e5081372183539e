/*
 * Shows each gallery of a list as a card with its name and preview picture, and reports taps to a
 * listener. The RecyclerView inflates cards through onCreateViewHolder and fills them per position
 * in onBindViewHolder. Pictures load through a Picasso instance of this adapter's own, which is
 * built only when a context is given.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.R;

import java.util.LinkedList;

/**
 * The photo galleries of the start page's gallery row: preview picture (when the feed gives one)
 * and name. A tap hands the gallery to the listener.
 */
public class GalleryArrayAdapter extends RecyclerView.Adapter<GalleryArrayAdapter.GalleryViewHolder> {

    /**
     * Receives the tapped gallery.
     */
    public interface OnItemClickListener {
        void onItemClick(GallerieModel item);
    }

    /**
     * Kept by reference. getItemCount and onBindViewHolder read the caller's current list, so a
     * change to it shows after the caller notifies the adapter.
     */
    private LinkedList<GallerieModel> mGalleryList;
    private OnItemClickListener mListener;
    /**
     * Stays null when the constructor got no context. Then no picture is ever loaded and every
     * preview stays empty.
     */
    private Picasso picasso;

    public GalleryArrayAdapter(Context context, LinkedList<GallerieModel> galleryList, OnItemClickListener listener) {
        this.mGalleryList = galleryList;
        this.mListener = listener;
        if (context != null) {
            picasso = new Picasso.Builder(context)
                    .memoryCache(new LruCache(500)).build();
        }
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item_layout, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        final GallerieModel gallery = mGalleryList.get(position);
        holder.gallery_name.setText(gallery.name);
        // Cleared first because holders are reused. Without this, a card would keep the previous
        // gallery's picture, and would keep it for good when this gallery has no picture URL.
        holder.gallery_image.setImageDrawable(null);
        if (picasso != null && !gallery.img.isEmpty()) {
            picasso.load(gallery.img).into(holder.gallery_image);
        }
        // Each bind replaces the listener a reused card had with one bound to this position's
        // gallery. mListener is checked when the tap happens, not when the card is bound.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClick(gallery);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGalleryList.size();
    }

    static class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView gallery_image;
        TextView gallery_name;

        GalleryViewHolder(View itemView) {
            super(itemView);
            gallery_image = itemView.findViewById(R.id.gallery_image);
            gallery_name = itemView.findViewById(R.id.gallery_name);
        }
    }
}
