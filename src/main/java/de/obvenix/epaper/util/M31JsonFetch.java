/*
 * Fetches a JSON object from a URL through the shared Volley request queue and reports it, tagged
 * with a type code, to a delegate. It follows the same request, listener and request-delegate path
 * as the array fetcher, but keeps the application context, logs each request, response and error
 * with its URL, and calls M31Utils.isOnline before passing an error on.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchRequestDeletgate;

import java.util.Map;

import org.json.JSONObject;

public class M31JsonFetch {

	private static final String TAG = "JSONFETCH";
	
	private final Context mContext;

	private JSONObject mResult = null;

	private final M31JsonFetchDelegate mDelegate;

	private M31JsonFetchRequestDeletgate mRequestDelegate;

	private Integer mType = 0;

	public M31JsonFetch(
			final Context _context,
			final M31JsonFetchRequestDeletgate requestDelegate,
			final M31JsonFetchDelegate delegate, int type) {
		// The application context lives as long as the process, so holding it does not keep an
		// activity passed in as _context alive.
		mContext = _context.getApplicationContext();
		mDelegate = delegate;
		mRequestDelegate = requestDelegate;

		mType = type;
	}


	public int getType() {
		return mType;
	}

	public JSONObject getResult() {
		return mResult;
	}

	
	public void getJsonResponse(final String url, Integer type) {
		mType = type;

        Log.d("M31JsonFetch", "Fetching from url: " + url);
		// A null request body makes Volley send this as a GET request.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {

						mResult = response;
						Log.d("M31JsonFetch", "got response from url: " + url);
						if (mDelegate != null) {
							mDelegate.didfinishFetchingJson(mResult, mType);
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {

						// Errors are logged even without a delegate, but the online check and the
						// delegate call run only when one is set.
						Log.e("M31JsonFetch", "Got error from url: " + url);
						if (mDelegate != null) {
							
							M31Utils.isOnline(mContext);

							mDelegate.didReceiveError(error);
						}

					}
				}) {
			
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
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

		// One retry after a 30000 ms timeout; the default backoff multiplier of 1 gives the retry
		// 60000 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
				1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		NetworkUtils.getInstance(mContext).addToRequestQueue(jsObjRequest);

	}

	
}
