package de.obvenix.epaper.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Small helpers: screen size, connectivity, files of the issue packages and the picture caches.
 */
public class M31Utils {

    private M31Utils() {
    }

    public static int convertDpToPixels(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The screen diagonal in inches.
     */
    public static double getDisplayInch(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double width = dm.widthPixels / (double) dm.xdpi;
        double height = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * true for large and extra large screens.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Number of words (runs of non-whitespace) in the text; 0 for null.
     */
    public static int countWords(String text) {
        if (text == null) {
            return 0;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return 0;
        }
        return trimmed.split("\\s+").length;
    }

    /**
     * The colour with its alpha multiplied by factor (0..1).
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * true if the day of a lies after the day of b (time of day ignored).
     */
    public static boolean isAfterDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        if (ca.get(Calendar.YEAR) != cb.get(Calendar.YEAR)) {
            return ca.get(Calendar.YEAR) > cb.get(Calendar.YEAR);
        }
        return ca.get(Calendar.DAY_OF_YEAR) > cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The MD5 hash of the text as lower-case hex.
     */
    public static String getMD5Hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The local copy of a picture of an issue package: files/bilder/<issueid>/<last segment of the
     * URL>, where the package import puts the pictures. The file may not exist.
     *
     * @throws FileNotFoundException if the URL has no file name
     */
    public static File getCachePictureFile(Uri url, Context context, int issueid) throws FileNotFoundException {
        String name = url.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            throw new FileNotFoundException("Kein Dateiname in der Bild-URL: " + url);
        }
        return new File(context.getFilesDir(), "bilder/" + issueid + "/" + name);
    }

    /**
     * The cache file for a downloaded picture such as an issue's title image, whose URL differs
     * only in its query: cache/bilder/<issueId>_<MD5 of the whole URL>.jpg. The files lie directly
     * in cache/bilder, which the first start of the app clears. The file may not exist yet.
     *
     * @throws FileNotFoundException if the cache folder cannot be created
     */
    public static File getRealCachePictureFile(Uri url, Context context, int issueId) throws FileNotFoundException {
        File dir = new File(context.getCacheDir(), "bilder");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("Kein Bilderordner: " + dir.getAbsolutePath());
        }
        return new File(dir, issueId + "_" + getMD5Hash(url.toString()) + ".jpg");
    }

    /**
     * Unpacks the zip into destDir, keeping the folders of the entries.
     */
    public static void unzip(File zip, File destDir) throws IOException {
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Ordner kann nicht angelegt werden: " + destDir.getAbsolutePath());
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Ordner kann nicht angelegt werden: " + target.getAbsolutePath());
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Ordner kann nicht angelegt werden: " + parent.getAbsolutePath());
                    }
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                        int count;
                        while ((count = zis.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
