/*
 * Merges three kinds of rows into one list: an optional header at position 0, a section title
 * before each Categorie, and the article rows of the wrapped DefaultArrayAdapter. Each Categorie's
 * place in the merged list is computed by setCategories. getItemViewType, getSpanSize and
 * onBindViewHolder map merged positions back to the wrapped adapter's positions through
 * toBasePosition. Header and section holders are created and bound here, while article holders are
 * created and bound by the wrapped adapter.
 */
package de.obvenix.epaper.ArticleView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.obvenix.epaper.Interfaces.CategorieDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a DefaultArrayAdapter and puts a section title (sectionLayout) before the first article
 * of each Categorie, and optionally a header (headerLayout) above everything: the issue's date
 * and page number and, with the issue tools, the buttons that call the CategorieDelegate
 * (reload, PDF view, page overview, inserts, "Meine Ausgabe"). Headers and section titles fill a
 * whole row of the grid.
 */
public class CategorieArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Negative, so these cannot clash with the wrapped adapter's view types, which are 0 to 3.
     */
    private static final int TYPE_SECTION = -1;
    private static final int TYPE_HEADER = -2;

    /**
     * A section title shown before the article at firstPosition of the wrapped adapter.
     */
    public static class Categorie {
        /**
         * The index in the wrapped adapter's list of the first article under this title.
         */
        int firstPosition;
        /**
         * The title's own index in the merged list. It stays 0 until setCategories computes it.
         */
        int sectionedPosition;
        String title;

        public Categorie(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private IssuesModel mIssue;
    private String mHeaderText;
    private int mSectionLayout;
    private int mHeaderLayout;
    private int mSectionTitleId;
    private int mDateTextId;
    private DefaultArrayAdapter mBaseAdapter;
    private boolean mShowHeader;
    private boolean mShowIssueTools;
    private int mPosition;
    private CategorieDelegate mDelegate;
    /**
     * Empty at first, so before setCategories is called the list is only the header, if shown,
     * followed by the articles.
     */
    private Categorie[] mCategories = new Categorie[0];

    /**
     * @param issue         the issue whose page is listed
     * @param position      index of the page in issue.elementsPageNo
     * @param showHeader    header with date and page number above the list
     * @param showIssueTools the delegate's buttons in the header
     */
    public CategorieArrayAdapter(Context context, IssuesModel issue, int sectionLayout, int headerLayout, int sectionTitleId,
                                 int dateTextId, RecyclerView recyclerView, DefaultArrayAdapter baseAdapter,
                                 boolean showHeader, boolean showIssueTools, int position, CategorieDelegate delegate) {
        // The header's date comes from the issue here, so this constructor needs a non-null issue.
        // The other constructor accepts a null issue and any header text.
        this(issue, issue.getDEFormattedPubDate(), sectionLayout, headerLayout, sectionTitleId, dateTextId, recyclerView,
                baseAdapter, showHeader, showIssueTools, position, delegate);
    }

    /**
     * headerText is what the header's date view shows.
     */
    CategorieArrayAdapter(IssuesModel issue, String headerText, int sectionLayout, int headerLayout, int sectionTitleId,
                          int dateTextId, RecyclerView recyclerView, DefaultArrayAdapter baseAdapter,
                          boolean showHeader, boolean showIssueTools, int position, CategorieDelegate delegate) {
        this.mIssue = issue;
        this.mHeaderText = headerText;
        this.mSectionLayout = sectionLayout;
        this.mHeaderLayout = headerLayout;
        this.mSectionTitleId = sectionTitleId;
        this.mDateTextId = dateTextId;
        this.mBaseAdapter = baseAdapter;
        this.mShowHeader = showHeader;
        this.mShowIssueTools = showIssueTools;
        this.mPosition = position;
        this.mDelegate = delegate;

        // Only onChanged is overridden, so only a full notifyDataSetChanged of the wrapped adapter
        // redraws this list. Range notifications from the wrapped adapter reach this list only
        // through the observer's default methods, which do nothing.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            // Replaces the span lookup that the wrapped adapter set on the same grid. That lookup
            // used the wrapped adapter's own positions, which no longer match the rows once
            // headers and titles are inserted.
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header and section rows take the full width. Any other row is translated to
                    // its article and takes the full width only when the wrapped adapter says so.
                    if (isHeaderOrSection(position) || mBaseAdapter.isFullSpan(toBasePosition(position))) {
                        return grid.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

    public void setCategories(Categorie[] categories) {
        // Only the array is copied; the Categorie objects are shared. Sorting therefore leaves the
        // caller's array order unchanged, but the caller's objects receive the new
        // sectionedPosition.
        mCategories = categories.clone();
        Arrays.sort(mCategories, Comparator.comparingInt(c -> c.firstPosition));
        for (int i = 0; i < mCategories.length; i++) {
            // Each title moves later by the number of titles before it and by the header. With a
            // header and titles at article 0 and article 3, the titles land at 1 and 5. Rows 2 to
            // 4 then hold articles 0 to 2, and row 6 holds article 3. Two titles with the same
            // firstPosition take consecutive rows.
            mCategories[i].sectionedPosition = mCategories[i].firstPosition + i + headerCount();
        }
        notifyDataSetChanged();
    }

    private int headerCount() {
        return mShowHeader ? 1 : 0;
    }

    /**
     * A linear search. It returns null for the header and for article rows.
     */
    private Categorie categorieAt(int position) {
        for (Categorie categorie : mCategories) {
            if (categorie.sectionedPosition == position) {
                return categorie;
            }
        }
        return null;
    }

    private boolean isHeaderOrSection(int position) {
        return position < headerCount() || categorieAt(position) != null;
    }

    /**
     * The wrapped adapter's position of an article row.
     */
    private int toBasePosition(int position) {
        // Counts the titles placed before this row. Example with a header and titles at rows 1 and
        // 5: row 6 gives 6 - 1 - 2 = 3, and row 2 gives 2 - 1 - 1 = 0.
        int sectionsBefore = 0;
        for (Categorie categorie : mCategories) {
            if (categorie.sectionedPosition < position) {
                sectionsBefore++;
            }
        }
        return position - headerCount() - sectionsBefore;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        if (categorieAt(position) != null) {
            return TYPE_SECTION;
        }
        // Article rows keep the wrapped adapter's view type, so onCreateViewHolder can hand them
        // to that adapter unchanged.
        return mBaseAdapter.getItemViewType(toBasePosition(position));
    }

    @Override
    public int getItemCount() {
        // Every title adds one row, even when its firstPosition lies past the last article.
        return headerCount() + mCategories.length + mBaseAdapter.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(mHeaderLayout, parent, false));
        }
        if (viewType == TYPE_SECTION) {
            return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(mSectionLayout, parent, false));
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class. Holders that are neither header nor section were
        // created by the wrapped adapter, which is why the cast below holds.
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        } else if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).title.setText(categorieAt(position).title);
        } else {
            mBaseAdapter.onBindViewHolder((DefaultArrayAdapter.ArticleViewHolder) holder, toBasePosition(position));
        }
    }

    private void bindHeader(HeaderViewHolder holder) {
        // The date text always shows, even when the page number and the tools are hidden.
        holder.date.setText(mHeaderText);

        if (mIssue != null) {
            // The page number comes from the entry of issue.elementsPageNo at the constructor's
            // position.
            holder.sitetextview.setText("Seite " + mIssue.elementsPageNo.get(mPosition).pageno);
            holder.sitetextview.setVisibility(View.VISIBLE);
        } else {
            holder.sitetextview.setVisibility(View.GONE);
        }

        // The tool row needs all three: the tools flag, an issue and a delegate. If any is
        // missing, the row is hidden and no listeners are set.
        if (!mShowIssueTools || mIssue == null || mDelegate == null) {
            holder.header_cont.setVisibility(View.GONE);
            return;
        }
        holder.header_cont.setVisibility(View.VISIBLE);

        // Uses the same test as the issue cards: a beilagen text of "[]" means no inserts.
        boolean hasInserts = mIssue.beilagen != null && !mIssue.beilagen.isEmpty() && !mIssue.beilagen.equals("[]");
        holder.beilagen_btn.setVisibility(hasInserts ? View.VISIBLE : View.GONE);

        // The listeners capture the issue id and the page index given to the constructor. PDF view
        // and refresh use the id; the page overview and inserts use the index.
        holder.refreshIssue.setOnClickListener(v -> mDelegate.refreshIssue(mIssue.id));
        holder.legacyIssue.setOnClickListener(v -> mDelegate.openLegacyIssue(mIssue.id));
        holder.seitenzahlheader.setOnClickListener(v -> mDelegate.openPages(mPosition));
        holder.beilagen_btn.setOnClickListener(v -> mDelegate.openProspekte(mPosition));
        // The page number is taken when the button is pressed. The pressed button is passed along
        // as an ImageView.
        holder.myIssue_button.setOnClickListener(v ->
                mDelegate.openMyIssuePopup(mIssue.elementsPageNo.get(mPosition).pageno, (ImageView) v));
    }

    /**
     * Not static, because it reads the title view id given to the adapter.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(mSectionTitleId);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView sitetextview;
        View header_cont;
        ImageView refreshIssue;
        ImageView legacyIssue;
        ImageView seitenzahlheader;
        ImageView beilagen_btn;
        ImageView myIssue_button;

        /**
         * Only the date view's id comes from the adapter. The other ids are fixed, so the header
         * layout must contain them.
         */
        HeaderViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(mDateTextId);
            sitetextview = itemView.findViewById(R.id.sitetextview);
            header_cont = itemView.findViewById(R.id.header_cont);
            refreshIssue = itemView.findViewById(R.id.refreshIssue);
            legacyIssue = itemView.findViewById(R.id.legacyIssue);
            seitenzahlheader = itemView.findViewById(R.id.seitenzahlheader);
            beilagen_btn = itemView.findViewById(R.id.beilagen_btn);
            myIssue_button = itemView.findViewById(R.id.myIssue_button);
        }
    }
}
