package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

/**
 * Result of an M31StringFetch: the response body as text, or the error.
 */
public interface StringDownloadDelegate {
    void didDownloadCompleted(String response);

    void didReceiveError(VolleyError error);
}
