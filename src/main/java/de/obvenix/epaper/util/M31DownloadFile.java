package de.obvenix.epaper.util;

import android.content.Context;
import android.os.AsyncTask;

import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads mUrl to mDownloadpath in the background and reports progress and completion to the
 * delegate. setDownloadParams must be called before execute, because the execute arguments are not
 * read.
 */
public class M31DownloadFile extends AsyncTask<String, Integer, String> {


    private PDFDownloadDelegate mDelegate;
    private Context context;
    private String mUrl;
    private String mDownloadpath;
    private Integer mFilesall;

    public M31DownloadFile(Context context) {
        this.context = context;
    }

    public void setDownloadParams(String downloadpath, String url, PDFDownloadDelegate del) {
        mDownloadpath = downloadpath;
        mUrl = url;
        mDelegate = del;
    }

    public void setFilesCount(Integer allFiles) {
        mFilesall = allFiles;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // With a returned message onPostExecute removes what was saved, so the delegate
                // finds no file.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();

            File file = new File(mDownloadpath);

            File parent = file.getParentFile(); // get a reference to the parent file

            // Creates missing parent directories so the FileOutputStream below can open the path.
            parent.mkdirs();


            output = new FileOutputStream(mDownloadpath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // When cancelled, the current chunk is not written and the partial file stays
                    // on disk. AsyncTask then skips onPostExecute, so the delegate is not told.
                    return null;
                }
                // The percentage is computed in long so total * 100 cannot overflow. For example,
                // 2048 of 8192 bytes gives 25. An unknown length (-1) sends no progress.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, is turned into the result string instead of
            // being thrown.
            return e.toString();
        } finally {
            try {
                // A failing close is swallowed so that disconnect still runs.
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }


            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        // The name is the text after the last '/'. For example, ".../a/page3.pdf" gives
        // "page3.pdf", and a URL ending in '/' gives "".
        String fileName = mUrl.substring(mUrl.lastIndexOf('/') + 1);

        // A failed download leaves no (partial) file behind to be taken for the document: the
        // delegate finds no file and takes the download as failed.
        if (result != null) {
            new File(mDownloadpath).delete();
        }
        // mFilesall is passed as set and is null if setFilesCount was never called.
        mDelegate.didFinishDocumentDownload(mFilesall, fileName);
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);


        // Runs on the UI thread with the latest percentage.
        mDelegate.onDownloadProgress(progress[0]);

    }


}
