/*
 * Holds one product of a user, built in parseLoginData with name, id and customer id. The purchase
 * and expire strings keep their defaults there, and the getters turn them into Date objects.
 */
package de.obvenix.epaper.EvivaLoginUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserProductsModel {
    public String productname = "";
    public String fk_custid = "";
    public String productid = "";

    public String purchaseDate = "2010-01-01";
    public String expireDate = "2010-01-31";

    public UserProductsModel() {

    }

    /**
     * Creates a new SimpleDateFormat on each call, so no formatter is shared between threads.
     * Returns null for a null or unparsable string. Parsing is lenient by default, so an
     * out-of-range day rolls over into the next month instead of failing.
     */
    public Date getPurchaseDate() {
        if (purchaseDate!=null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
            try {
                return sdf.parse(purchaseDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }
    /**
     * Parses expireDate the same way getPurchaseDate parses purchaseDate, with the same null
     * results.
     */
    public Date getExpireDate() {
        if (expireDate!=null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
            try {
                return sdf.parse(expireDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }
}
