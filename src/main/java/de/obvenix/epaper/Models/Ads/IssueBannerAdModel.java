package de.obvenix.epaper.Models.Ads;

import org.json.JSONObject;

/**
 * Banner ad for the issue lists, from the ad data's JSON; nothing reads its fields.
 */
public class IssueBannerAdModel {

    public IssueBannerAdModel(JSONObject json) {
    }
}
