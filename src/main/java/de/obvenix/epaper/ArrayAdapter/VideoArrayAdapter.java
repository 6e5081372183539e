/*
 * Shows each video of a list as a card with its title and preview picture, and hands the tapped
 * video to a listener. Cards are inflated once per holder and filled per position from the list.
 * Pictures load through a Picasso instance that exists only when the constructor received a
 * context.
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

import de.obvenix.epaper.Models.VideoModel;
import de.obvenix.epaper.R;

import java.util.LinkedList;

/**
 * The videos of the start page's video row: preview picture and title. A tap hands the video to
 * the listener.
 */
public class VideoArrayAdapter extends RecyclerView.Adapter<VideoArrayAdapter.VideoViewHolder> {

    /**
     * Receives the tapped video.
     */
    public interface OnItemClickListener {
        void onItemClick(VideoModel item);
    }

    /**
     * Held by reference, so getItemCount and binding follow the caller's list as it is at that
     * moment.
     */
    private LinkedList<VideoModel> mVideoList;
    private OnItemClickListener mListener;
    /**
     * Null without a context. Then every preview stays blank.
     */
    private Picasso picasso;

    public VideoArrayAdapter(Context context, LinkedList<VideoModel> videoList, OnItemClickListener listener) {
        this.mVideoList = videoList;
        this.mListener = listener;
        if (context != null) {
            picasso = new Picasso.Builder(context)
                    .memoryCache(new LruCache(500)).build();
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_layout, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final VideoModel video = mVideoList.get(position);
        holder.yt_name.setText(video.name);
        // Reset before the load, so that a recycled card never shows another video's picture while
        // loading, or when this video has no picture URL.
        holder.yt_image.setImageDrawable(null);
        if (picasso != null && !video.img.isEmpty()) {
            picasso.load(video.img).into(holder.yt_image);
        }
        // Replaces the listener left on a reused card with one for this video. A null listener
        // makes the tap do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVideoList.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView yt_image;
        TextView yt_name;

        VideoViewHolder(View itemView) {
            super(itemView);
            yt_image = itemView.findViewById(R.id.yt_image);
            yt_name = itemView.findViewById(R.id.yt_name);
        }
    }
}
