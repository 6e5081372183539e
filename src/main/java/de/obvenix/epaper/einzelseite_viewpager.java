package de.obvenix.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.util.M31Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over the articles of one section: one einzelseite per article.<br />
 * mObject is the PageNoSectionsModel of the section, mParam1 the position of the tapped article in
 * the section's article list (uebersicht_aktuelle_ausgabe, Lesezeichen_List).
 */
public class einzelseite_viewpager extends M31FragmentExt {

    private int mParam1;

    private final List<PageElementModel> mArtikel = new ArrayList<>();
    private int mStartIndex = 0;

    public einzelseite_viewpager() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
        }

        if (mObject instanceof PageNoSectionsModel) {
            PageNoSectionsModel model = (PageNoSectionsModel) mObject;
            if (model.section != null && model.section.elements != null) {
                buildArticleList(model.section.elements);
            }
        }
    }

    /**
     * The article grid lists the elements with more than 40 words plus the ad entries, and reports
     * the position in that list. The pager shows the articles of that list without the ads and
     * starts at the tapped article (or the next article after a tapped ad). A section without such
     * articles (bookmarked short elements) is shown as it is.
     */
    private void buildArticleList(List<PageElementModel> elements) {
        List<PageElementModel> gridList = new ArrayList<>();
        for (PageElementModel e : elements) {
            if (Boolean.TRUE.equals(e.isAD) || M31Utils.countWords(e.rawtext) > 40) {
                gridList.add(e);
            }
        }
        if (gridList.isEmpty()) {
            // e.g. bookmarked short elements: show them all
            gridList.addAll(elements);
        }
        int tapped = Math.max(0, Math.min(mParam1, gridList.size() - 1));
        int start = -1;
        for (int i = 0; i < gridList.size(); i++) {
            PageElementModel e = gridList.get(i);
            if (Boolean.TRUE.equals(e.isAD)) {
                continue;
            }
            if (i >= tapped && start < 0) {
                start = mArtikel.size();
            }
            mArtikel.add(e);
        }
        // an ad tapped at the end: the last article
        mStartIndex = start >= 0 ? start : Math.max(0, mArtikel.size() - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_einzelseite_viewpager, container, false);
        ViewPager viewpager = v.findViewById(R.id.viewpager);
        viewpager.setAdapter(new ArtikelPagerAdapter(getChildFragmentManager()));
        if (mStartIndex < mArtikel.size()) {
            viewpager.setCurrentItem(mStartIndex, false);
        }
        return v;
    }

    /**
     * Only the visible page is resumed, so a page that is swiped away stops reading aloud.
     */
    private class ArtikelPagerAdapter extends FragmentStatePagerAdapter {

        ArtikelPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int i) {
            einzelseite page = new einzelseite();
            Bundle bd = new Bundle();
            bd.putInt("frag_args_1_string", i);
            bd.putInt("frag_args_2_string", 0);
            page.setArguments(bd);
            page.mObject = mArtikel.get(i);
            return page;
        }

        @Override
        public int getCount() {
            return mArtikel.size();
        }
    }
}
