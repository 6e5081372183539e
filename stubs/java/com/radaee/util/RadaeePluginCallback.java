// Stand-in for the PDF SDK's reader callback hub (com.radaee.util.RadaeePluginCallback): a
// singleton that passes the reader's close notices on to one listener.
package com.radaee.util;

public class RadaeePluginCallback {

    public interface PDFReaderListener {
        void willCloseReader();
        void didCloseReader();
    }

    private static RadaeePluginCallback sInstance;
    private PDFReaderListener mListener;

    public static synchronized RadaeePluginCallback getInstance() {
        if (sInstance == null) {
            sInstance = new RadaeePluginCallback();
        }
        return sInstance;
    }

    public void setListener(PDFReaderListener listener) {
        mListener = listener;
    }

    public void willCloseReader() {
        if (mListener != null) mListener.willCloseReader();
    }

    public void didCloseReader() {
        if (mListener != null) mListener.didCloseReader();
    }
}
