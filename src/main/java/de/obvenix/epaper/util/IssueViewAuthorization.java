package de.obvenix.epaper.util;

import android.content.Context;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Models.IssuesModel;

import java.util.Arrays;

/**
 * Handles Issue ViewAuthorization for UserAccessLevel
 */
public class IssueViewAuthorization {

    private Context mContext;
    private DBConnect mDB;

    /**
     * Public Constructor
     *
     * @param context
     */
    public IssueViewAuthorization(Context context) {
        mContext = context;
        DBConnect.initialize(mContext);
        mDB = DBConnect.getInstance();
    }


    /**
     * Checks users AccessLevel
     *
     * @return true if the issue may be viewed, otherwise false
     */
    public boolean UserMinAccessLevelAuth(IssuesModel issue) {

        // Access starts denied. Each of the three checks below can only grant it, and none of them
        // revokes it.
        boolean access = false;

        AppController instance = AppController.getInstance();
        // Without an AppController instance, nothing is checked and the method returns false, even
        // for a free issue.
        if (instance != null) {
            UserModel userModel = AppController.getInstance().getUserdatamodel();

            // check if user is valid and has accesslevel
            if (userModel != null && userModel.isValid && userModel.accesslevel >= AppConfig.minaccesslevel) {
                access = true;
            }

            if (null != issue && Arrays.asList(AppConfig.getFreeIssues()).contains(issue.name)) {
                access = true;
            }

            // check if the issue was purchased
            if (!access && issue != null) {
                // The purchase lookup runs only when neither the access level nor the free-issue
                // list has already granted access.
                if (mDB.isProductPurchased(issue)) {
                    access = true;
                }
            }
        }

        return access;
    }

    /**
     * Checks user AccessLevel for single Issue
     *
     * @return 0 if the user has the minimum access level, otherwise 1
     */
    public int UserIssueAuth(IssuesModel issue) {

        // isValid is not consulted here, and free or purchased issues are not considered. Only the
        // access level decides, so such issues still yield 1.
        UserModel userModel = AppController.getInstance().getUserdatamodel();

        // check if user has accesslevel
        if (userModel != null && userModel.accesslevel >= AppConfig.minaccesslevel) {
            return 0;
        }

        return 1;
    }

}
