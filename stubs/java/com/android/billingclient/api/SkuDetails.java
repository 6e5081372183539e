// Stand-in for the Play billing library (com.android.billingclient.api): no store is reached.
// A product as the store describes it (its JSON: productId, type); the app hands it on to
// launchBillingFlow unread.
package com.android.billingclient.api;

import org.json.JSONException;

public class SkuDetails {

    public SkuDetails(String jsonSkuDetails) throws JSONException {
    }
}
