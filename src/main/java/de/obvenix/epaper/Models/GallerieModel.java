package de.obvenix.epaper.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo gallery of the gallery feed. Keys: "name" and "href" (required; href carries the
 * gallery's mm and ms query parameters), "img" (preview image URL, optional).
 */
public class GallerieModel {
    public String name;
    public String href;
    public String img;

    public GallerieModel(JSONObject json) throws JSONException {
        name = json.getString("name");
        href = json.getString("href");
        img = json.optString("img", "");
    }
}
