/*
 * Starts the app twice from its splash screen: the first start must pass through the tutorial to
 * the main screen and clear the first-start flag, so the second start goes straight to the start
 * page.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.obvenix.epaper.util.AdSingleton;

/** Launch and tutorial. */
public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartShowsTutorialWhoseLastPageOpensTheMainScreenForGood() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity tutorial = follow(splash, 5000);
        assertTrue(tutorial instanceof TutorialActivity);
        assertNotNull("the splash screen loaded the ad data", AdSingleton.getInstance().gethtmlAdData());
        ViewPager pager = tutorial.findViewById(R.id.tutorial_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages, where the button that leaves the tutorial is
        // tapped.
        pager.setCurrentItem(2, false);
        settle(300);
        tutorial.findViewById(R.id.los_btn).performClick();
        Activity main = follow(tutorial, 5000);
        assertTrue(main instanceof MainActivity);
        assertTrue(tutorial.isFinishing());
        // The flag reads true when absent, so false here proves the tutorial stored it.
        assertFalse(main.getSharedPreferences("appconfig", Context.MODE_PRIVATE).getBoolean("firststartapp3.0", true));

        Activity next = follow(Robolectric.buildActivity(SplashScreen.class).setup().get(), 5000);
        assertTrue("the next start skips the tutorial", next instanceof MainActivity);
        // Gives the main screen time to place its start page in the container before shown()
        // looks.
        settle(1000);
        assertTrue(shown((MainActivity) next) instanceof StartPage);
    }
}
