package de.obvenix.epaper.Models.Ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Html ads of the article view: "adHeader" (html for the page head) and "htmlOpts" (array of
 * htmlOpts, one is picked per article). A null object, or one without these keys, gives no header
 * and no ads (both getters return null).
 */
public class htmlAdData {
    private String adHeader;
    private List<htmlOpts> htmlOptions;

    public htmlAdData(JSONObject json) {
        adHeader = null;
        htmlOptions = null;
        if (json != null) {
            if (json.has("adHeader")) {
                adHeader = json.optString("adHeader");
            }
            JSONArray opts = json.optJSONArray("htmlOpts");
            if (opts != null && opts.length() > 0) {
                htmlOptions = new LinkedList<htmlOpts>();
                for (int i = 0; i < opts.length(); i++) {
                    JSONObject opt = opts.optJSONObject(i);
                    if (opt != null) {
                        htmlOptions.add(new htmlOpts(opt));
                    }
                }
                if (htmlOptions.isEmpty()) {
                    htmlOptions = null;
                }
            }
        }
    }

    public String getAdHeader() {
        return adHeader;
    }

    /**
     * The ads to choose from; null when there are none.
     */
    public List<htmlOpts> getHtmlOpts() {
        return htmlOptions;
    }
}
