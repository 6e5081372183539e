package de.obvenix.epaper.Interfaces;

import android.widget.ImageView;
import android.widget.ProgressBar;

import de.obvenix.epaper.Models.IssuesModel;

/**
 * Click on an issue card. clickType: 0 = open the issue, 1 = open its inserts (Prospekte),
 * 2 = delete the downloaded issue. progressBar and deleteButton are the card's views, so the
 * receiver can show progress while it works.
 */
public interface IssueDelegate {
    void onItemClick(IssuesModel issue, Integer clickType, ProgressBar progressBar, ImageView deleteButton);
}
