package de.obvenix.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;

/**
 * Second page of the tutorial_activity viewpager: explains the two reader views.<br />
 * "Weiter" moves to the last page (index 2), "Zurück" back to the first page (index 0).
 */
public class TutorialPage2 extends M31FragmentExt {

    private ViewPager mViewpager;

    public TutorialPage2() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tutorial_page2, container, false);
        Button weiter_btn = v.findViewById(R.id.weiter_btn);
        Button zurueck_btn = v.findViewById(R.id.zurueck_btn);

        // These page indexes must match the order of pages in TutorialActivity's pager adapter.
        weiter_btn.setOnClickListener(view -> {
            if (mViewpager != null) {
                mViewpager.setCurrentItem(2, true);
            }
        });
        zurueck_btn.setOnClickListener(view -> {
            if (mViewpager != null) {
                mViewpager.setCurrentItem(0, true);
            }
        });

        return v;
    }

    public void setViewpager(ViewPager viewpager) {
        mViewpager = viewpager;
    }
}
