/*
 * Sends analytics events to Firebase Analytics. Callers build an AnalyticsEvent or AnalyticsError
 * and pass it with a Context to sendFirebaseAnalytics. That method copies the id, label or error
 * text, category, action and value into a Bundle and logs it. Errors always go out under
 * EVENT_NAME_ERROR, other events under their own name. The string constants supply the event
 * names, category groups, actions and screen names used as those values.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseOptsOut {

    /**
     * Custom Bundle keys for category and action; the id, name and value keys come from
     * FirebaseAnalytics.Param.
     */
    private static final String EVENT_PARAM_CATEGORY = "event_category";
    private static final String EVENT_PARAM_ACTION = "event_action";
    public static final String EVENT_NAME_PURCHASE = "event_purchase";
    public static final String EVENT_NAME_LOGIN = "event_login";
    public static final String EVENT_NAME_DOWNLOAD_LEGACY = "event_download_legacy";
    public static final String EVENT_NAME_DOWNLOAD_MODERN = "event_download_modern";
    public static final String EVENT_NAME_READ = "event_read";
    public static final String EVENT_NAME_SEARCH = "event_search";
    public static final String EVENT_NAME_FAVORITE = "event_favorite";
    public static final String EVENT_NAME_ERROR = "event_error";
    public static final String EVENT_NAME_SCREEN = "event_screen";
    public static final String EVENT_NAME_CACHE = "event_cache";

    /**
     * Category values for EVENT_PARAM_CATEGORY; EVENT_GROUP_SEARCH and EVENT_ACTION_SEARCH share
     * the string "SEARCH", so only the Bundle key tells them apart.
     */
    public static final String EVENT_GROUP_FILE = "FILEIO";
    public static final String EVENT_GROUP_DB = "DATABASE";
    public static final String EVENT_GROUP_IAP = "IAP";
    public static final String EVENT_GROUP_NETWORK = "NETWORK";
    /**
     * Action values stored under EVENT_PARAM_ACTION.
     */
    public static final String EVENT_ACTION_PURCHASE = "PURCHASE_PRODUCT";
    public static final String EVENT_ACTION_PURCHASE_ERROR = "PURCHASE_ERROR";
    public static final String EVENT_ACTION_LOGIN = "USER_LOGIN";
    public static final String EVENT_ACTION_DOWNLOAD = "DOWNLOAD";
    public static final String EVENT_ACTION_SEARCH = "SEARCH";
    public static final String EVENT_ACTION_FAVORITE = "FAVORITE";
    public static final String EVENT_ACTION_ARTICLE_READ = "ARTICLE_READ";
    public static final String EVENT_ACTION_LOGOFF = "USER_LOGOFF";
    public static final String EVENT_ACTION_DELETE_CACHE_ALL = "DELETE_CACHE_ALL";
    public static final String EVENT_ACTION_DELETE_CACHE_ISSUE = "DELETE_CACHE_ISSUES";
    public static final String EVENT_ACTION_RELOAD = "FORCE_RELOAD";
    public static final String EVENT_GROUP_PUSH = "PUSHSERVICE";
    public static final String EVENT_GROUP_SCREEN = "SCREEN";
    public static final String EVENT_ACTION_SCREEN_OPEN = "SCREEN_OPEN";
    public static final String EVENT_ACTION_SCREEN_CLOSE = "SCREEN_CLOSE";

    public static final String EVENT_GROUP_USER = "USER";
    public static final String EVENT_GROUP_AD = "ADS";
    public static final String EVENT_GROUP_EPAPNETWORK = "EPAPER_NETWORK";
    public static final String EVENT_GROUP_ARTICLE = "ARTICLES";
    public static final String EVENT_GROUP_SEARCH = "SEARCH";
    public static final String EVENT_GROUP_LOGIN = "LOGIN";
    public static final String EVENT_GROUP_ETC = "ETC";


    /**
     * Does nothing when the context is null; otherwise the FirebaseAnalytics instance is looked up
     * for that context on each call.
     */
    public static void sendFirebaseAnalytics(AnalyticsObject event, Context c) {
        if(c != null){
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(c);
            Bundle analyticsBundle = null;
            // AnalyticsError extends AnalyticsEvent, so this test must come first; with the
            // branches reversed, errors would be logged under their inherited EventName with the
            // localized message as label.
            if (event instanceof AnalyticsError) {
                AnalyticsError e = (AnalyticsError) event;
                analyticsBundle = new Bundle();
                analyticsBundle.putInt(FirebaseAnalytics.Param.ITEM_ID,e.mID);
                // The message is cut to its first 40 characters, so a 55-character message is
                // logged as characters 0 to 39 and one of exactly 40 is kept whole; a null message
                // leaves ITEM_NAME unset while the other keys are still filled.
                if (e != null && e.mError != null && e.mError.getMessage() != null) {
                    if (e.mError.getMessage().length() >= 40) {
                        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, e.mError.getMessage().substring(0, 40));
                    } else {
                        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, e.mError.getMessage());
                    }
                }
                analyticsBundle.putString(EVENT_PARAM_CATEGORY,e.mErrorGroup);
                analyticsBundle.putString(EVENT_PARAM_ACTION,e.mAction);
                analyticsBundle.putInt(FirebaseAnalytics.Param.VALUE,e.mValue);

                firebaseAnalytics.logEvent(EVENT_NAME_ERROR,analyticsBundle);
            }

            else if (event instanceof AnalyticsEvent) {
                AnalyticsEvent e = (AnalyticsEvent) event;
                analyticsBundle = new Bundle();
                // ITEM_NAME takes the label as given, null included, with no length cut.
                analyticsBundle.putInt(FirebaseAnalytics.Param.ITEM_ID,e.ID);
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, e.Label);

                analyticsBundle.putString(EVENT_PARAM_CATEGORY,e.Category);
                analyticsBundle.putString(EVENT_PARAM_ACTION,e.Action);
                analyticsBundle.putInt(FirebaseAnalytics.Param.VALUE,e.Value);

                firebaseAnalytics.logEvent(e.EventName,analyticsBundle);
            }
        }
    }

    //subtypes of analytics object below

    private static class AnalyticsObject {

    }

    /**
     * Plain value holder; all fields are set once in the constructor and read by
     * sendFirebaseAnalytics through the outer class.
     */
    public static class AnalyticsEvent extends AnalyticsObject {

        public AnalyticsEvent(int id, String category, String action, String label, int value, String name) {
            this.ID = id;
            this.Category = category;
            this.Action = action;
            this.Label = label;
            this.Value = value;
            this.EventName = name;
        }

        private int ID;
        private String Category;
        private String Action;
        private String Label;
        private int Value;
        private String EventName;
    }

    public static class AnalyticsError extends  AnalyticsEvent {

        /**
         * error must not be null, because its localized message is read for the inherited label
         * before any field is set. The fields repeated here are the ones the error branch of
         * sendFirebaseAnalytics reads; that branch ignores the inherited label and uses getMessage
         * instead.
         */
        public AnalyticsError(int id, String group, String action, Exception error, boolean fatal, int value) {
            super(id, group, action, error.getLocalizedMessage(), value, EVENT_NAME_ERROR);
            this.mID = id;
            this.mErrorGroup = group;
            this.mAction = action;
            this.mError = error;
            this.mFatal = fatal;
            this.mValue = value;
        }

        private Exception mError;
        private boolean mFatal;
        private int mID;
        private String mErrorGroup;
        private String mAction;
        private int mValue;
    }

    //Screen Names
    public static final String EVENT_SCREEN_NAME_ISSUE_OVERVIEW = "Übersicht - Startseite";
    /**
     * Screen names are values for screen events; apart from the last one they are German display
     * texts, so changing them changes what the analytics reports show.
     */
    public static final String EVENT_SCREEN_NAME_ISSUE_USER = "Übersicht - Meine Ausgaben";
    public static final String EVENT_SCREEN_NAME_ISSUE_EXTRAS = "Übersicht - Beilagen/Prospekte";
    public static final String EVENT_SCREEN_NAME_ISSUE_MORE = "Übersicht - Mehr Anzeigen";
    public static final String EVENT_SCREEN_NAME_ISSUE_SELECTION = "Übersicht - Ausgabenauswahl";
    public static final String EVENT_SCREEN_NAME_LEGACY = "Ausgabe - Klassische Ansicht";
    public static final String EVENT_SCREEN_NAME_MODERN = "Ausgabe - Moderne Ansicht";
    public static final String EVENT_SCREEN_NAME_ARTICLE = "Artikel - Detail Ansicht";
    public static final String EVENT_SCREEN_NAME_SEARCH = "Onlinesuche";
    public static final String EVENT_SCREEN_NAME_PROFILE = "Benutzerprofil";
    public static final String EVENT_SCREEN_NAME_FAVORITES = "Favoriten";
    public static final String EVENT_SCREEN_NAME_INFO = "Informationen/Datenschutz/Impressum";
    public static final String EVENT_SCREEN_NAME_GALLERY = "GalleriePageViewController";

}
