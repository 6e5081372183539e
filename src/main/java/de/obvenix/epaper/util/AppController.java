/*
 * Application subclass that owns process-wide state. In onCreate it opens the database through
 * DBConnect and publishes itself as the singleton returned by getInstance. The Volley request
 * queue and the SsoParser are created lazily. The signed-in user is cached in memory and backed by
 * the database. Two checks decide whether an issue's files are already on disk. getInstance
 * returns null until onCreate has run, which the issue checks guard against.
 */
package de.obvenix.epaper.util;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.FirebaseMessaging.RegisterDevice;
import de.obvenix.epaper.Interfaces.DelegateLoginWindow;
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppController extends Application {

    public static final String TAG = "AppController";

    public String pushmessage;
    private RequestQueue mRequestQueue;
    private DBConnect mDB;

    public Map<String,String> userdata;
    public Integer userfontsize;
    public DelegateLoginWindow delLoginWindow;

    public static IIssuesReload mIssueReloadDelegate;
    private UserModel userdatamodel;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private static AppController mInstance;


    /**
     * Runs before onCreate; sets the default font size of 17 and an empty user data map.
     */
    public AppController(){
        userdata = new HashMap<>();
        userfontsize = 17;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // DBConnect must be initialized before its getInstance is called; mInstance is set last,
        // so AppController.getInstance stays null until the database is ready.
        DBConnect.initialize(this.getApplicationContext());
        mDB = DBConnect.getInstance();

        mInstance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private SsoParser mSsoParser;
    /**
     * The parser is created once. Each call with a delegate replaces it, so only the latest caller
     * receives callbacks; null keeps the current one (the sign-in result goes to whoever started it).
     */
    public SsoParser getSso(LoginHelperDelegate del){
        if(mSsoParser == null) {
            mSsoParser = new SsoParser(getApplicationContext());
        }
        if (del != null) {
            mSsoParser.setDelegate(del);
        }
        return mSsoParser;
    }


    private void sendRegistrationToServer(String token, Context context){
        if(context != null){
            RegisterDevice dev = new RegisterDevice(context);
            DeviceModel device = new DeviceModel();
            device.deviceType = "2";
            device.data = token;
            device.active = "1";
            device.devicename = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            dev.sendData(device);
        }
    }


    /**
     * Created on first use from the application context and reused for every later call.
     */
    public RequestQueue getVolleyRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * save true only writes the model to the database and leaves the in-memory copy untouched;
     * save false only replaces the in-memory copy. After a save, getUserdatamodel still returns an
     * earlier cached model if one exists.
     */
    public synchronized void setUserdata(UserModel um, boolean save) {
        if(save){
            mDB.saveUser(um);
        } else {
            userdatamodel = um;
        }
    }

    /**
     * Reads from the database only while no model is cached; if the database also yields null the
     * cache stays empty, so the next call asks again.
     */
    public synchronized UserModel getUserdatamodel() {
        if(userdatamodel == null){
            userdatamodel = mDB.getUser();
        }
        return userdatamodel;
    }

    /**
     * Clears the cache as well as the stored users, so the next getUserdatamodel goes back to the
     * database instead of returning the removed model.
     */
    public synchronized void deleteUser() {
        userdatamodel = null;
        mDB.deleteUsers();
    }

    public boolean isIssueLoaded(IssuesModel issue) {
        // nutzt beide Systeme (PDF-Dateien und DB), um zu prüfen, ob eine Ausgabe schon gecacht ist
        if(AppController.getInstance() != null
                && AppController.getInstance().getApplicationContext() != null
                && AppController.getInstance().getApplicationContext().getFilesDir() != null
                && issue != null) {
            // Pages are looked for in files/pdf/<issue id>; listFiles returns null when that
            // folder is missing, which fails the file check.
            String path = AppController.getInstance().getApplicationContext().getFilesDir() + "/pdf/" + issue.id;
            File pdfFolder = new File(path);
            File[] pdfFiles = pdfFolder.listFiles();
            // Every entry in the folder is counted. For an issue with 24 pages, 24 entries mark it
            // loaded. With 23 entries, the result rests on the database flag from isElementsLoad.
            if ((pdfFiles != null && issue != null && issue.pages != null && pdfFiles.length == issue.pages.size()) ||
                    this.mDB.isElementsLoad(issue.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same file-count test as isIssueLoaded without the database fallback, so an issue whose
     * elements are known only to the database returns false.
     */
    public boolean isOnlyPDFIssueLoaded(IssuesModel issue) {
        if(AppController.getInstance() != null
                && AppController.getInstance().getApplicationContext() != null
                && AppController.getInstance().getApplicationContext().getFilesDir() != null
                && issue != null) {
            String path = AppController.getInstance().getApplicationContext().getFilesDir() + "/pdf/" + issue.id;

            File pdfFolder = new File(path);
            File[] pdfFiles = pdfFolder.listFiles();
            if (pdfFiles != null && issue != null && issue.pages != null && pdfFiles.length == issue.pages.size()) {
                return true;
            }
        }
        return false;
    }
}
