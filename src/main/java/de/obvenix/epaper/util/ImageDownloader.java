/*
 * Walks the issue list in order, maps each issue's first-page picture URL to its cache file and
 * fetches only the missing ones through downloadToFile, which the PictureLoadTask of DBAsyncTasks
 * uses as well. After each issue a percentage is posted through a main-looper Handler, so
 * callbacks run on the main thread while the loop stays on the caller's thread.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Downloads the preview picture of each issue (the picture of its first page, jpegFile) into the
 * picture cache, M31Utils.getRealCachePictureFile(jpegFile, issue id), where the issue cards look
 * for it. Pictures already cached are skipped. executeDownload works synchronously, so it must run
 * off the main thread; the progress reaches the delegate on the main thread.
 */
public class ImageDownloader {

    private LinkedList<IssuesModel> mIssues;
    private Context mContext;
    private IPictureDownloader mDelegate;

    public ImageDownloader(LinkedList<IssuesModel> issues, Context context, IPictureDownloader delegate) {
        this.mIssues = issues;
        this.mContext = context;
        this.mDelegate = delegate;
    }

    public void executeDownload() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        int done = 0;
        for (IssuesModel issue : mIssues) {
            // Issues without pages or with an empty jpegFile are skipped but still counted below,
            // so the progress still reaches 100.
            if (issue.pages != null && !issue.pages.isEmpty() && issue.pages.getFirst().jpegFile != null
                    && !issue.pages.getFirst().jpegFile.isEmpty()) {
                String url = issue.pages.getFirst().jpegFile;
                try {
                    File destination = M31Utils.getRealCachePictureFile(Uri.parse(url), mContext, issue.id);
                    if (!destination.exists()) {
                        downloadToFile(url, destination);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            done++;
            // Integer percentage after each issue, e.g. 3 issues give 33, 66, 100; an empty list
            // never enters the loop, so there is no division by zero.
            final int progress = done * 100 / mIssues.size();
            if (mDelegate != null) {
                mainHandler.post(() -> mDelegate.DownloadProgessUpdated(progress));
            }
        }
    }

    /** Fetches url into destination. */
    static void downloadToFile(String url, File destination) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            // A non-200 answer returns before any file is created, so the picture is tried again
            // on the next run; finally still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(destination)) {
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            }
        } catch (IOException e) {
            // Failures are only printed; callers learn of them only through the missing file.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
