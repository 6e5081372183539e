package de.obvenix.epaper.ArticleView;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The articles of an article list: title (Georgia), teaser, picture and bookmark button, and the
 * ad places (isAD entries) as ad slots. In an issue's list (issueView) the first article is shown
 * big across the whole row; in the bookmark list every article shows its issue's date. Usually
 * wrapped by a CategorieArrayAdapter, which adds the headers; the positions handed to the
 * listeners are those of this adapter's list.
 */
public class DefaultArrayAdapter extends RecyclerView.Adapter<DefaultArrayAdapter.ArticleViewHolder> {

    private static final int TYPE_ARTICLE = 0;
    private static final int TYPE_ARTICLE_BIG = 1;
    private static final int TYPE_AD = 2;
    private static final int TYPE_LIST_ITEM = 3;

    private Context mContext;
    private ArticleClickListener mItemClickListener;
    private ArticleClickListener mBookmarkClickListener;
    private boolean mIssueView;
    private List<PageElementModel> mList = new ArrayList<>();
    private DBConnect mDB;
    private Picasso picasso;
    private Typeface mTitleFace;

    public DefaultArrayAdapter(Context context, ArticleClickListener itemClickListener, ArticleClickListener bookmarkClickListener,
                               RecyclerView recyclerView, boolean issueView) {
        this.mContext = context;
        this.mItemClickListener = itemClickListener;
        this.mBookmarkClickListener = bookmarkClickListener;
        this.mIssueView = issueView;
        DBConnect.initialize(context);
        mDB = DBConnect.getInstance();
        picasso = Picasso.get();
        mTitleFace = Typeface.createFromAsset(context.getAssets(), "fonts/georgia.ttf");

        // Ads and the big article take a whole row of the grid.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isFullSpan(position) ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Shows the list; the bookmark state of each article is read from the database.
     */
    public void setList(List<PageElementModel> list) {
        this.mList = list;
        for (PageElementModel element : list) {
            if (!element.isAD) {
                element.istfavorit = mDB.checkElementIDSavedTOLesezeichen(element.pe_id);
            }
        }
        notifyDataSetChanged();
    }

    public List<PageElementModel> getList() {
        return mList;
    }

    /**
     * Adds the article at position to the bookmarks or removes it, and shows the new state on the
     * bookmark button v.
     */
    public void toggleLesezeichen(int position, View v) {
        PageElementModel element = mList.get(position);
        element.istfavorit = mDB.saveLesezeichen(element.pe_id, element.issueid);
        if (v instanceof ImageView) {
            showBookmark((ImageView) v, element.istfavorit);
        }
    }

    /**
     * Whether the entry at position fills a whole row of the grid.
     */
    boolean isFullSpan(int position) {
        int type = getItemViewType(position);
        return type == TYPE_AD || type == TYPE_ARTICLE_BIG;
    }

    @Override
    public int getItemViewType(int position) {
        if (mList.get(position).isAD) {
            return TYPE_AD;
        }
        if (!mIssueView) {
            return TYPE_LIST_ITEM;
        }
        return position == 0 ? TYPE_ARTICLE_BIG : TYPE_ARTICLE;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case TYPE_AD:
                layout = R.layout.ausgaben_werbung_layout;
                break;
            case TYPE_LIST_ITEM:
                layout = R.layout.article_categorie_item;
                break;
            case TYPE_ARTICLE_BIG:
                layout = M31Utils.isTablet(mContext) ? R.layout.artikel_grid_item_horizontal_big : R.layout.artikel_grid_item_big;
                break;
            case TYPE_ARTICLE:
            default:
                layout = R.layout.artikel_grid_item;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, final int position) {
        PageElementModel element = mList.get(position);
        // An ad slot stays as the layout shows it.
        if (element.isAD) {
            return;
        }

        holder.articletitle.setText(element.articletitle.trim());
        holder.articletitle.setTypeface(mTitleFace);

        if (holder.subtitletextview != null) {
            String teaser = element.artitleteaser.trim().isEmpty() ? element.rawtext.trim() : element.artitleteaser.trim();
            holder.subtitletextview.setText(teaser);
        }
        if (holder.datum_text != null) {
            holder.datum_text.setText(element.pubdate);
        }

        loadPicture(holder.thumb0, element);
        showBookmark(holder.lesezeichenspeichern, element.istfavorit);

        holder.itemView.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, position);
            }
        });
        holder.lesezeichenspeichern.setOnClickListener(v -> {
            if (mBookmarkClickListener != null) {
                mBookmarkClickListener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private void showBookmark(ImageView button, boolean saved) {
        button.setImageResource(saved ? R.drawable.lesezeichenicon_schwarz_invert : R.drawable.lesezeichenicon_schwarz);
    }

    /**
     * The article's own picture, else the first picture among its child elements; from the issue
     * package when it is on the device, else from its URL. No picture hides the view.
     */
    private void loadPicture(ImageView thumb, PageElementModel element) {
        String url = element.elementimage;
        if (url.isEmpty()) {
            for (PageElementModel media : element.childElementsMedia) {
                if (!media.elementimage.isEmpty()) {
                    url = media.elementimage;
                    break;
                }
            }
        }
        thumb.setImageDrawable(null);
        if (url.isEmpty()) {
            thumb.setVisibility(View.GONE);
            return;
        }
        thumb.setVisibility(View.VISIBLE);
        try {
            File cached = M31Utils.getCachePictureFile(Uri.parse(url), mContext, element.issueid);
            if (cached.exists()) {
                picasso.load(cached)
                        .resize(AppConfig.getMaximagesize(mContext), 0)
                        .onlyScaleDown()
                        .into(thumb);
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        picasso.load(Uri.parse(url))
                .resize(AppConfig.getMaximagesize(mContext), 0)
                .onlyScaleDown()
                .into(thumb);
    }

    static class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView articletitle;
        TextView subtitletextview;
        TextView datum_text;
        ImageView thumb0;
        ImageView lesezeichenspeichern;

        ArticleViewHolder(View itemView) {
            super(itemView);
            articletitle = itemView.findViewById(R.id.articletitle);
            subtitletextview = itemView.findViewById(R.id.subtitletextview);
            datum_text = itemView.findViewById(R.id.datum_text);
            thumb0 = itemView.findViewById(R.id.thumb0);
            lesezeichenspeichern = itemView.findViewById(R.id.lesezeichenspeichern);
        }
    }
}
