// Stand-in for the Play billing library (com.android.billingclient.api): no store is reached.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
