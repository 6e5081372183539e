package de.obvenix.epaper.Models.Ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Banner ads in the article lists: "adSections", an array of adSections. A null object gives an
 * empty list.
 */
public class ArticleBannerAd {
    private List<adSections> adSectionsList;

    public ArticleBannerAd(JSONObject json) {
        adSectionsList = new LinkedList<adSections>();
        if (json != null) {
            JSONArray sections = json.optJSONArray("adSections");
            if (sections != null) {
                for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.optJSONObject(i);
                    if (section != null) {
                        adSectionsList.add(new adSections(section));
                    }
                }
            }
        }
    }

    public List<adSections> getAdSectionsList() {
        return adSectionsList;
    }
}
