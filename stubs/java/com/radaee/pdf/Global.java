// Stand-in for the PDF SDK's global settings (com.radaee.pdf.Global): no licence, no native
// library; it only keeps the settings the app writes and a folder for temporary files.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {

    public static float g_view_zoom_level = 3.0f;
    public static float fling_speed = 1.0f;
    public static boolean g_dark_mode = false;
    public static boolean debug_mode = false;
    /**
     * Folder for the documents' cache files; set by Init.
     */
    public static String tmp_path;

    /**
     * Sets tmp_path to a folder in the context's cache dir and creates it. Returns whether the
     * folder exists afterwards.
     */
    public static boolean Init(Context context) {
        File tmp = new File(context.getCacheDir(), "rdtmp");
        tmp_path = tmp.getAbsolutePath();
        return tmp.isDirectory() || tmp.mkdirs();
    }

    /**
     * Deletes the files in tmp_path.
     */
    public static void RemoveTmp() {
        if (tmp_path == null) return;
        File[] files = new File(tmp_path).listFiles();
        if (files == null) return;
        for (File f : files) {
            f.delete();
        }
    }
}
