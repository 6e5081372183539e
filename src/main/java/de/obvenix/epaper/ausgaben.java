/*
 * Shows one main issue in the start page's edition switcher, with its title image, its date and
 * buttons to open it, open its inserts or delete it. setMainIssue must be called before the view
 * is created, because onCreateView reads the issue once. The delegate is read only when a click
 * happens. onCreate builds a Picasso instance for this page alone, and onDestroy shuts it down.
 * onResume matches the delete button to whether AppController reports the issue as stored.
 */
package de.obvenix.epaper;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * One page of the edition switcher on the start page (StartPageGridArrayAdapter): shows the
 * title image and date of one main issue.<br />
 * Clicks are reported through the IssueDelegate: 0 = open the issue, 1 = open its inserts,
 * 2 = delete the downloaded issue.
 */
public class ausgaben extends M31FragmentExt {

    /**
     * The issue shown on this page. If it is still null when onCreateView runs, the page stays
     * empty and its buttons are hidden.
     */
    private IssuesModel mMainIssue;
    /**
     * Receives all three click actions. It is read at click time, so it may be set after the view
     * exists. onDestroy clears it.
     */
    private IssueDelegate mIssueDelegate;

    private ImageView issue_preview_image;
    private ImageView ausgabenloeschen_btn;
    private ImageView beilagen_btn;
    /**
     * Passed to the delegate with every click. onResume leaves the delete button alone while this
     * ring is visible.
     */
    private ProgressBar prgring;

    /**
     * Supplies CompletePath, the base of the title image URL.
     */
    private AppConfig config;
    private Picasso mPicasso;

    public ausgaben() {
        // Required empty public constructor
    }

    public void setMainIssue(IssuesModel issue) {
        mMainIssue = issue;
    }

    public void setIssueDelegate(IssueDelegate delegate) {
        mIssueDelegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = new AppConfig();
        try {
            if (getContext() != null && getContext().getApplicationContext() != null) {
                // If there is no context, or building fails, mPicasso stays null and
                // loadPreviewImage returns without loading anything.
                mPicasso = new Picasso.Builder(getContext().getApplicationContext()).memoryCache(new LruCache(500)).build();
            }
        } catch (Exception e) {
            // Picasso bleibt null, es wird nur der Text angezeigt
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ausgaben, container, false);

        issue_preview_image = v.findViewById(R.id.issue_preview_image);
        TextView issue_date_text = v.findViewById(R.id.issue_date_text);
        ausgabenloeschen_btn = v.findViewById(R.id.ausgabenloeschen_btn);
        beilagen_btn = v.findViewById(R.id.beilagen_btn);
        prgring = v.findViewById(R.id.prgring);

        // Hidden at the start. onResume checks its visibility before it touches the delete button.
        prgring.setVisibility(View.GONE);

        // A page restored by the pager without setMainIssue stays empty.
        if (mMainIssue == null) {
            ausgabenloeschen_btn.setVisibility(View.GONE);
            beilagen_btn.setVisibility(View.GONE);
            return v;
        }

        issue_date_text.setText(mMainIssue.getDEFormattedPubDate());
        loadPreviewImage();

        issue_preview_image.setOnClickListener(view -> {
            if (mIssueDelegate != null) {
                // The delegate gets the issue, the action code, the ring and the delete button, so
                // it can update this page's views itself.
                mIssueDelegate.onItemClick(mMainIssue, 0, prgring, ausgabenloeschen_btn);
            }
        });
        beilagen_btn.setOnClickListener(view -> {
            if (mIssueDelegate != null) {
                mIssueDelegate.onItemClick(mMainIssue, 1, prgring, ausgabenloeschen_btn);
            }
        });
        ausgabenloeschen_btn.setOnClickListener(view -> {
            if (mIssueDelegate != null) {
                mIssueDelegate.onItemClick(mMainIssue, 2, prgring, ausgabenloeschen_btn);
            }
        });

        // Inserts are offered only when the issue lists some ("[{"id":N},...]").
        if (mMainIssue.beilagen == null || mMainIssue.beilagen.isEmpty() || mMainIssue.beilagen.equals("[]")) {
            // Hidden for a null beilagen, an empty string or "[]". For example, "[{"id":5}]" shows
            // the button.
            beilagen_btn.setVisibility(View.GONE);
        } else {
            beilagen_btn.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The issue may have been downloaded or deleted meanwhile: delete only what is stored.
        if (mMainIssue != null && ausgabenloeschen_btn != null && prgring != null
                && prgring.getVisibility() != View.VISIBLE) {
            // A null AppController counts as not stored, so the delete button is hidden.
            if (AppController.getInstance() != null && AppController.getInstance().isIssueLoaded(mMainIssue)) {
                ausgabenloeschen_btn.setVisibility(View.VISIBLE);
            } else {
                ausgabenloeschen_btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title image of the issue: the cached file if the ImageDownloader has stored it,
     * otherwise the server URL.
     */
    private void loadPreviewImage() {
        if (mPicasso == null || getContext() == null || getContext().getApplicationContext() == null) {
            return;
        }
        // For an issue with id 42 this gives CompletePath + "getTitleImage.php?issueID=42".
        String coverpage = config.CompletePath + "getTitleImage.php?issueID=" + mMainIssue.id;
        // resize(maxsize, 0) sets the width and keeps the aspect ratio. onlyScaleDown leaves
        // smaller images at their own size.
        int maxsize = AppConfig.getMaximagesize(getContext().getApplicationContext());
        try {
            // The cache file is looked up from the URL and the issue id. An existing file is
            // loaded from disk instead of the network.
            File cached = M31Utils.getRealCachePictureFile(Uri.parse(coverpage), getContext().getApplicationContext(), mMainIssue.id);
            if (cached.exists()) {
                mPicasso.load(cached).resize(maxsize, 0).onlyScaleDown().into(issue_preview_image);
            } else {
                mPicasso.load(Uri.parse(coverpage)).resize(maxsize, 0).onlyScaleDown().into(issue_preview_image);
            }
        } catch (FileNotFoundException e) {
            // If the lookup throws, the image view stays empty.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPicasso != null) {
            mPicasso.shutdown();
            // Set to null so that a later loadPreviewImage call returns early.
            mPicasso = null;
        }
        // Dropped so that clicks arriving after destruction do nothing.
        mIssueDelegate = null;
    }
}
