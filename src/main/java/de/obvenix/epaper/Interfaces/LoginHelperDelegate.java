/*
 * Callbacks through which a login helper reports its outcome: a signed-in user, a failure with
 * message and code, too many active sessions with user list and texts, or a resumed session.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelperLEGACY;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;

import java.util.ArrayList;

public interface LoginHelperDelegate {
    void userIsLoggedIn(UserModel usr);
    void userLoginFailed(String err, int errcode);
    void aboveMaxAllowedSessions(ArrayList<String> users, boolean loggedin,
                                 EvivaLoginHelperLEGACY loginHelper, String smallText,
                                 String bigText, String freeLockInfo);
    void resumeSession();
}
