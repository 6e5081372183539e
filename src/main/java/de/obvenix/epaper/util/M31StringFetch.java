/*
 * Downloads the body of a URL as text through the shared Volley request queue and passes it to a
 * delegate on success, or the Volley error on failure. Unlike the JSON fetchers it takes no type
 * code and sends no custom parameters or headers.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.obvenix.epaper.Interfaces.StringDownloadDelegate;

public class M31StringFetch {

    private static final String TAG = "JSONFETCH";

    private Context mContext;

    /**
     * Holds the last successful body; it is null before any response, and an error leaves it
     * unchanged.
     */
    private String mResult = null;

    private StringDownloadDelegate mDelegate = null;


    public M31StringFetch(Context _context, StringDownloadDelegate delegate) {
        mContext = _context;
        mDelegate = delegate;
    }


    public String getResult() {
        return mResult;
    }

    public void getJsonResponse(String url) {

        // Built with only a URL, so Volley sends a GET request.
        StringRequest strObjRequest = new StringRequest(
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        mResult = response;

                        if (mDelegate != null) {
                            mDelegate.didDownloadCompleted(mResult);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (mDelegate != null) {
                            mDelegate.didReceiveError(error);
                        }

                    }
                }
        );


        // One retry after a 30000 ms timeout; with the default backoff multiplier of 1 the retry
        // gets 60000 ms.
        strObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        NetworkUtils.getInstance(mContext).addToRequestQueue(strObjRequest);

    }


}
