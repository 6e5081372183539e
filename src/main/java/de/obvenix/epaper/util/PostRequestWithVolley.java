package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;

import java.util.Map;

/**
 * An HTTP POST with form parameters. The response body goes to onSuccess as text, an error to
 * onFailed; both on the main thread.
 */
public class PostRequestWithVolley {
    private final String mUrl;
    private final Context mContext;
    private final Map<String, String> mParams;
    private final VolleyPostResponseDelegate mDelegate;

    public PostRequestWithVolley(String url, Context ctx, Map<String, String> params, VolleyPostResponseDelegate delegate) {
        mUrl = url;
        mContext = ctx.getApplicationContext();
        mParams = params;
        mDelegate = delegate;
    }

    public void startRequest() {
        StringRequest request = new StringRequest(Request.Method.POST, mUrl,
                response -> {
                    if (mDelegate != null) {
                        mDelegate.onSuccess(response);
                    }
                },
                error -> {
                    if (mDelegate != null) {
                        mDelegate.onFailed(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return mParams;
            }
        };
        // 30 s like the GET helpers. A POST changes state on the server, so it is not repeated.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.getInstance(mContext).addToRequestQueue(request);
    }
}
