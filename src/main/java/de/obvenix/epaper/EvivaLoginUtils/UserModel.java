/*
 * Plain data holder for one user, filled field by field in parseLoginData and then handed to
 * DeviceManager and AppController. Every field starts non-null, as an empty string, false, 0 or an
 * empty list.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import java.util.LinkedList;

public class UserModel {

    public Boolean isValid = false;
    public String salutation = "";
    public String givenname = "";
    public String surname = "";
    public String custid = "";
    public String subscriptionnumber = "";
    public String login = "";
    public String email = "";
    public String passwort = "";
    public String session = "";
    public Integer accesslevel = 0;
    public LinkedList<UserProductsModel> userProducts = new LinkedList<>();

    public UserModel() {

    }

}
