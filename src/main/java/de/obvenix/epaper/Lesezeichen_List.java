/*
 * Shows the user's bookmarked articles in a four-column grid, grouped under section headers.
 * onCreate loads the bookmarked sections from DBConnect once. onCreateView marks each article's
 * favourite flag from the database and builds the grid through buildItemListView. Tapping an
 * article checks access and either opens the single-page pager or asks the hosting activity for
 * the subscription dialog. Un-bookmarking an article drops it from the held section list through
 * lesezeichenGeloescht, which rebuilds the grid.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.obvenix.epaper.ArticleView.ArticleClickListener;
import de.obvenix.epaper.ArticleView.DefaultArrayAdapter;
import de.obvenix.epaper.ArticleView.LesezeichenCategorieArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.PageNoSectionsModel;
import de.obvenix.epaper.Models.SectionModel;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link Lesezeichen_List#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Lesezeichen_List extends M31FragmentExt {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private int mParam1;
    private int mParam2;

    private DBConnect mDB;
    /**
     * Sections with their bookmarked elements, loaded in onCreate; onCreateView, buildItemListView
     * and isAccessGranted all read this one list, so it must be filled before the view is created.
     */
    private LinkedList<SectionModel> lesezeichenListe;
    private OnFragmentInteractionListener mListener;
    private Typeface face;
    private View root = null;
    private TextView keineartikelinlesezeichen;
    private RecyclerView mRecyclerView=null;
    private DefaultArrayAdapter mAdapter=null;

    /**
     * Required empty public constructor
     */
    public Lesezeichen_List() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Lesezeichen_List.
     */
    public static Lesezeichen_List newInstance(String param1, String param2) {
        Lesezeichen_List fragment = new Lesezeichen_List();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // The database singleton is initialised with the application context before getInstance is
        // asked for it.
        DBConnect.initialize(getContext().getApplicationContext());
        this.mDB = DBConnect.getInstance();

        long startZeit = System.currentTimeMillis();
        // Loaded only here, so bookmarks changed elsewhere while this fragment lives are not
        // picked up until it is created again.
        lesezeichenListe=this.mDB.getLesezeichenSections();
        Log.d("ddd", "Vor BuildListview Lesezeichen" + (System.currentTimeMillis() - startZeit));

        // The Georgia typeface is only loaded when the assets can be reached; otherwise face stays
        // null.
        if(getContext()!=null&& getContext().getApplicationContext()!=null && getContext().getApplicationContext().getAssets()!=null) {
            this.face = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/georgia.ttf");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        root= inflater.inflate(R.layout.fragment_lesezeichen_list, container, false);
        this.keineartikelinlesezeichen = root.findViewById(R.id.keineartikelinlesezeichen);
        // An empty section list shows the "no bookmarked articles" label instead of the grid.
        if(lesezeichenListe.size()<=0){
            keineartikelinlesezeichen.setVisibility(View.VISIBLE);
        } else {
            keineartikelinlesezeichen.setVisibility(View.GONE);
        }

        // Each element's istfavorit flag is set from the database rather than trusted from the
        // loaded model, so the bookmark state drawn in the grid matches what is stored.
        for (SectionModel model : lesezeichenListe) {

            for(PageElementModel peModel : model.elements){
                if(mDB.checkElementIDSavedTOLesezeichen(peModel.pe_id)){
                    peModel.istfavorit=true;
                } else {
                    peModel.istfavorit=false;
                }
            }
        }



        buildItemListView();

        return root;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;

        // A context that is not an Activity leaves activity null; casting null succeeds, so
        // mListener is then null and later calls on it are skipped by their null checks.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }


        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener, list and view references on detach; the list and views are only
        // usable between onCreate/onCreateView and this point.
        mListener = null;
        this.lesezeichenListe=null;
        this.mRecyclerView=null;
        this.mAdapter=null;
        root=null;
        if(getContext()!=null) {
            Context cont = getContext().getApplicationContext();
        }

    }


    /**
     * Removes an un-bookmarked element from the section whose name equals model.section, using
     * List.remove and therefore equals. A section left with no elements is removed from the list.
     * The label and grid are then refreshed to match.
     */
    public void lesezeichenGeloescht(PageElementModel model){
        Iterator<SectionModel> i = lesezeichenListe.iterator();
        while(i.hasNext())
        {
            SectionModel section = i.next();
            if(section.sectionname.contentEquals(model.section)){
                section.elements.remove(model);
                if(section.elements.size()<=0){
                    i.remove();
                }
            }
        }
        if(lesezeichenListe.size()<=0){
            keineartikelinlesezeichen.setVisibility(View.VISIBLE);
        } else {
            keineartikelinlesezeichen.setVisibility(View.GONE);
        }
        buildItemListView();
    }

    private void buildItemListView(){
        // Builds nothing until the layout is inflated and the fragment has a context, so the call
        // in onConfigurationChanged before onCreateView is harmless.
        if(root!=null && getContext() !=null && getContext().getApplicationContext() !=null) {
            mRecyclerView = root.findViewById(R.id.favoarticleList);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext().getApplicationContext(), 4));
            IssueViewAuthorization ivAuthorization = new IssueViewAuthorization(getContext().getApplicationContext());
            // The first listener handles taps on an article, the second handles the bookmark
            // toggle on an item.
            mAdapter = new DefaultArrayAdapter(getContext().getApplicationContext(), new ArticleClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    if (getContext() != null && getContext().getApplicationContext() != null) {
                        IssueViewAuthorization ivAuthorization = new IssueViewAuthorization(getContext().getApplicationContext());
                        // Access is decided per tap, so a change in the user's access level takes
                        // effect without rebuilding the grid.
                        if (ivAuthorization.UserMinAccessLevelAuth(null)) {
                            isAccessGranted(true, position);
                        } else {
                            isAccessGranted(false, position);
                        }
                    }

                }
            }, new ArticleClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    mAdapter.toggleLesezeichen(position, v);
                    List<PageElementModel> sList = mAdapter.getList();
                    // After the toggle, an element the database no longer holds as bookmarked is
                    // removed from the sections and the grid is rebuilt; re-adding a bookmark
                    // leaves the list unchanged.
                    if (!mDB.checkElementIDSavedTOLesezeichen(sList.get(position).pe_id)) {
                        lesezeichenGeloescht(sList.get(position));
                    }
                }
            }, mRecyclerView, false);
            // Running start index of each section inside the flattened list. Example: sections of
            // 6 and 2 elements give headers at 0 and 4 and a flat list of 6 items, because only
            // four are taken from the first.
            int itemCount = 0;
            List<PageElementModel> gesamtListe = new ArrayList<PageElementModel>();
            List<LesezeichenCategorieArrayAdapter.Categorie> catArray = new ArrayList<>();
            for (SectionModel model : lesezeichenListe) {
                catArray.add(new LesezeichenCategorieArrayAdapter.Categorie(itemCount, model.sectionname));
                // at most four articles per section
                int maxHoehe = model.elements.size();
                if (maxHoehe > 4) {
                    maxHoehe = 4;
                }
                for (int zahl = 0; zahl < maxHoehe; zahl++) {
                    gesamtListe.add(model.elements.get(zahl));
                }
                itemCount += maxHoehe;
            }
            // The flat list and the header positions must agree, since each Categorie offset
            // indexes into exactly this list.
            mAdapter.setList(gesamtListe);
            LesezeichenCategorieArrayAdapter.Categorie[] array = new LesezeichenCategorieArrayAdapter.Categorie[catArray.size()];
            if(getContext() != null && getContext().getApplicationContext() != null) {
                // The header adapter wraps mAdapter and becomes the RecyclerView's adapter,
                // placing the section titles at the recorded offsets.
                LesezeichenCategorieArrayAdapter mArrayAdapter = new LesezeichenCategorieArrayAdapter(getContext().getApplicationContext(), "", R.layout.sectionheader_layout, R.layout.article_header_layout, R.id.sectiontitle, R.id.datum_textview, mRecyclerView, mAdapter, false, false);
                mArrayAdapter.setCategories(catArray.toArray(array));
                mRecyclerView.setAdapter(mArrayAdapter);
            }

        }
    }

    /**
     * position indexes mAdapter's flat list, not a section. When access is granted, every section
     * containing the article opens the pager with the article's index inside that section and page
     * 1. When it is denied, the activity is asked to show the subscription dialog.
     */
    private void isAccessGranted(boolean granted, int position) {
        if (granted) {

            // position is the article's index in the whole grid list; the pager gets the section
            // holding that article and the article's index in it.
            PageElementModel artikel = mAdapter.getList().get(position);
            for (SectionModel section : this.lesezeichenListe) {
                if(mListener!=null && section.elements.contains(artikel)) {
                    PageNoSectionsModel model=new PageNoSectionsModel();
                    model.section=section;
                    model.pageno=1;
                    mListener.runFragment(einzelseite_viewpager.class,section.elements.indexOf(artikel),0, model);
                }
            }

        } else {
            if(mListener!=null) {
                mListener.openAboDialog(null);
            }
        }
    }
    /**
     * The grid is rebuilt on configuration changes, creating new adapters from the current section
     * list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.buildItemListView();
    }
}
