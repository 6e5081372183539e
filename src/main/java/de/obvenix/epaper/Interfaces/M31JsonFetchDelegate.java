package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Result of an M31JsonFetch (JSON object). type is the tag the request was started with.
 */
public interface M31JsonFetchDelegate {
    boolean didfinishFetchingJson(JSONObject result, Integer type);

    void didReceiveError(VolleyError error);
}
