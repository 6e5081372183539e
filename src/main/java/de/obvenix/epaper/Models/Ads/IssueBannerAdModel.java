package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

/**
 * Banner ad for the issue lists: "adUnitID". A null object gives an empty id.
 */
public class IssueBannerAdModel {
    public String adUnitID;

    public IssueBannerAdModel(JSONObject json) {
        if (json != null) {
            adUnitID = json.optString("adUnitID", "");
        } else {
            adUnitID = "";
        }
    }
}
