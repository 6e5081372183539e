package de.obvenix.epaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Context;
import android.provider.Settings;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.obvenix.epaper.ArrayAdapter.IssueGridArrayAdapter;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.backend.BackendServer;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;

/** Runs the app under Robolectric against the backend stand-in of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    static BackendServer server;

    /** The stand-in's reader (users.json). */
    static final String LESER = "leser@newspaper.example";

    @BeforeClass
    public static void startBackend() {
        // one stand-in per JVM: the app reads epaper.backend when its URLs are built
        if (System.getProperty("epaper.backend") == null) {
            server = BackendServer.start(Integer.getInteger("app.port", 0));
            System.setProperty("epaper.backend", server.baseUrl());
        }
    }

    @Before
    public void device() throws Exception {
        // a phone has an ANDROID_ID; the login and device requests send it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robo-device-1");
        // DBConnect is a static singleton that outlives a test's application: each test gets the database of its own app
        Field instance = DBConnect.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DBConnect.initialize(RuntimeEnvironment.getApplication());
        Field mDB = AppController.class.getDeclaredField("mDB");
        mDB.setAccessible(true);
        mDB.set(RuntimeEnvironment.getApplication(), DBConnect.getInstance());
        // the host starts none of the manifest's content providers: Picasso's, as a phone would
        Robolectric.setupContentProvider(PicassoProvider.class, "de.obvenix.epaper.com.squareup.picasso");
    }

    /** The app's start after the tutorial was gone through once: splash, then the main screen. */
    protected static MainActivity startApp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE)
                .edit().putBoolean("firststartapp3.0", false).commit();
        Activity main = follow(Robolectric.buildActivity(SplashScreen.class).setup().get(), 5000);
        settle(1000);
        return (MainActivity) main;
    }

    /** Taps the drawer entry with this title (main list or settings list). */
    protected static void menu(MainActivity main, String title) {
        for (int listId : new int[]{R.id.menulistview, R.id.menueinstellungenlistview}) {
            ListView list = main.findViewById(listId);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (texts(row).trim().equals(title)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    settle(500);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** The back key, as the user presses it. */
    protected static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(300);
    }

    /**
     * A session of the stand-in's reader on this device, stored as the app's signed-in user with this
     * access level (the sign-in stand-in only gives level 0), set by the test.
     */
    protected static void signIn(int accesslevel) {
        try {
            // sessions of the reader that earlier tests left reading are paused, so this one may read
            JSONArray sessions = new JSONObject(server.stateJson()).getJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject s = sessions.getJSONObject(i);
                if (s.getString("login").equals(LESER) && s.getBoolean("reading")) {
                    post("/portalDeviceManager/v2/request.php", "methodName=evivaSessionPause&namespace=" + URLEncoder.encode("m31\\API\\EvivaMethods", "UTF-8")
                            + "&args=" + URLEncoder.encode("{\"sessionID\": \"" + s.getString("sessionID") + "\"}", "UTF-8"));
                }
            }
            String xml = post("/userlogin/newspaper/userloginv3.php", "username=" + URLEncoder.encode(LESER, "UTF-8") + "&password=lesen123&deviceID=robo-device-1");
            UserModel u = new UserModel();
            u.isValid = true;
            u.login = LESER;
            u.email = LESER;
            u.session = xml.replaceAll("(?s).*<session>([^<]+)</session>.*", "$1");
            u.accesslevel = accesslevel;
            AppController.getInstance().setUserdata(u, true);
            AppController.getInstance().setUserdata(u, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Posts the form to the stand-in's path and returns its answer. */
    protected static String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The screen shown in the main screen's container. */
    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the card of this issue in the issue grid on screen (start page, archive, ...). */
    protected static void openCard(MainActivity main, int issueId) {
        View[] card = new View[1];
        assertTrue("a card of issue " + issueId, waitFor(() -> (card[0] = card(main, issueId)) != null, 15000));
        card[0].performClick();
        settle(300);
    }

    /**
     * Waits until the reader on screen has its issue downloaded, imported and shown (its load screen
     * is gone), so that no import still runs when the test leaves the reader or ends.
     */
    protected static void loaded(MainActivity main) {
        assertTrue("the issue is downloaded and shown", waitFor(() -> shown(main).getView() != null
                && shown(main).getView().findViewById(R.id.loadScreenLinearLayout).getVisibility() == View.GONE, 15000));
    }

    private static View card(MainActivity main, int issueId) {
        RecyclerView rv = cardGrid(main.getWindow().getDecorView(), issueId);
        if (rv == null) {
            return null;
        }
        List<IssuesModel> list = cards(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            int position = rv.getChildAdapterPosition(rv.getChildAt(i));
            if (position >= 0 && list.get(position).id == issueId) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static List<IssuesModel> cards(RecyclerView rv) {
        try {
            Field f = IssueGridArrayAdapter.class.getDeclaredField("mList");
            f.setAccessible(true);
            return (List<IssuesModel>) f.get(rv.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RecyclerView cardGrid(View v, int issueId) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof IssueGridArrayAdapter) {
            for (IssuesModel m : cards((RecyclerView) v)) {
                if (m.id == issueId) {
                    return (RecyclerView) v;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = cardGrid(((ViewGroup) v).getChildAt(i), issueId);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Lets the main looper run (Volley, AsyncTasks and Handlers post to it) until the condition holds;
     * it waits up to three times millis, for slower machines.
     */
    protected static boolean waitFor(BooleanSupplier condition, long millis) {
        return run(condition, 3 * millis);
    }

    protected static void settle(long millis) {
        run(() -> false, millis);
    }

    private static boolean run(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        return condition.getAsBoolean();
    }

    /** Waits for the activity that `from` starts and creates it as the system would. */
    protected static Activity follow(Activity from, long millis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
        if (next[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of all shown TextViews (buttons included) below v. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    protected static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView().getRootView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File("target/screenshots/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
