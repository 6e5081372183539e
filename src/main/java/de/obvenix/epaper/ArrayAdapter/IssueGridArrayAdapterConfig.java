package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;

import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Models.IssuesModel;

import java.util.LinkedList;

/**
 * What an IssueGridArrayAdapter shows: the issues, who receives the card clicks, and which parts
 * of the issue card are visible.
 */
public class IssueGridArrayAdapterConfig {

    Context context;
    LinkedList<IssuesModel> issues;
    IssueDelegate issueDelegate;
    /**
     * Button that opens the issue's inserts (click type 1); shown only for issues that have
     * inserts.
     */
    boolean showInsertsButton;
    /**
     * Publication date under the picture.
     */
    boolean showDate;
    /**
     * Cards of fixed width for a horizontal strip instead of cells filling a grid column.
     */
    boolean horizontal;
    /**
     * Delete button (click type 2) on issues that are downloaded.
     */
    boolean showDeleteButton;
    /**
     * Edition name above the date.
     */
    boolean showName;

    private IssueGridArrayAdapterConfig() {
    }

    /**
     * Strip without delete button and edition name.
     */
    public static IssueGridArrayAdapterConfig init(Context context, LinkedList<IssuesModel> issues, IssueDelegate issueDelegate,
                                                   boolean showInsertsButton, boolean showDate, boolean horizontal) {
        return init(context, issues, issueDelegate, showInsertsButton, showDate, horizontal, false, false);
    }

    public static IssueGridArrayAdapterConfig init(Context context, LinkedList<IssuesModel> issues, IssueDelegate issueDelegate,
                                                   boolean showInsertsButton, boolean showDate, boolean horizontal,
                                                   boolean showDeleteButton, boolean showName) {
        IssueGridArrayAdapterConfig config = new IssueGridArrayAdapterConfig();
        config.context = context;
        config.issues = issues;
        config.issueDelegate = issueDelegate;
        config.showInsertsButton = showInsertsButton;
        config.showDate = showDate;
        config.horizontal = horizontal;
        config.showDeleteButton = showDeleteButton;
        config.showName = showName;
        return config;
    }
}
