/*
 * Moves the contents of an unpacked issue package into app storage and the database, then removes
 * the package. The folder holds PDFCache, IMAGECache and JSONCache, each with one subfolder per
 * numeric issue id. startToWork starts four AsyncTasks on the shared thread pool: PDF copy, image
 * copy, issue page import and article import. Each task's callback runs on the main thread, sets
 * its slot in taskready and checks the other three, so whichever finishes last calls
 * allTaskFinished. That step deletes the unpacked folder and the zip and reports success or an
 * error to the AusgabeDownloadDelegate.
 */
package de.obvenix.epaper.BackgroundLoadAlarm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundWorker {
    /**
     * Root of the unpacked package; the cache subfolders are resolved against its absolute path,
     * and the whole tree is deleted at the end.
     */
    private File mOrdner;
    private AusgabeDownloadDelegate mDelegate;
    /**
     * Archive the folder was unpacked from; whether it can be deleted decides between the success
     * and error callbacks.
     */
    private File mZiparchive;
    // [0] articles, [1] issues, [2] pictures, [3] pdfs
    private boolean[] taskready = new boolean[4];
    private int mIssueId;
    private Context mContext;
    /**
     * Mode passed by the caller; only the value 1 is checked, in copyPDFToPlace.
     */
    private int mType;
    private DBConnect mDB;
    /**
     * Kept so cancel can reach the two database tasks; each stays null when JSONCache yields no
     * listing.
     */
    private AsyncTask<String, Void, Void> saveeinzel;
    private AsyncTask<String, Void, Void> saveissue;
    private AppConfig mConfig;


    /**
     * Only stores the inputs and connects to the database; no work starts until startToWork is
     * called.
     */
    public BackgroundWorker(Context context, File dir, AusgabeDownloadDelegate del, File zip, int mode, int mIssueId) {
        this.mContext = context;
        this.mOrdner = dir;
        this.mDelegate = del;
        this.mZiparchive = zip;
        mConfig = new AppConfig();

        DBConnect.initialize(mContext);
        mDB = DBConnect.getInstance();


        mType = mode;
        this.mIssueId = mIssueId;
    }


    /**
     * Starts the PDF copy in the background and returns true at once, before any file is copied;
     * completion is signalled only through taskready[3].
     */
    private boolean copyPDFToPlace() {
        long startTime = System.currentTimeMillis();
        File ordner = new File(mOrdner.getAbsolutePath() + "/PDFCache/");
        // listFiles returns null when PDFCache does not exist or is not a directory.
        File[] pdfordnerissues = ordner.listFiles();
        // In mode 1 a missing PDFCache folder counts as done, so it does not hold back completion.
        // PDFs that are present are copied, and the step is done when the copy is.
        if (mType == 1 && pdfordnerissues == null) {
            taskready[3] = true;
        }

        // In any mode other than 1, a missing PDFCache leaves taskready[3] false, and the other
        // callbacks only call allTaskFinished once all four slots are true.
        if (pdfordnerissues != null) {
            PdfSavetask pdfSaveTask = new PdfSavetask(mContext, pdfordnerissues, () -> {
                long endTime = System.currentTimeMillis();
                Log.d("pdfcopy", String.valueOf(endTime - startTime));
                taskready[3] = true;
                // Callbacks run one at a time on the main thread, so only the last task to finish
                // sees the other three flags set and triggers cleanup.
                if (taskready[0] && taskready[1] && taskready[2]) {
                    allTaskFinished();
                }
            });
            pdfSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        return true;
    }

    /**
     * Same pattern as copyPDFToPlace for IMAGECache with slot 2, except that no mode makes a
     * missing folder count as done.
     */
    private void importPictures() {

        File picsordner = new File(mOrdner.getAbsolutePath() + "/IMAGECache/");
        File[] picsordnerissues = picsordner.listFiles();
        long startTime = System.currentTimeMillis();
        if (picsordnerissues != null) {
            PicSavetask picSaveTask = new PicSavetask(mContext, picsordnerissues, () -> {
                long endTime = System.currentTimeMillis();
                Log.d("piccopy", String.valueOf(endTime - startTime));

                taskready[2] = true;
                if (taskready[0] && taskready[1] && taskready[3]) {
                    allTaskFinished();
                }
            });
            picSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Imports article data from the same JSONCache subfolders that importAusgabenInDB reads; the
     * two tasks run in parallel, each reading its own JSON file per folder, and this method
     * returns true at once.
     */
    private boolean importEinzelArtikelInDB() {
        long startTime = System.currentTimeMillis();
        File jsonordner = new File(mOrdner.getAbsolutePath() + "/JSONCache/");
        File[] jsonordnerissues = jsonordner.listFiles();
        if (jsonordnerissues != null) {
            saveeinzel = new DBEinzelSavetask(mDelegate, jsonordnerissues, () -> {
                long endTime = System.currentTimeMillis();
                Log.d("einzelsave", String.valueOf(endTime - startTime));
                taskready[0] = true;
                if (taskready[1] && taskready[2] && taskready[3]) {
                    allTaskFinished();
                }
            });
            saveeinzel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return true;
    }

    /**
     * Imports issue and page data; mIssueId is passed on so only that issue is stored.
     */
    private void importAusgabenInDB() {
        long startTime = System.currentTimeMillis();
        File jsonordner = new File(mOrdner.getAbsolutePath() + "/JSONCache/");
        File[] jsonordnerissues = jsonordner.listFiles();
        if (jsonordnerissues != null) {
            saveissue = new DBAusgabenSavetask(mContext.getApplicationContext(), mDelegate, jsonordnerissues, () -> {
                    taskready[1] = true;
                    long endTime = System.currentTimeMillis();
                    Log.d("ausgabensave", String.valueOf(endTime - startTime));
                    // Also checks its own slot, which was just set, so the test is equivalent to
                    // the other callbacks' three-slot checks.
                    if (taskready[0] && taskready[1] && taskready[2] && taskready[3]) {
                        allTaskFinished();
                    }
                }, mIssueId
            );
            saveissue.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the main thread from the last callback. The folder is removed first; the delegate
     * hears success only if the zip file is also deleted, otherwise it gets an error with a German
     * message.
     */
    private void allTaskFinished() {
        deleteRecursive(mOrdner);
        if (mZiparchive.delete()) {
            mDelegate.allTaskFinished();
        } else {
            mDelegate.error(new Exception("Das Temporäre Paket konnte nicht gelöscht werden!"));
        }
    }

    /**
     * Copies every file in IMAGECache/<id>/ to filesDir/bilder/<id>/ under the same name, so
     * IMAGECache/42/p1.jpg becomes bilder/42/p1.jpg.
     */
    private static class PicSavetask extends AsyncTask<String, Void, Void> {
        private File[] mPicsordnerissues;
        private SaveTaskDelegate mDelegate;

        PicSavetask(Context context, File[] ordnerissues, SaveTaskDelegate mDelegate) {
            this.mDelegate = mDelegate;
            this.mPicsordnerissues = ordnerissues;
        }

        protected Void doInBackground(String... strings) {

            for (File picsordnerissue : mPicsordnerissues) {
                // Each subfolder name must be an integer issue id. Integer.parseInt throws
                // NumberFormatException otherwise, and it is not caught here.
                int issueid = Integer.parseInt(picsordnerissue.getName());
                File[] platz = picsordnerissue.listFiles();
                if (platz != null) {
                    for (File pic : platz) {
                        // mkdirs runs before each copy so the target folder exists; once it exists
                        // the call changes nothing.
                        new File(AppController.getInstance().getFilesDir() + "/bilder/" + issueid + "/").mkdirs();
                        File inbox = new File(AppController.getInstance().getFilesDir() + "/bilder/" + issueid + "/" + pic.getName());
                        try {
                            M31Utils.copyFileUsingFileStreams(pic, inbox);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("Background", "pics FERTIG");
                } else {
                    Log.d("Background", "pics NULL");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mDelegate != null) {
                mDelegate.didSave();
            }
        }
    }

    /**
     * Same copy loop as PicSavetask, targeting filesDir/pdf/<id>/.
     */
    private static class PdfSavetask extends AsyncTask<String, Void, Void> {
        private File[] mPDFOrdnerissues;
        private SaveTaskDelegate mDelegate;

        PdfSavetask(Context context, File[] ordnerissues, SaveTaskDelegate mDelegate) {
            this.mDelegate = mDelegate;
            this.mPDFOrdnerissues = ordnerissues;
        }

        protected Void doInBackground(String... strings) {

            for (File pdfordnerissue : mPDFOrdnerissues) {
                // A non-numeric folder name throws NumberFormatException here, which is not caught
                // and ends the task before its callback.
                int issueid = Integer.parseInt(pdfordnerissue.getName());
                File[] platz = pdfordnerissue.listFiles();
                if (platz != null) {
                    for (File pdf : platz) {
                        new File(AppController.getInstance().getFilesDir() + "/pdf/" + issueid + "/").mkdirs();
                        File inbox = new File(AppController.getInstance().getFilesDir() + "/pdf/" + issueid + "/" + pdf.getName());
                        try {
                            M31Utils.copyFileUsingFileStreams(pdf, inbox);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("Background", "PDF FERTIG");
                } else {
                    Log.d("Background", "PDF NULL");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mDelegate != null) {
                mDelegate.didSave();
            }
        }
    }

    /**
     * Reads issuePageData.json from each JSONCache/<id>/ folder and saves the issue whose id
     * matches mIssueId, together with its pages, to the database.
     */
    private static class DBAusgabenSavetask extends AsyncTask<String, Void, Void> {
        private int mIssueId;
        private DBConnect mDB;
        private File[] mPageData;
        private AusgabeDownloadDelegate mAusgabenDel;

        private DBTaskDelegate mDelegate;

        DBAusgabenSavetask(Context context, AusgabeDownloadDelegate mAusgabenDel, File[] pageData, DBTaskDelegate mDelegate, int mIssueId) {
            this.mDelegate = mDelegate;

            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mPageData = pageData;
            this.mAusgabenDel = mAusgabenDel;
            this.mIssueId = mIssueId;
        }

        protected Void doInBackground(String... strings) {

            for (File issueFolder : mPageData) {
                // Folders without issuePageData.json are passed over, but the name is parsed
                // first, so a non-numeric name still throws.
                int issueid = Integer.parseInt(issueFolder.getName());

                File issueData = new File(issueFolder.getAbsolutePath() + "/issuePageData.json");
                if (issueData.exists()) {

                    String jsonString = "";
                    try {
                        jsonString = M31Utils.readFile(issueData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    LinkedList<IssuesModel> mList = new LinkedList<>();
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        for (int k = 0; k < json.getJSONArray("issues").length(); k++) {
                            IssuesModel issuesModel = new IssuesModel();
                            JSONObject js = json.getJSONArray("issues").getJSONObject(k);
                            issuesModel.id = js.getInt("id");
                            // Entries for other issues are skipped before their remaining fields
                            // are read, so gaps in them raise no JSONException.
                            if (issuesModel.id != mIssueId) {
                                continue;
                            }
                            issuesModel.height = js.getInt("height");
                            issuesModel.name = js.getString("name");
                            issuesModel.width = js.getInt("width");
                            // Optional fields fall back to defaults via optString and optInt;
                            // required ones read with getInt or getString throw JSONException and
                            // abort the whole file.
                            issuesModel.valid = js.optString("valid", "0000-00-00 00:00:00");
                            issuesModel.isBeilage = js.optInt("isBeilage", 0);
                            issuesModel.beilagen = js.optString("beilagen", "[]");
                            issuesModel.paywall = null;
                            JSONArray ja = js.getJSONArray("pages");
                            LinkedList<IssuePagesModel> pagesModels = new LinkedList<>();
                            // One IssuePagesModel per entry in pages, in array order; section,
                            // editionpart, pageInfo and pageType may be absent.
                            for (int i = 0; i < ja.length(); i++) {
                                IssuePagesModel model = new IssuePagesModel();
                                JSONObject page = ja.getJSONObject(i);
                                model.pdfFile = page.getString("pdfFile");
                                model.jpegFile = page.getString("jpegFile");
                                model.hash = page.getString("hash");
                                model.height = page.getInt("height");
                                model.width = page.getInt("width");
                                model.pageno = page.getInt("pageno");
                                model.pageSection = page.optString("section", "");
                                model.editionPart = page.optString("editionpart", "");
                                model.pageInfo = page.optString("pageInfo", "");
                                model.pageType = page.optInt("pageType", 0);
                                model.id = page.getLong("id");
                                pagesModels.add(model);
                            }
                            issuesModel.pages = pagesModels;
                            issuesModel.pubdate = js.getString("pubdate");
                            // valid is parsed with the pattern yyyy-MM-dd HH:mm:ss; the issue is
                            // kept only when M31Utils.isAfterDay(now, validdate) returns false.
                            Date validdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).parse(issuesModel.valid);
                            if (!M31Utils.isAfterDay(new Date(), validdate)) {
                                mList.add(issuesModel);
                            }
                        }
                        // Called once per file, even when the list is empty because no entry
                        // matched mIssueId or none passed the date check.
                        mDB.saveModelWithPagesForIssue(mList);
                    } catch (JSONException | ParseException e) {

                        e.printStackTrace();
                        mAusgabenDel.error(e);
                    }
                    Log.d("Background", "Ausgaben Fertig");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mDelegate != null) {
                mDelegate.didSaveToDB();
            }
        }
    }

    /**
     * Reads issueArticleData.json from each JSONCache/<id>/ folder, builds one IssuesModel with
     * its sections of non-ad articles, marks bookmarked articles and saves it.
     */
    private static class DBEinzelSavetask extends AsyncTask<String, Void, Void> {

        private DBConnect mDB;
        private File[] mArticleData;
        private AusgabeDownloadDelegate mAusgabenDel;
        private DBTaskDelegate mDelegate;

        DBEinzelSavetask(AusgabeDownloadDelegate mAusgabenDel, File[] articleData, DBTaskDelegate delegate) {
            this.mDelegate = delegate;

            DBConnect.initialize(AppController.getInstance().getApplicationContext());
            mDB = DBConnect.getInstance();

            mArticleData = articleData;
            this.mAusgabenDel = mAusgabenDel;
        }

        protected Void doInBackground(String... strings) {

            for (File article : mArticleData) {
                File artilcleData = new File(article.getAbsolutePath() + "/issueArticleData.json");
                if (artilcleData.exists()) {
                    String jsonString = "";
                    try {
                        jsonString = M31Utils.readFile(artilcleData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The read error is reported, and the code below still runs with the
                        // initial string, so the catch further down can report a second error for
                        // the same file.
                        mAusgabenDel.error(e);
                    }
                    // When AppController or its context is unavailable the file is skipped without
                    // any error being reported.
                    if (AppController.getInstance() != null&& AppController.getInstance().getApplicationContext() != null ) {
                        try {
                            JSONObject json = new JSONObject(jsonString);
                            LinkedList<SectionModel> mList = new LinkedList<>();
                            String pubstring = json.getString("pubdate");
                            Date pubdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).parse(pubstring);
                            // pubdate is reformatted into a German long form of weekday, day,
                            // month name and year, which every PageElementModel of the issue
                            // receives.
                            SimpleDateFormat newFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMAN);
                            String finalPubdate = newFormat.format(pubdate);
                            IssuesModel model = new IssuesModel(json);
                            // pageelements maps each section name to an object with sort and
                            // elements; when it is absent the issue is saved with an empty section
                            // list.
                            JSONObject pageelemente = json.optJSONObject("pageelements");
                            if (pageelemente != null) {
                                Iterator<String> pageIterator = pageelemente.keys();
                                while (pageIterator.hasNext()) {
                                    String sectionname = pageIterator.next();
                                    JSONObject sectionJson = pageelemente.getJSONObject(sectionname);
                                    JSONArray articles = sectionJson.getJSONArray("elements");

                                    int sectionnr = sectionJson.getInt("sort");
                                    LinkedList<PageElementModel> secarticle = new LinkedList<PageElementModel>();
                                    for (int i = 0; i < articles.length(); i++) {
                                        JSONObject artjs = articles.getJSONObject(i);
                                        PageElementModel pagemodel = new PageElementModel(artjs, finalPubdate, model.id);
                                        // Elements flagged isAD are left out of the section.
                                        if (!pagemodel.isAD) {
                                            secarticle.add(pagemodel);
                                        }
                                    }
                                    SectionModel sec = new SectionModel();
                                    sec.sectionname = sectionname;
                                    sec.sort = sectionnr;
                                    sec.elements = secarticle;
                                    mList.add(sec);
                                }

                            }

                            // Each kept article is flagged as favourite when its pe_id is already
                            // stored as a bookmark, so the saved model matches the current
                            // bookmarks.
                            for (SectionModel section : mList) {
                                for (PageElementModel ele : section.elements) {
                                    if (mDB.checkElementIDSavedTOLesezeichen(ele.pe_id)) {
                                        ele.istfavorit = true;
                                    } else {
                                        ele.istfavorit = false;
                                    }
                                }
                            }
                            // Sections are ordered by SectionModel's natural ordering rather than
                            // by the order the key iterator returned them.
                            Collections.sort(mList);
                            model.sections = mList;

                            LinkedList<IssuesModel> mIssueArray = new LinkedList<>();

                            // Same validity rule as the issue import: the model is saved only when
                            // isAfterDay(now, validdate) is false, otherwise an empty list is
                            // saved.
                            Date validdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).parse(model.valid);
                            if (!M31Utils.isAfterDay(new Date(), validdate)) {
                                mIssueArray.add(model);
                            }
                            mDB.saveModelWithPagesForIssue(mIssueArray);
                        } catch (Exception e) {
                            if (AppController.getInstance() != null && AppController.getInstance().getApplicationContext() != null) {
                                e.printStackTrace();
                            }

                            mAusgabenDel.error(e);
                        }
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mDelegate != null) {
                mDelegate.didSaveToDB();
            }
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; the results of delete are ignored, so leftovers go unreported.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Each step only starts a task and returns, so the call order here does not fix the order they
     * finish in; completion arrives solely through allTaskFinished.
     */
    public void startToWork() {
        copyPDFToPlace();
        importPictures();
        importAusgabenInDB();
        importEinzelArtikelInDB();
    }

    /**
     * Only the two database tasks can be cancelled; the copy tasks keep running. A cancelled task
     * gets onCancelled instead of onPostExecute, so its taskready slot stays false and
     * allTaskFinished is not reached.
     */
    public void cancel() {
        if (saveeinzel != null) {
            saveeinzel.cancel(true);
        }
        if (saveissue != null) {
            saveissue.cancel(true);
        }
    }

    /**
     * Callback for the database tasks, invoked from onPostExecute on the main thread.
     */
    interface DBTaskDelegate {
        void didSaveToDB();
    }

    /**
     * Callback for the file copy tasks, invoked from onPostExecute on the main thread.
     */
    interface SaveTaskDelegate {
        void didSave();
    }
}
