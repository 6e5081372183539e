package de.obvenix.epaper;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: starts the app from its launcher activity as a user would, twice
 * (the first start with the tutorial, then the next start), prints what each screen shows and
 * saves a screenshot of it under target/screenshots/. Not a test: surefire runs it only by name.
 */
public class AppRun extends AppTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("backend stand-in: " + System.getProperty("epaper.backend"));
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        int n = 0;
        for (int start = 1; start <= 2; start++) {
            show(screen, ++n);
            screen = follow(screen, 5000);
            while (screen != null) {
                settle(Long.getLong("app.wait", 3000));
                show(screen, ++n);
                if (screen instanceof TutorialActivity) {
                    ViewPager pager = screen.findViewById(R.id.tutorial_viewpager);
                    for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                        pager.setCurrentItem(page, false);
                        settle(300);
                        show(screen, ++n);
                    }
                    View los = screen.findViewById(R.id.los_btn);
                    System.out.println("> tap \"" + ((android.widget.TextView) los).getText() + "\"");
                    los.performClick();
                    screen = follow(screen, 5000);
                } else {
                    break;
                }
            }
            if (start == 1) {
                System.out.println("> next start of the app");
                screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
            }
        }
    }

    private static void show(Activity a, int n) throws Exception {
        String name = n + "-" + a.getClass().getSimpleName();
        System.out.println("=== screen " + name + " ===");
        System.out.print(texts(a.getWindow().getDecorView()));
        System.out.println("(screenshot " + screenshot(a, name) + ")");
    }
}
