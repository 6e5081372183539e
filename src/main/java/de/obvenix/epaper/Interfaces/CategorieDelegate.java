package de.obvenix.epaper.Interfaces;

import android.widget.ImageView;

/**
 * Actions offered in the header of an issue page's article list (modern view).
 */
public interface CategorieDelegate {
    /**
     * Downloads the issue package again and reloads the view.
     */
    void refreshIssue(int issueid);

    /**
     * Switches to the PDF view of the issue with this id.
     */
    void openLegacyIssue(int catid_standardview);

    /**
     * Shows the inserts (Beilagen) of the issue.
     */
    void openProspekte(int siteindex);

    /**
     * Shows the page overview.
     */
    void openPages(int siteindex);

    /**
     * Shows the "Meine Ausgabe" section filter, anchored at currentImageview.
     */
    void openMyIssuePopup(int pageno, ImageView currentImageview);
}
