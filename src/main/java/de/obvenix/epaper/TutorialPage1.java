package de.obvenix.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;

/**
 * First page of the tutorial_activity viewpager: the welcome page.<br />
 * "Weiter" moves the pager to the second page (index 1).
 */
public class TutorialPage1 extends M31FragmentExt {

    private ViewPager mViewpager;

    public TutorialPage1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tutorial_page1, container, false);
        Button weiter_btn = v.findViewById(R.id.weiter_btn);

        weiter_btn.setOnClickListener(view -> {
            // The pager is only known when the adapter handed it over (setViewpager).
            if (mViewpager != null) {
                mViewpager.setCurrentItem(1, true);
            }
        });

        return v;
    }

    public void setViewpager(ViewPager viewpager) {
        mViewpager = viewpager;
    }
}
