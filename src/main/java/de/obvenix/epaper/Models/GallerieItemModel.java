package de.obvenix.epaper.Models;

import org.json.JSONObject;

/**
 * One photo of a gallery. Keys: "url" (image URL) and "author" (photographer). A null object
 * gives a photo without URL and with an empty author.
 */
public class GallerieItemModel {
    public String url;
    public String author;

    public GallerieItemModel(JSONObject json) {
        if (json != null) {
            url = json.optString("url", null);
            author = json.optString("author", "");
        } else {
            url = null;
            author = "";
        }
    }
}
