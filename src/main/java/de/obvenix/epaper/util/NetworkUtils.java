package de.obvenix.epaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Sends Volley requests through the app's one request queue and tells the kind of connection.
 */
public class NetworkUtils {
    private static NetworkUtils mInstance;

    private final Context mContext;
    private RequestQueue mRequestQueue;

    private NetworkUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized NetworkUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkUtils(context);
        }
        return mInstance;
    }

    /**
     * The queue of AppController, or an own queue when the app has no AppController.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            if (AppController.getInstance() != null) {
                mRequestQueue = AppController.getInstance().getVolleyRequestQueue();
            } else {
                mRequestQueue = Volley.newRequestQueue(mContext);
            }
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * true if the active connection is a mobile data connection.
     */
    public boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Pictures that are not needed to read load without asking only over a connection that is not
     * mobile data (as the gallery, which asks first on mobile data).
     */
    public boolean isLoadImagesAllowed() {
        return M31Utils.isOnline(mContext) && !isMobileNetwork();
    }
}
