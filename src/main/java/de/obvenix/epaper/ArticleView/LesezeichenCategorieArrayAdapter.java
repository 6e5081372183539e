package de.obvenix.epaper.ArticleView;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The bookmark list: a CategorieArrayAdapter without an issue. Each Categorie is a section of
 * bookmarked articles; the optional header shows headerText.
 */
public class LesezeichenCategorieArrayAdapter extends CategorieArrayAdapter {

    public LesezeichenCategorieArrayAdapter(Context context, String headerText, int sectionLayout, int headerLayout,
                                            int sectionTitleId, int dateTextId, RecyclerView recyclerView,
                                            DefaultArrayAdapter baseAdapter, boolean showHeader, boolean showIssueTools) {
        super(null, headerText, sectionLayout, headerLayout, sectionTitleId, dateTextId, recyclerView, baseAdapter,
                showHeader, showIssueTools, 0, null);
    }
}
