/*
 * Downloads an issue package as a zip and replaces the issue's stored data with its contents.
 * holeAusgabenPaket asks the server for the package name, and M31DownloadFile fetches the zip into
 * the cache's download folder, reporting back to this object. didFinishDocumentDownload then runs
 * DBDeletetask, whose completion starts unzipAndImport; UnzipTask extracts into download/unzip
 * and, on success, hands off to BackgroundWorker. Download progress, the delete phases, the unzip
 * start and errors all go to the AusgabeDownloadDelegate given to the constructor.
 */
package de.obvenix.epaper.BackgroundLoadAlarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Interfaces.M31JsonArrayFetchDelegate;
import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31DownloadFile;
import de.obvenix.epaper.util.M31JsonArrayFetch;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundDownloader implements PDFDownloadDelegate {

    /**
     * Called by DBDeletetask from onPostExecute, so on the main thread, once the old data of the
     * issue is gone.
     */
    interface DBTaskDelegate {
        void didDeleteFromDB();
    }
    
    private Context mContext;
    private M31DownloadFile downloadFile;
    private AusgabeDownloadDelegate mDelegate;
    private AppConfig mConfig;
    private int mIssueID;
    private SharedPreferences mPref;
    private AsyncTask unziptask;
    private AsyncTask deletetask;
    /**
     * Created only after a successful unzip; it does the import of the unpacked files.
     */
    private BackgroundWorker backgroundworker;
    /**
     * Sent to the server as packageType and passed on to BackgroundWorker.
     */
    private int mType;

    public BackgroundDownloader(Context context, int issueID, int type, AusgabeDownloadDelegate delegate) {
        this.mContext = context;
        mIssueID = issueID;
        this.mConfig = new AppConfig();
        mDelegate = delegate;
        // The same preferences go to DBDeletetask, which reads komplettpaketladen and removes the
        // lastsite_ entry of the issue.
        mPref = context.getSharedPreferences("appconfig",Context.MODE_PRIVATE);
        mType = type;
    }

    @SuppressWarnings("unused")
	public void holeAusgabenPaket() {
        M31JsonArrayFetch ausgabenfetch =  new M31JsonArrayFetch(mContext, null ,new M31JsonArrayFetchDelegate() {
            @Override
            public boolean didfinishFetchingJson(JSONArray data, int statuscode) {
                JSONObject res = data.optJSONObject(0);
                // isNull is true when ERROR is missing or JSON null, so either one counts as
                // success. Any other ERROR value, or no first object at all, goes to the delegate
                // as an error.
                if (res != null && res.isNull("ERROR")) {
                    String packageName = res.optString("packageName");
                    downloadFile = new M31DownloadFile(mContext);
                    // For a packageName of p, the zip is saved as cacheDir/download/p.zip and
                    // loaded from DevAppPath/packages/p.zip; this object receives the progress and
                    // finish callbacks.
                    downloadFile.setDownloadParams(mContext.getCacheDir()+"/download/"+packageName+".zip", mConfig.DevAppPath+"/packages/"+packageName+".zip" , BackgroundDownloader.this);
                    downloadFile.setFilesCount(0);
                    downloadFile.execute(new String[]{});
                } else {
                    Exception e = new Exception("Ausgabenpaket wurde auf unserem Server nicht gefunden!");
                    mDelegate.error(e);
                }
                return false;
            }

            @Override
            public void didReceiveError(VolleyError err) {
                mDelegate.error(err);
            }
        }, 0);
        // The request carries the issue id and the package type; the response is read as an array
        // whose first object holds packageName or ERROR.
        ausgabenfetch.getJsonResponse(mConfig.CompletePath+"/getPackage.php?issueid="+mIssueID+"&al=99&hash=test&packageType="+mType, 0);
    }

    /**
     * Only the file download is cancelled; a delete, unzip or import that has already started
     * keeps running.
     */
    public void stopAll() {
        if (downloadFile != null) {
            downloadFile.cancel(true);
        }
    }

    @Override
    public void didFinishDocumentDownload(Integer fileCount, String outputPath) {
        // A failed download leaves no zip behind (M31DownloadFile deletes it): the old data of the
        // issue stays and the delegate gets the error.
        if (!new File(mContext.getCacheDir()+"/download/"+outputPath).exists()) {
            mDelegate.error(new Exception("Ausgabenpaket wurde auf unserem Server nicht gefunden!"));
            return;
        }
        mDelegate.startDelete();
        // The delete runs on the default serial executor; the unzip starts only when it is done,
        // so the old data cannot be deleted after the new data was imported.
        deletetask = new DBDeletetask(new DBTaskDelegate() {
            @Override
            public void didDeleteFromDB() {
                mDelegate.endDelete();
                unzipAndImport(outputPath);
            }
        }, mIssueID, mPref).execute();
    }

    private void unzipAndImport(String outputPath) {
        mDelegate.unzipStart();
        final File ziparchive = new File(mContext.getCacheDir()+"/download/"+outputPath);
        // All unpacked files go to one fixed folder under the cache, whatever the issue id.
        final File unzippath = new File(mContext.getCacheDir()+"/download/unzip/");
        if (ziparchive.exists()) {
            // UnzipTask calls only allTaskFinished, or error when the archive cannot be unzipped.
            unziptask = new UnzipTask(new AusgabeDownloadDelegate() {
                @Override
                public void downloadProgressChanged(double progress) {
                }

                @Override
                public void allTaskFinished() {
                    backgroundworker = new BackgroundWorker(mContext, unzippath, mDelegate, ziparchive, mType, mIssueID);
                    backgroundworker.startToWork();
                }

                @Override
                public void error(Exception error) {
                    mDelegate.error(error);
                }

                @Override
                public void startDelete() {

                }

                @Override
                public void endDelete() {

                }

                @Override
                public void unzipStart() {

                }
            }, ziparchive, unzippath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Exception err = new Exception("Ausgabenpaket wurde auf unserem Server nicht gefunden!");
            mDelegate.error(err);
        }
    }

    /**
     * Static, so the task keeps no reference to the outer downloader; it gets everything it needs
     * through the constructor.
     */
    private static class DBDeletetask extends AsyncTask<String, Void, Void> {

        private DBTaskDelegate mDelegate;
        private DBConnect mDB;
        private int mIssueid;
        private SharedPreferences mPref;

        DBDeletetask(DBTaskDelegate delegate, int issueid, SharedPreferences pref) {
            mDelegate = delegate;
            // The database is initialised with the application context before getInstance is used.
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            mIssueid = issueid;
            mPref = pref;
        }


        @Override
        protected Void doInBackground(String... params) {
            // Defaults to true when the key is missing; when it is false nothing is deleted, but
            // onPostExecute still calls the delegate, so the unzip goes ahead.
            boolean komplettpaketladen = mPref.getBoolean("komplettpaketladen",true);
            if(komplettpaketladen) {
                mDB.deleteByIssueID(mIssueid, true);

                File pdfdir = new File(AppController.getInstance().getFilesDir() + "/pdf/" + mIssueid + "/");
                File bilderdir = new File(AppController.getInstance().getFilesDir() + "/bilder/" + mIssueid + "/");

                // Dropping the saved last page keeps the reader from reopening the issue at a page
                // of the old data.
                mPref.edit().remove("lastsite_" + mIssueid).apply();

                // listFiles returns null when the folder does not exist, hence the checks below;
                // only entries directly in the folder are removed, and failed deletes are ignored.
                File[] pdfs = pdfdir.listFiles();
                File[] bilder = bilderdir.listFiles();
                if (null != pdfs) {
                    for (File f : pdfs) {
                        f.delete();
                    }
                }
                if (null != bilder) {
                    for (File b : bilder) {
                        b.delete();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With no delegate the chain ends here and no unzip starts.
            if (mDelegate != null) {
                mDelegate.didDeleteFromDB();
            }
        }
    }

    private static class UnzipTask extends AsyncTask<String, Void, Void> {
        private AusgabeDownloadDelegate mDelegate;

        private File mZipArchiv;
        private File mUnzipPath;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes the value seen
         * on the main thread.
         */
        private Exception mError;


        UnzipTask(AusgabeDownloadDelegate delegate, File zip, File path) {
            mDelegate = delegate;
            this.mZipArchiv = zip;
            this.mUnzipPath = path;
        }

        @Override
        protected Void doInBackground(String... params) {
            long start = System.currentTimeMillis();
            try {
                M31Utils.unzip(mZipArchiv, mUnzipPath);
            } catch (IOException e) {
                Log.e("ERROR", "ERROR: Cannot unzip file: ");
                e.printStackTrace();
                // The IOException is kept as the cause, and the German message is what the
                // delegate receives.
                mError = new Exception("Ausgabenpaket konnte nicht entpackt werden!", e);
            }
            // Logs the elapsed milliseconds, on failure as well as on success.
            Log.d("unzip finish", String.valueOf(System.currentTimeMillis() - start));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // An error takes precedence, so BackgroundWorker is never started after a failed
            // unzip.
            if (mDelegate != null && mError != null) {
                mDelegate.error(mError);
            } else if (mDelegate != null) {
                mDelegate.allTaskFinished();
            }
        }
    }

    @Override
    public void onDownloadProgress(double progress) {
        // Download progress is forwarded unchanged to the outer delegate.
        mDelegate.downloadProgressChanged(progress);
    }

}
