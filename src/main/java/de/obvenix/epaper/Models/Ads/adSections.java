package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

/**
 * The banner ad of one section's article list: "section" (section name), "adUnitID" and
 * "adPosition" (index in the list where the ad goes).
 */
public class adSections {
    private String section;
    private String adUnitID;
    private int adPosition;

    public adSections(JSONObject json) {
        section = json.optString("section", "");
        adUnitID = json.optString("adUnitID", "");
        adPosition = json.optInt("adPosition", 0);
    }

    public String getSection() {
        return section;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public int getAdPosition() {
        return adPosition;
    }
}
