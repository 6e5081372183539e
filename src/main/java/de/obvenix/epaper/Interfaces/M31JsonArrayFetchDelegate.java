package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

import org.json.JSONArray;

/**
 * Result of an M31JsonArrayFetch (JSON array). type is the tag the request was started with.
 */
public interface M31JsonArrayFetchDelegate {
    boolean didfinishFetchingJson(JSONArray data, int type);

    void didReceiveError(VolleyError error);
}
