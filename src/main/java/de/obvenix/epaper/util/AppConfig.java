/*
 * Central static configuration: website and backend URLs, feed endpoints, layout cell ids,
 * package-type and size constants, plus lookups that read the "appconfig" preferences or the
 * device type. Every absolute backend URL passes through url(), which can put in another host from
 * a system property. Static fields are rewritten once when the class initializes, while
 * getPostLoginURL and getDeviceRequestURL rewrite on each call, so only those two see a property
 * set later. The instance fields build derived backend paths the same way for code that creates an
 * AppConfig object.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {

    public static Boolean startfirstsite = true;

    public static final String clientID = "1";
    public static String urlWebsite = "https://www.newspaper.example/";
    public static String urlWebsiteAbo = "https://www.newspaper.example/abo/abonnieren.html";
    public static String helpMailAdress = "vertrieb@newspaper.example";
    public static String faqURL = "https://www.newspaper.example/abo/faq.html";
    public static String tickerUrl = url("https://app.newspaper.example/dev_app/app/getTicker.php");
    public static  String videoUrl = url("https://app.newspaper.example/dev_app/app/getVideoFeed.php");
    public static  String galleryUrl = url("https://app.newspaper.example/dev_app/app/getGalleryFeed.php");
    public static String interstitialView = url("https://epaper.newspaper.example/int/v/");
    public static String weekliUrl = url("https://app.newspaper.example/dev_app/app/getWeekli.php?deviceType=android");
    public static String galleryContentUrl = url("https://smart.gazette.example/getGallerieContent.php");
    /**
     * Relative name, not passed through url(), so the host rewrite never applies to it.
     */
    public static String issueURL = "getIssuesV5.php";

    /**
     * Where the backend is: the system property epaper.backend (e.g. http://127.0.0.1:8089, the
     * stand-in in stubs/) replaces the scheme and host of every backend URL; unset, the publisher's.
     */
    static String url(String u) {
        String backend = System.getProperty("epaper.backend", "");
        return backend.isEmpty() ? u : u.replaceFirst("^https://[^/]+", backend);
    }

    /**
     * Refers to constants declared further down; they are compile-time constants, so the array
     * holds 1, 2 and 4 once the class is initialized.
     */
    public static Integer[] startPageItems = new Integer[] {AppConfig.MAIN_ISSUE, AppConfig.NEWS_TICKER, AppConfig.WEEKLI_INSERTS};
    public static final int PackageType_COMPLETE = 0;
    public static final int PackageType_ARTICLES = 1;

    public static final int PackageType_PAGES = 16;
    public static final int PackageType_EXTERNAL = 17;
    public static final int PackageType_FULL = 256;
    public static Integer minaccesslevel = 1;

    public static final String puId = "2";

    /**
     * returns a semicolon separated, URL encoded String containing
     * all issues that should be visible to normal users.
     */
    public static String getIssuename(Context c){
        // Returns one of two fixed, already URL-encoded lists; the "riddleEnabled" preference,
        // false by default, selects the longer one that adds a final "Riddle" entry.
        SharedPreferences sp = c.getSharedPreferences("appconfig",Context.MODE_PRIVATE);
        Boolean riddle = sp.getBoolean("riddleEnabled",false);
        if(riddle){
            return "Stader%20Tageblatt;Altl%C3%A4nder%20Tageblatt;Buxtehuder%20Tageblatt;Mittwochsjournal_ST;Wochenendjournal;Riddle";
        }
        return "Stader%20Tageblatt;Altl%C3%A4nder%20Tageblatt;Buxtehuder%20Tageblatt;Mittwochsjournal_ST;Wochenendjournal";

    }

    /**
     * should return a productID integer for a given product name id.
     */
    static int getProductIDForProductName(String productInfo) {
        switch (productInfo) {
        }
        return -1;
    }

    /**
     * Returns a newly allocated zero-length array on every call.
     */
    static String[] getFreeIssues() {
        String[] BoosterIssues = new String[0];
        return BoosterIssues;
    }

    /**
     * Backend paths
     */
        private String DomainPath = "app.newspaper.example/dev_app/app";
        private String DomainDevApp = "app.newspaper.example/dev_app/app";
        private String Domain = "app.newspaper.example";

        private String Protocol = "https://";
        private String Path = "/";

        /**
         * Instance initializers run top to bottom, so the protocol, domain and path fields above
         * must stay before these lines or the paths would be built from nulls; each result passes
         * through url(), and adHelper appends to the already rewritten CompletePath.
         */
        public String CompletePath = url(Protocol + DomainPath + Path);
        public String DevAppPath = url(Protocol + DomainDevApp + Path);
        public String CompleteDomainPath = url(Protocol + Domain + Path);
        public String adHelper = CompletePath + "adHelper.php";
        private String CompleteContentPath = CompletePath;

    // max image size in pixels
    public static final int MAXIMAGESIZE = 600;
    public static final String FRAGARGS1INT = "frag_args_1_string";
    public static final String FRAGARGS2INT = "frag_args_2_string";

    public static final int MAIN_ISSUE = 1;
    public static final int NEWS_TICKER = 2;
    public static final int WEEKLI_INSERTS  = 4;
    static final int issuesFromServer = 45;
    public static final int videoFeedCell = 3;
    public static final int galleryFeedCell = 5;
    public static final int logoCell = 6;
    public static final int maxIssuesAtStart = 3;



    /**
     * Returns 800 on tablets and 500 otherwise, as decided by M31Utils.isTablet; MAXIMAGESIZE
     * plays no part here.
     */
    public static int getMaximagesize(Context context){
        if(M31Utils.isTablet(context)){
            return 800;
        }
        return 500;
    }
    /**
     * evivaloginurl is a static field declared below but set during class initialization, before
     * any call can reach this method.
     */
    public static String getPostLoginURL() {
        return url(evivaloginurl);
    }
    private static String evivaloginurl = "https://app.newspaper.example/userlogin/newspaper/userloginv3.php";
    public static String getDeviceRequestURL() {
        return url("https://app.newspaper.example/portalDeviceManager/v2/request.php");
    }

}
