/*
 * Shows one photo gallery as swipeable pages. onCreate takes the gallery model from mObject, which
 * must already hold a GallerieModel, and reads the mm and ms query parameters of its href.
 * onCreateView then starts setGalleryData, either directly or after the user agrees to load over
 * mobile data. setGalleryData requests the gallery content URL with those two parameters, turns
 * the JSON array response into item models and hands them to ScreenSlidePagerAdapter, which builds
 * one gallerie_picture_detail per item. Parse and request errors only show a toast and leave the
 * pager without items; the host context must implement OnFragmentInteractionListener, which is
 * checked on attach.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.volley.VolleyError;

import de.obvenix.epaper.CostomControls.ExtendedViewPager;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.GallerieItemModel;
import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.NetworkUtils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gallerie_ScreenSlider extends M31FragmentExt {
    private Integer mParam1;
    private Integer mParam2;

    private OnFragmentInteractionListener mListener;

    private ScreenSlidePagerAdapter mPagerAdapter;
    private ExtendedViewPager gallerypager;

    private String ms;
    private String mm;

    private GallerieModel mGallerieModel;


    public gallerie_ScreenSlider() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // mObject must be set to a GallerieModel before onCreate runs, otherwise this cast fails
        // with ClassCastException.
        mGallerieModel = (GallerieModel)mObject;
        Uri uri = Uri.parse(mGallerieModel.href);
        // getQueryParameter returns null for a parameter that is absent from href, and both values
        // go unchanged into the request URL in setGalleryData.
        mm = uri.getQueryParameter("mm");
        ms = uri.getQueryParameter("ms");


        AppController.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_gallerie_screenslider, container, false);

        gallerypager = rootview.findViewById(R.id.gallerypager);
        if (getActivity() != null) {
            NetworkUtils networkUtils=NetworkUtils.getInstance(getActivity());
            // On a mobile connection the load waits for the user: Yes calls setGalleryData, while
            // No only dismisses the dialog, so the pager gets no adapter until the view is created
            // again.
            if(networkUtils.isMobileNetwork())
            {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Bilder laden?")
                        .setMessage("Möchten sie die Bilder wirklich über ihre Mobile Datenverbindung laden. Ein Bild ist ca. 500KB groß.")


                        .setPositiveButton(android.R.string.yes, (dialog, which) -> setGalleryData())
                        .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())

                        .create();
                alertDialog.show();
            }
            else
                setGalleryData();
        }


        return rootview;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is taken here; the deprecated Activity overload below only calls super.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Der Context muss OnFragmentInteractionListener implementieren.
     */
    protected void onAttachToContext(Context context) {

        try {
            // A host of the wrong type is rethrown with its name, so the failing context shows in
            // the message.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped so the fragment keeps no reference to the host once it is detached.
        mListener = null;
    }


    private void setGalleryData() {
        if (mGallerieModel != null) {

            // Without a context nothing is requested and the pager stays empty.
            if (getContext() != null && getContext().getApplicationContext() != null) {

                // mm and ms are appended to the query string exactly as read from href, with no
                // further encoding.
                PostRequestWithVolley postRequestWithVolley = new PostRequestWithVolley((AppConfig.galleryContentUrl+"?mm=" + mm + "&ms=" + ms), getContext().getApplicationContext(), new HashMap<String, String>(), new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray ja =new JSONArray(response);
                            LinkedList<GallerieItemModel> galList = new LinkedList<GallerieItemModel>();
                            // Items keep the order of the JSON array, which becomes the page
                            // order.
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.optJSONObject(i);

                                GallerieItemModel itemModel = new GallerieItemModel(jo);
                                galList.add(itemModel);

                            }
                            // The response can arrive after the screen was left, so the adapter
                            // is set only while the fragment is attached and the pager is its view's.
                            if(isAdded() && getView() != null && gallerypager!=null) {

                                // The child fragment manager is used because the pages live inside
                                // this fragment; a new successful response replaces the adapter.
                                mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), galList);
                                gallerypager.setAdapter(mPagerAdapter);
                            }
                        } catch (JSONException e ) {
                            e.printStackTrace();
                            if (getContext() != null)
                                Toast.makeText(getContext().getApplicationContext(), "Die Bilder konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailed(VolleyError volleyError) {
                        if (getContext() != null)
                            Toast.makeText(getContext().getApplicationContext(), "Die Bilder konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
                    }
                });

                postRequestWithVolley.startRequest();

            }
        }
    }

    /**
     * FragmentStatePagerAdapter may destroy pages that scroll away and ask for them again, so
     * getItem builds each page from mGalList and the gallery model alone.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        LinkedList<GallerieItemModel> mGalList;
        public ScreenSlidePagerAdapter(FragmentManager fm, LinkedList<GallerieItemModel> galList) {
            super(fm);

            mGalList = galList;
        }

        @Override
        public Fragment getItem(int position) {
            // Values are handed over through public fields, not arguments. mParam1 is the
            // zero-based position and mParam2 the item count, so the third of five items shows as
            // Bild 3 von 5 in its caption.
            gallerie_picture_detail detail = new gallerie_picture_detail();
            detail.mObject = mGalList.get(position);
            detail.galName = mGallerieModel.name;
            detail.mParam1 = position;
            detail.mParam2 = mGalList.size();
            return detail;

        }

        @Override
        public int getCount() {
            return mGalList.size();
        }
    }
}
