package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

/**
 * Result of a PostRequestWithVolley: the raw response body, or the error.
 */
public interface VolleyPostResponseDelegate {
    void onSuccess(String response);

    void onFailed(VolleyError error);
}
