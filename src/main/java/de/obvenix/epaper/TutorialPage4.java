package de.obvenix.epaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;

/**
 * Last page of the tutorial_activity viewpager.<br />
 * "Los geht's" ends the first start: it stores appconfig/firststartapp3.0 = false (read by the
 * SplashScreen), opens the MainActivity and closes the tutorial. "Zurück" goes to the second
 * page (index 1).
 */
public class TutorialPage4 extends M31FragmentExt {

    private ViewPager mViewpager;

    public TutorialPage4() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tutorial_page4, container, false);
        Button los_btn = v.findViewById(R.id.los_btn);
        Button zurueck_btn = v.findViewById(R.id.zurueck_btn);

        zurueck_btn.setOnClickListener(view -> {
            if (mViewpager != null) {
                mViewpager.setCurrentItem(1, true);
            }
        });
        los_btn.setOnClickListener(view -> startApp());

        return v;
    }

    private void startApp() {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        // From now on the SplashScreen opens the MainActivity directly.
        pref.edit().putBoolean("firststartapp3.0", false).apply();

        Intent i = new Intent(getActivity(), MainActivity.class);
        startActivity(i);
        // Back must not return to the tutorial.
        getActivity().finish();
    }

    public void setViewpager(ViewPager viewpager) {
        mViewpager = viewpager;
    }
}
