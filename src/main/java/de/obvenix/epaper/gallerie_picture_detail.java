/*
 * Displays one gallery picture with a caption. onCreate takes the item model from mObject; the
 * pager adapter in gallerie_ScreenSlider sets that model, the gallery name, the zero-based
 * position and the item count through public fields before the fragment is shown. onCreateView
 * writes the caption and lets Picasso load the image. Once the bitmap is in place, a Palette built
 * from it tints the page background.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.CostomControls.TouchImageView;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.GallerieItemModel;
import de.obvenix.epaper.util.M31Utils;

public class gallerie_picture_detail extends M31FragmentExt {

    private GallerieItemModel gallerieModel;

    /**
     * Only checked for null: the caption is written only when a gallery name has been set.
     */
    public String galName;
    public Integer mParam1;
    public Integer mParam2;

    private OnFragmentInteractionListener mListener;


    public gallerie_picture_detail() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        gallerieModel = (GallerieItemModel)mObject;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_gallerie_picture_detail, container, false);
        TouchImageView imageView = rootview.findViewById(R.id.touchimageview);
        TextView captionView = rootview.findViewById(R.id.textview_pic_caption);


        if(galName != null) {
            // Position 2 with a count of 7 gives Bild 3 von 7. gallerieModel must be non-null
            // here, although only the image load below checks it.
            captionView.setText("Foto: " + gallerieModel.author + " / Bild "+(mParam1+1)+" von "+mParam2);
        }

        if(gallerieModel!=null && gallerieModel.url !=null) {
            // A width of 600 with height 0 keeps the aspect ratio, and onlyScaleDown leaves
            // narrower images at their own size instead of enlarging them.
            Picasso.get()
                    .load(gallerieModel.url)
                    .resize(600,0)
                    .onlyScaleDown()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                            // The drawable is cast to BitmapDrawable to reach the bitmap Picasso
                            // has just set; Palette works asynchronously and calls back with the
                            // result.
                            Palette.from(((BitmapDrawable) imageView.getDrawable()).getBitmap()).generate(palette -> {
                                if(palette!=null) {
                                    int vibrant = palette.getVibrantColor(0xFFFFFFFF);
                                    // White is the fallback when no dominant color is found. The
                                    // color is given an alpha factor of 0.8 before it becomes the
                                    // page background.
                                    rootview.setBackgroundColor(M31Utils.adjustAlpha(palette.getDominantColor(0xFFFFFFFF), 80f / 100f));


                                }
                            });
                        }

                        // A failed load leaves the image empty and the background as the layout
                        // set it.
                        @Override
                        public void onError(Exception e) {

                        }
                    });

        }

        return rootview;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

}
