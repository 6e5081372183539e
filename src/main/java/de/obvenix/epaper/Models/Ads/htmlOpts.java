package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

/**
 * One html ad for the article view, with a tablet and a phone variant. The position says where it
 * goes in the article: "adTop", "adUnderImage" or "adBottom". Keys as the field names.
 */
public class htmlOpts {
    public String adBodyPositionTablet;
    public String adBodyTablet;
    public String adBodyPositionPhone;
    public String adBodyPhone;

    public htmlOpts(JSONObject json) {
        adBodyPositionTablet = json.optString("adBodyPositionTablet", "");
        adBodyTablet = json.optString("adBodyTablet", "");
        adBodyPositionPhone = json.optString("adBodyPositionPhone", "");
        adBodyPhone = json.optString("adBodyPhone", "");
    }
}
