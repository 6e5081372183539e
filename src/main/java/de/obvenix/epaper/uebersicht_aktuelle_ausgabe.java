/*
 * Lists the articles of one section of an issue in a two-column grid under a single section
 * header. The caller passes the issue and section index through setIssue, and optionally a
 * CategorieDelegate, before the view is created. While no issue is set, buildItemListView builds
 * nothing and leaves the spinner visible. When it does run, it puts the matching banner ad into
 * the section's element list once, keeps only ads and elements with more than 40 words, and wraps
 * a DefaultArrayAdapter in a CategorieArrayAdapter. Tapping an article asks the host listener to
 * open einzelseite_viewpager, and onDetach drops the issue, so setIssue is needed again after
 * reattaching.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import de.obvenix.epaper.ArticleView.ArticleClickListener;
import de.obvenix.epaper.ArticleView.CategorieArrayAdapter;
import de.obvenix.epaper.ArticleView.CategorieArrayAdapter.Categorie;
import de.obvenix.epaper.ArticleView.DefaultArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.CategorieDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.StringDownloadDelegate;
import de.obvenix.epaper.Models.Ads.adSections;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.XMLParserTicker;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class uebersicht_aktuelle_ausgabe extends M31FragmentExt implements StringDownloadDelegate {

    private OnFragmentInteractionListener mListener;

    private ProgressBar loadingimage;


    private int mParam1;
    private int mParam2;


    /**
     * Set together with mIssue and mPosition by setIssue, and cleared in onDetach.
     */
    private PageNoSectionsModel mPageNrSection;
    private CategorieDelegate mCatDelegate;
    private IssuesModel mIssue;
    private int mPosition;

    private DefaultArrayAdapter mAdapter = null;
    private RecyclerView mRecyclerView = null;



    public uebersicht_aktuelle_ausgabe() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_uebersicht_aktuelle_ausgabe, container, false);

        loadingimage = rootview.findViewById(R.id.loadingimage);

        mRecyclerView = rootview.findViewById(R.id.articleList);

        buildItemListView();

        if(mPageNrSection == null && loadingimage != null) {
            loadingimage.setIndeterminate(true);
            loadingimage.setVisibility(View.VISIBLE);
        }

        return rootview;
    }



    public void setIssue(IssuesModel issue, int position) {
        // position must be a valid index into issue.elementsPageNo; otherwise get throws before
        // any field is changed.
        mPageNrSection = issue.elementsPageNo.get(position);
        mIssue = issue;
        mPosition = position;
    }

    public void setCatDelegate(CategorieDelegate catDelegate) {
        mCatDelegate = catDelegate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        // A context that is not an Activity leaves activity null. Casting null does not throw, so
        // mListener is then null and article taps are ignored by the null check in the click
        // listener.
        if (context instanceof Activity){
            activity=(Activity) context;
        }

        try {
            mListener =  (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
        // The model and adapter references are dropped, so after reattaching setIssue must run
        // again before the list can be built.
        mPageNrSection = null;
        mCatDelegate = null;
        mIssue = null;
        mAdapter = null;

    }


    @Override
    public void didDownloadCompleted(String response) {
        XMLParserTicker pt = new XMLParserTicker();
        Document doc = pt.getDomElement(response);

        NodeList nl = doc.getElementsByTagName("item");
    }

    @Override
    public void didReceiveError(VolleyError volleyError) {

        // Stops the spinner and informs the user; the download is not retried.
        if(loadingimage != null) {
            loadingimage.setIndeterminate(false);
            loadingimage.setVisibility(View.GONE);
        }
        if(getContext() != null && getContext().getApplicationContext() != null) {


            Toast.makeText(getContext().getApplicationContext(), "Fehler! Der Fehler wurde übermitteltet", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Builds a new layout manager and adapters after the change. The ad is not inserted again
        // because the section's list already holds it.
        buildItemListView();
    }

    private void buildItemListView() {
        if (loadingimage != null) {
            loadingimage.setIndeterminate(true);
            loadingimage.setVisibility(View.VISIBLE);
        }
        // Needs a context and an issue. Without an issue the spinner shown above stays visible,
        // because it is hidden only at the end of a successful build.
        if(getContext() != null && getContext().getApplicationContext() != null && mIssue!=null) {


            mRecyclerView.setHasFixedSize(false);
            // Two columns are used in every orientation; a configuration change rebuilds the grid
            // with the same count.
            int spanCount = 2;


            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), spanCount);


            mRecyclerView.setLayoutManager(mLayoutManager);


            // The first listener opens a tapped article, and the second toggles its bookmark
            // through this same adapter.
            mAdapter = new DefaultArrayAdapter(getContext().getApplicationContext(), new ArticleClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    if(mListener != null)
                    {
                        // Passes the clicked position, a fixed 0 and the section model, asking the
                        // host to run the page viewer fragment with them.
                        mListener.runFragment(einzelseite_viewpager.class, pos, 0, mPageNrSection);
                    }
                }
            }, new ArticleClickListener() {
                        @Override
                        public void onItemClick(View v, int pos) {mAdapter.toggleLesezeichen(pos, v);}
                    }
                    , mRecyclerView, true);

            //define datasource...
            List<PageElementModel> dataList = new ArrayList<PageElementModel>();
            List<Categorie> categories = new ArrayList<Categorie>();


            // The ad entry goes into the section's own element list, not a copy, which every page
            // fragment made on the same model shares. It is inserted only while that list holds
            // no ad entry, or every new fragment and rebuild would add another.
            boolean adInList = false;
            for (PageElementModel element : mPageNrSection.section.elements) {
                adInList = adInList || element.isAD;
            }
            if (!adInList && AdSingleton.getInstance().getArticleBannerAd() != null) {

                // Werbeplatz der aktuellen Rubrik suchen
                adSections adSection = null;
                // The first ad section whose name equals the section name, ignoring case, supplies
                // the ad unit and its position.
                for (adSections section : AdSingleton.getInstance().getArticleBannerAd().getAdSectionsList()) {
                    if (section.getSection().equalsIgnoreCase(mPageNrSection.section.sectionname)) {
                        adSection = section;
                        break;
                    }
                }
                if (adSection != null) {
                    PageElementModel adModel = new PageElementModel();
                    adModel.isAD = true;
                    // The ad unit id is carried in the articletitle field of the placeholder
                    // element.
                    adModel.articletitle = adSection.getAdUnitID();
                    // Inserted only when the position lies before the end. With 5 elements,
                    // position 3 puts the ad at index 3 and shifts the rest, while position 5 or
                    // more adds no ad.
                    if (mPageNrSection.section.elements.size() > adSection.getAdPosition()) {
                        mPageNrSection.section.elements.add(adSection.getAdPosition(), adModel);
                    }

                }
            }



            // A single header with id 0, named after the section, is the only category.
            categories.add(new Categorie(0, mPageNrSection.section.sectionname));

            int len = mPageNrSection.section.elements.size();
            for(int i= 0; i<len; i++)
            {
                PageElementModel pageElement = mPageNrSection.section.elements.get(i);

                // Exactly 40 words is not enough, while ad entries pass whatever their text.
                // dataList is a new list, so the section's own list keeps every element.
                if (M31Utils.countWords(pageElement.rawtext)>40 || pageElement.isAD) {
                    dataList.add(pageElement);
                }
            }

            if(mAdapter != null) {
                mAdapter.setList(dataList);
            }

            // The header adapter receives the grid, the article adapter, the section index and the
            // delegate, and becomes the adapter the RecyclerView shows.
            CategorieArrayAdapter ca = new CategorieArrayAdapter(getContext().getApplicationContext(), mIssue, R.layout.sectionheader_layout, R.layout.article_header_layout , R.id.sectiontitle,
                    R.id.datum_textview
                    , mRecyclerView, mAdapter, true, true , mPosition, mCatDelegate);

            ca.setCategories(categories.toArray(new Categorie[categories.size()]));
            mRecyclerView.setAdapter(ca );

            if (loadingimage != null) {
                loadingimage.setIndeterminate(false);
                loadingimage.setVisibility(View.GONE);
            }

        }
    }
}
