/*
 * Shows a fixed three-page tutorial in a ViewPager that ignores swipes; each page receives the
 * pager so that it can move the tutorial on itself.
 */
package de.obvenix.epaper;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;

public class TutorialActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    ViewPager tutorial_viewpager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        tutorial_viewpager = (ViewPager) findViewById(R.id.tutorial_viewpager);
        tutorial_viewpager.setAdapter(new TutorialActivity.TutorialPagerAdapter(getSupportFragmentManager()));

        // Wischen durch den Nutzer unterbinden
        tutorial_viewpager.setOnTouchListener((v, event) -> true);
    }

    /**
     * Builds pages on demand: positions 0, 1 and 2 map to TutorialPage1, TutorialPage2 and
     * TutorialPage4, each handed the pager, because touches on the pager are consumed and only the
     * pages can switch it.
     */
    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    TutorialPage1 tutorialPage1 = new TutorialPage1();
                    tutorialPage1.setViewpager(tutorial_viewpager);
                    return tutorialPage1;
                case 1:
                    TutorialPage2 tutorialPage2 = new TutorialPage2();
                    tutorialPage2.setViewpager(tutorial_viewpager);
                    return tutorialPage2;
                case 2:
                    TutorialPage4 tutorialPage4 = new TutorialPage4();
                    tutorialPage4.setViewpager(tutorial_viewpager);
                    return tutorialPage4;
                default:
                    break;
            }
            // Reached only for a position outside 0 to 2, which the count of 3 rules out; this
            // page gets no pager.
            return new TutorialPage1();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * The listener methods have empty bodies, so a tutorial page calling any of them has no
     * effect.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void runFragment(Class fragmentclass, int CONTAINERTYP, int sourceintent, Object object) {

    }

    @Override
    public void openLoginDialog() {

    }

    @Override
    public void openAboDialog(IssuesModel object) {

    }
}
