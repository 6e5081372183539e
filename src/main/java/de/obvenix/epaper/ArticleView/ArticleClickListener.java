package de.obvenix.epaper.ArticleView;

import android.view.View;

/**
 * Click on an article of an article list. position is the article's index in the list of the
 * DefaultArrayAdapter, not counting section headers.
 */
public interface ArticleClickListener {
    void onItemClick(View v, int position);
}
