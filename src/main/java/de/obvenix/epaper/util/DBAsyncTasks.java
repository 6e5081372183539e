package de.obvenix.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Database and picture work of the issue lists, run off the main thread. Every task hands its
 * result to the delegate in onPostExecute, i.e. on the main thread.
 */
public class DBAsyncTasks {

    /**
     * Results of the database tasks. Each task calls only the method of its own kind.
     */
    public interface DBTaskDelegate {
        void didGetFromDB(LinkedList<IssuesModel> list);

        void didSaveToDB();

        void didDeleteFromDB();
    }

    /**
     * Saves the issues of the issue list together with the pages they carry (the list fetch fills
     * the first page of each issue), then calls didSaveToDB.
     */
    public static class DBSavetask extends AsyncTask<Void, Void, Void> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;

        public DBSavetask(Context context, DBTaskDelegate delegate, LinkedList<IssuesModel> list) {
            this.mDelegate = delegate;
            this.mList = list;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mDB.saveModelWithPagesForIssue(mList);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (mDelegate != null)
                mDelegate.didSaveToDB();
        }
    }

    /**
     * Loads every valid issue that is not an insert (Beilage), newest first, with its pages, and
     * hands the list (never null) to didGetFromDB.
     */
    public static class DBGettask extends AsyncTask<Void, Void, LinkedList<IssuesModel>> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;

        public DBGettask(Context context, DBTaskDelegate delegate) {
            this.mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected LinkedList<IssuesModel> doInBackground(Void... voids) {
            return mDB.GetIssuesWithPages(false);
        }

        @Override
        protected void onPostExecute(LinkedList<IssuesModel> list) {
            if (mDelegate != null)
                mDelegate.didGetFromDB(list);
        }
    }

    /**
     * Loads the newest valid issue of each edition (inserts left out), optionally only names
     * containing filter (null = all), and hands the list to didGetFromDB.
     */
    public static class DBGetUniqueTask extends AsyncTask<Void, Void, LinkedList<IssuesModel>> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private String mFilter;

        public DBGetUniqueTask(Context context, DBTaskDelegate delegate, String filter) {
            this.mDelegate = delegate;
            this.mFilter = filter;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
        }

        @Override
        protected LinkedList<IssuesModel> doInBackground(Void... voids) {
            return mDB.GetIssuesUniqueWithPages(false, mFilter);
        }

        @Override
        protected void onPostExecute(LinkedList<IssuesModel> list) {
            if (mDelegate != null)
                mDelegate.didGetFromDB(list);
        }
    }

    /**
     * Deletes the downloaded content of an issue: its elements, articles and bookmarks in the
     * database (the issue and its pages stay listed), the files in files/pdf/<id>/ and
     * files/bilder/<id>/ and the prefs lastsite_<id> and firstbeilage_<id>. Then didDeleteFromDB.
     */
    public static class DBDeletetask extends AsyncTask<Void, Void, Void> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private IssuesModel mModel;
        private SharedPreferences mPref;

        public DBDeletetask(DBTaskDelegate delegate, IssuesModel model, SharedPreferences preferences) {
            this.mDelegate = delegate;
            this.mModel = model;
            this.mPref = preferences;
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mDB.deleteByIssueID(mModel.id, false);
            deleteFilesIn(new File(AppController.getInstance().getFilesDir() + "/pdf/" + mModel.id + "/"));
            deleteFilesIn(new File(AppController.getInstance().getFilesDir() + "/bilder/" + mModel.id + "/"));
            if (mPref != null) {
                mPref.edit().remove("lastsite_" + mModel.id).remove("firstbeilage_" + mModel.id).apply();
            }
            return null;
        }

        private void deleteFilesIn(File folder) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (mDelegate != null)
                mDelegate.didDeleteFromDB();
        }
    }

    /**
     * Downloads pictures into the picture cache. The map's keys are the picture URLs, its values
     * the ids of the issues they belong to; each goes to M31Utils.getRealCachePictureFile(url, id).
     * Reports the share done after each picture and DownloadCompleted at the end.
     */
    public static class PictureLoadTask extends AsyncTask<Void, Integer, Void> {
        private IPictureDownloader mDelegate;
        private HashMap<String, String> mUrlsToIssueIds;

        public PictureLoadTask(IPictureDownloader delegate, HashMap<String, String> urlsToIssueIds) {
            this.mDelegate = delegate;
            this.mUrlsToIssueIds = urlsToIssueIds;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = AppController.getInstance();
            int done = 0;
            for (Map.Entry<String, String> entry : mUrlsToIssueIds.entrySet()) {
                try {
                    File destination = M31Utils.getRealCachePictureFile(Uri.parse(entry.getKey()), context, Integer.parseInt(entry.getValue()));
                    if (!destination.exists()) {
                        ImageDownloader.downloadToFile(entry.getKey(), destination);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                done++;
                publishProgress(done * 100 / mUrlsToIssueIds.size());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mDelegate != null)
                mDelegate.DownloadProgessUpdated(values[0]);
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (mDelegate != null)
                mDelegate.DownloadCompleted();
        }
    }
}
