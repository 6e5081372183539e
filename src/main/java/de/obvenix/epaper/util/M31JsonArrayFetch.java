/*
 * Fetches a JSON array from a URL through the shared Volley request queue and hands it, with a
 * caller-chosen type code, to a delegate. getJsonResponse builds the request; its anonymous
 * listeners store the array in mResult and call the fetch delegate, while the optional request
 * delegate supplies parameters and headers when Volley asks for them. mType is shared between the
 * request call and the callbacks, so the type passed to the delegate is whatever is held when the
 * response arrives.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import de.obvenix.epaper.Interfaces.M31JsonArrayFetchDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchRequestDeletgate;

import java.util.Map;

import org.json.JSONArray;

public class M31JsonArrayFetch {

    private static final String TAG = "JSONFETCH";

    private Context mContext;

    /**
     * Stays null until a response arrives; an error leaves any earlier array in place.
     */
    private JSONArray mResult = null;

    private M31JsonArrayFetchDelegate mDelegate = null;

    private M31JsonFetchRequestDeletgate mRequestDelegate;

    private Integer mType = -1;

    public M31JsonArrayFetch(Context _context,
                             M31JsonFetchRequestDeletgate requestDelegate, M31JsonArrayFetchDelegate delegate, int type) {
        mContext = _context;
        mDelegate = delegate;
        mRequestDelegate = requestDelegate;

        mType = type;
    }


    public int getType() {
        return mType;
    }

    public JSONArray getResult() {
        return mResult;
    }


    /**
     * Overwrites the type given to the constructor, so a second call made before the first
     * response returns makes both callbacks report the later type.
     */
    public void getJsonResponse(String url, Integer type) {

        mType = type;

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        mResult = response;

                        if (mDelegate != null) {
                            mDelegate.didfinishFetchingJson(mResult, mType);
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
        ) {
            // Volley calls these overrides while sending; without a request delegate the base
            // request's defaults are used.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (mRequestDelegate != null) {
                    return mRequestDelegate.getParams();
                } else {
                    return super.getParams();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (mRequestDelegate != null) {
                    return mRequestDelegate.getHeaders();
                } else {
                    return super.getHeaders();
                }
            }
        };


        // Allows one retry after a 30000 ms timeout; with the default backoff multiplier of 1 the
        // retry gets 30000 + 30000 = 60000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        NetworkUtils.getInstance(mContext).addToRequestQueue(jsObjRequest);

    }


}
