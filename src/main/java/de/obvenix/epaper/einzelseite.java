/*
 * Shows one article in a WebView. The page is built as an HTML string from the PageElementModel
 * passed in through mObject, and a bottom bar holds images, sub-articles, bookmark, font size and
 * read-aloud. onCreate resolves the element and its issue id, looking up the stored copy for a
 * search hit. onCreateView wires the buttons, fills the image and sub-article strips, renders the
 * article and starts TextToSpeech. mShownElement records whether the article or a sub-article is
 * in the WebView: speech reads its rawtext, and closing a strip goes back to mElement. The font
 * size is kept app-wide in AppController.userfontsize and pushed into the loaded page by
 * JavaScript.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Models.Ads.htmlAdData;
import de.obvenix.epaper.Models.Ads.htmlOpts;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Shows one article (a PageElementModel in mObject): title, subtitle, the largest image, the text,
 * a strip of its images and one of its sub-articles, bookmark, font size and read aloud.<br />
 * Opened by the SuchPage with mParam2 = 100 and by einzelseite_viewpager as one of its pages.<br />
 * The article HTML follows the article popup of einzelseite_pdf_ansicht.
 */
public class einzelseite extends M31FragmentExt {

    /** mParam2 of a search hit (SuchPage). Its element carries no issue id. */
    public static final int FROM_SEARCH = 100;

    /**
     * Font size bounds and step in CSS pixels, applied in changeTextSize.
     */
    private static final int MIN_FONTSIZE = 15;
    private static final int MAX_FONTSIZE = 32;
    private static final int FONTSIZE_STEP = 2;

    /**
     * Read from the arguments in onCreate; it is 0 if the int is absent. Only FROM_SEARCH changes
     * behaviour.
     */
    private int mParam2;

    /**
     * Shared database instance; onCreate initializes DBConnect with the application context before
     * calling getInstance.
     */
    private DBConnect mDB;
    private Picasso mPicasso;
    private TextToSpeech textToSpeech;

    // the article of this page, and the one shown right now (the article or one of its sub-articles)
    private PageElementModel mElement;
    /**
     * Compared by reference with mElement in toggleStrip. The speaker button reads its rawtext.
     */
    private PageElementModel mShownElement;
    // issue of the article: image cache folder and bookmark
    private int mIssueid;
    // false for a search hit whose issue is not stored on the device
    private boolean mIsStored = true;

    private WebView mWebView;
    private LinearLayout bottombar;
    private LinearLayout bildergaleriecontainer;
    private LinearLayout subartikelcontainer;
    private ImageButton bildergalerie_btn;
    private ImageButton subartikel_btn;
    private ImageButton saveFavorit;
    /**
     * Set when either strip is opened, not only the image strip. The next click on either button
     * closes the bar.
     */
    private boolean bildergalerieoffen = false;

    public einzelseite() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();

        // If mObject is not a PageElementModel, mElement stays null and onCreateView shows an
        // empty page without a bottom bar.
        if (mObject instanceof PageElementModel) {
            mElement = (PageElementModel) mObject;
            mShownElement = mElement;
            // Default issue id. For a search hit it is kept unless a stored copy is found.
            mIssueid = mElement.issueid;

            if (mParam2 == FROM_SEARCH) {
                // A search hit comes from the server without issue id. Only if the element is
                // stored on the device can it be bookmarked (the Merkliste reads stored elements)
                // and its images be taken from the issue's files.
                PageElementModel stored = mDB.getIssuePageElementsForLesezeichen(mElement.pe_id);
                // True only when the database returns an element with the same pe_id. Otherwise
                // the bookmark button is disabled, and images are looked up under the element's
                // own issue id.
                mIsStored = stored != null && Objects.equals(stored.pe_id, mElement.pe_id);
                if (mIsStored) {
                    mIssueid = stored.issueid;
                }
            }
        }

        try {
            // On failure mPicasso stays null and loadImage skips every tile and the full-size
            // image.
            mPicasso = new Picasso.Builder(getContext().getApplicationContext()).memoryCache(new LruCache(500)).build();
        } catch (Exception e) {
            // Picasso bleibt null, es werden keine Vorschaubilder geladen
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_einzelseite, container, false);

        mWebView = v.findViewById(R.id.contentartikel);
        bildergaleriecontainer = v.findViewById(R.id.bildergaleriecontainer);
        subartikelcontainer = v.findViewById(R.id.subartikelcontainer);
        bottombar = v.findViewById(R.id.bottombar);
        bildergalerie_btn = v.findViewById(R.id.bildergalerie_btn);
        subartikel_btn = v.findViewById(R.id.subartikel_btn);
        saveFavorit = v.findViewById(R.id.savefavorit);
        TextView bilderanzahl_textview = v.findViewById(R.id.bilderanzahl);
        TextView subanzahl_textview = v.findViewById(R.id.subanzahl);
        ImageButton textSizeDecrease = v.findViewById(R.id.textSizeDecrease);
        ImageButton textSizeIncrease = v.findViewById(R.id.textSizeIncrease);
        ImageButton btn_speaker = v.findViewById(R.id.speaker);

        // A plain WebViewClient keeps link navigation inside this view. JavaScript must stay
        // enabled for applyTextSize's evaluateJavascript. Pinch zoom works without on-screen
        // controls.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // An empty article view keeps the WebView, but every button stays unwired.
        if (mElement == null) {
            // nothing to show (e.g. a page restored without its article)
            bottombar.setVisibility(View.GONE);
            return v;
        }

        // childList turns null into an empty list, so the counts and loops below need no null
        // checks.
        List<PageElementModel> media = childList(mElement.childElementsMedia);
        List<PageElementModel> artikel = childList(mElement.childElementsArtikel);

        // Anzahl Bilder & Artikel
        if (media.isEmpty()) {
            // Without images the button is disabled and faded, and the count text is left unset.
            bildergalerie_btn.setEnabled(false);
            bildergalerie_btn.setAlpha(0.2f);
        } else {
            bilderanzahl_textview.setText(String.valueOf(media.size()));
        }
        if (artikel.isEmpty()) {
            subartikel_btn.setEnabled(false);
            subartikel_btn.setAlpha(0.2f);
        } else {
            subanzahl_textview.setText(String.valueOf(artikel.size()));
        }

        // Both buttons share toggleStrip: true opens the image strip, false the sub-article strip.
        bildergalerie_btn.setOnClickListener(z -> toggleStrip(true));
        subartikel_btn.setOnClickListener(z -> toggleStrip(false));

        textSizeDecrease.setOnClickListener(z -> changeTextSize(-FONTSIZE_STEP));
        textSizeIncrease.setOnClickListener(z -> changeTextSize(FONTSIZE_STEP));

        // favorite button
        if (mIsStored) {
            // The initial icon comes from the database's bookmark state for this pe_id.
            showFavoritState(mDB.checkElementIDSavedTOLesezeichen(mElement.pe_id));
            saveFavorit.setOnClickListener(z -> {
                // saveLesezeichen toggles: true when the bookmark was added, false when removed
                boolean saved = mDB.saveLesezeichen(mElement.pe_id, mIssueid);
                // Keeps the model's flag in step with the toggle result.
                mElement.istfavorit = saved;
                showFavoritState(saved);
            });
        } else {
            showFavoritState(false);
            saveFavorit.setEnabled(false);
            saveFavorit.setAlpha(0.2f);
        }

        btn_speaker.setOnClickListener(z -> {
            // Null until the end of onCreateView and after onDestroyView, so early or late taps do
            // nothing.
            if (textToSpeech == null) {
                return;
            }
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            } else if (mShownElement.rawtext != null) {
                // QUEUE_FLUSH drops anything already queued, so only the shown article's text is
                // read.
                int speechStatus = textToSpeech.speak(mShownElement.rawtext, TextToSpeech.QUEUE_FLUSH, null, null);
                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error in converting Text to Speech!");
                }
            }
        });

        // Both strips are filled before the first render. Image tiles open the full image, and
        // sub-article tiles replace the WebView content.
        loadChildItems(v, media, bildergaleriecontainer, false);
        loadChildItems(v, artikel, subartikelcontainer, true);

        // Runs before textToSpeech exists, so the stop check inside showElement is skipped on this
        // first call.
        showElement(mElement);

        // The init callback arrives later and asynchronously. The null check covers a callback
        // that comes after onDestroyView. German is requested, and a missing or unsupported
        // language is only logged.
        textToSpeech = new TextToSpeech(getContext().getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
                int result = textToSpeech.setLanguage(Locale.GERMANY);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "The Language is not supported!");
                }
            } else if (status != TextToSpeech.SUCCESS && getContext() != null) {
                // The toast appears only while the fragment still has a context.
                Toast.makeText(getContext().getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The font size may have been changed on another article meanwhile.
        applyTextSize();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop reading aloud when the page is left
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stop before shutdown, then null, so that the speaker button and showElement skip the
        // released engine.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shut down in onDestroy rather than onDestroyView, so the instance lives on when only the
        // view is recreated.
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
    }

    private static List<PageElementModel> childList(List<PageElementModel> list) {
        // Returns the given list itself, not a copy.
        return list != null ? list : new LinkedList<PageElementModel>();
    }

    private void showFavoritState(boolean saved) {
        if (saved) {
            // The inverted icon marks a saved bookmark.
            saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz_invert);
        } else {
            saveFavorit.setImageResource(R.drawable.lesezeichenicon_schwarz);
        }
    }

    /**
     * Opens or closes the strip below the bottom bar with the images (bilder) or the sub-articles.
     * Closing the sub-article strip shows the article itself again.
     */
    private void toggleStrip(boolean bilder) {
        if (getContext() == null || getContext().getApplicationContext() == null) {
            return;
        }
        // The clicked strip is made visible and the other hidden, even on a closing click. For
        // example, with images open, tapping sub-articles closes the bar and leaves the
        // sub-article strip set visible under it.
        bildergaleriecontainer.setVisibility(bilder ? View.VISIBLE : View.GONE);
        subartikelcontainer.setVisibility(bilder ? View.GONE : View.VISIBLE);

        if (!bildergalerieoffen) {
            bildergalerieoffen = true;
            bildergalerie_btn.setImageResource(bilder ? R.drawable.image_black_voll : R.drawable.image_black);
            subartikel_btn.setImageResource(bilder ? R.drawable.subartikel_black : R.drawable.subartikel_black_invert);
            // Slides the bar up by 150dp, converted to pixels, to reveal the strip under it.
            bottombar.animate().translationY(M31Utils.convertDpToPixels(-150, getContext().getApplicationContext())).start();
        } else {
            bildergalerieoffen = false;
            bildergalerie_btn.setImageResource(R.drawable.image_black);
            subartikel_btn.setImageResource(R.drawable.subartikel_black);
            bottombar.animate().translationY(M31Utils.convertDpToPixels(0, getContext().getApplicationContext())).start();
            // If a sub-article was showing, closing the bar re-renders the main article.
            if (mShownElement != mElement) {
                showElement(mElement);
            }
        }
    }

    /**
     * Font size of the article text within MIN_FONTSIZE..MAX_FONTSIZE, kept app-wide in
     * AppController.userfontsize.
     */
    private void changeTextSize(int step) {
        AppController app = AppController.getInstance();
        int size = app.userfontsize + step;
        // Example: at 31, +2 gives 33, which is clamped to 32; at 16, -2 gives 14, which is raised
        // to 15.
        if (size < MIN_FONTSIZE) {
            size = MIN_FONTSIZE;
        }
        if (size > MAX_FONTSIZE) {
            size = MAX_FONTSIZE;
        }
        // Stored app-wide, so other article pages pick it up in onResume.
        app.userfontsize = size;
        applyTextSize();
    }

    private void applyTextSize() {
        if (mWebView != null && mElement != null && AppController.getInstance() != null) {
            // Changes only div#content, the element that buildArticleHtml creates. The callback
            // only logs the script result.
            mWebView.evaluateJavascript("if(document.getElementById('content')){document.getElementById('content').style.fontSize='"
                    + AppController.getInstance().userfontsize + "px'}", s -> Log.d("einzelartikel", String.valueOf(s)));
        }
    }

    private void showElement(PageElementModel e) {
        // Stops reading the old text before the content changes.
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
        mShownElement = e;
        mWebView.loadDataWithBaseURL("file:///", buildArticleHtml(e), "text/html", "UTF-8", null);
        // Each newly shown article starts at the top.
        mWebView.scrollTo(0, 0);
    }

    /**
     * Article page as HTML: ad header, title (h1), subtitle (h3), the largest image with its
     * caption, the text in div#content at the user's font size, ads at the positions "adTop",
     * "adUnderImage" and "adBottom".
     */
    private String buildArticleHtml(PageElementModel e) {
        Context ctx = getContext().getApplicationContext();

        htmlAdData addata = AdSingleton.getInstance().gethtmlAdData();
        htmlOpts htmlOption = null;
        if (addata != null && addata.getHtmlOpts() != null && addata.getHtmlOpts().size() > 0) {
            // One ad variant is picked at random on each render, so switching to a sub-article and
            // back can show a different ad.
            htmlOption = addata.getHtmlOpts().get(new Random().nextInt(addata.getHtmlOpts().size()));
        }

        String data = "<head>";
        if (addata != null && addata.getAdHeader() != null) {
            data = data + addata.getAdHeader();
        }
        data = data + "</head>";
        data = data + "<body style='max-width:900px; margin:0 auto;padding-left:20px;padding-right: 20px;padding-top:20px;padding-bottom:80px;'>";

        String textSize;
        String titleTextSize;
        // Tablets get larger relative title and subtitle sizes than phones.
        if (M31Utils.isTablet(ctx)) {
            textSize = "1.2em";
            titleTextSize = "1.3em";
        } else {
            titleTextSize = "0.8em";
            textSize = "0.8em";
        }

        // addWerbung returns the ad body only for its matching position and otherwise an empty
        // string, so the chosen ad appears in at most one of the three slots.
        data = data + addWerbung(htmlOption, "adTop");
        data = data + "<div style=\"color: #000; font-family:Georgia; font-size:" + titleTextSize + "; text-align:center; min-width:80%; margin: 0 auto;\"><h1>" + nonNull(e.articletitle) + "</h1></div>";
        data = data + "<div style=\" color: #000; font-family:Verdana; text-align:center; font-size:" + textSize + ";  min-width:80%; margin: 0 auto;\"><h3>" + nonNull(e.articlesubtitle) + "</h3></div>";

        data = data + "<div style=\" min-width:80%; margin: 0 auto; \">";
        // largest image of the article
        PageElementModel maximg = null;
        for (PageElementModel m : childList(e.childElementsMedia)) {
            if (m.elementimage == null || m.elementimage.isEmpty()) {
                continue;
            }
            // An image replaces the current pick if either its width or its height is larger.
            // Example: with 400x300 picked, a 300x500 image replaces it because 500 > 300.
            if (maximg == null || m.elementimagesizeWidth > maximg.elementimagesizeWidth || m.elementimagesizeHeight > maximg.elementimagesizeHeight) {
                maximg = m;
            }
        }
        // Without any image the wrapper div stays empty.
        if (maximg != null) {
            String src = imageSource(maximg.elementimage);
            if (M31Utils.isTablet(ctx)) {
                // On tablets the image box takes the image's pixel width, capped at 70%, and
                // floats left so the text wraps around it. On phones it is a full-width block.
                data = data + "<div style=\"width:" + maximg.elementimagesizeWidth + "px; max-width:70%; float:left;margin: 0px 10px 10px 0px;\"><img style='width:100%;' src=\"" + src + "\"> <div style=\"font-weight:bold; \">" + nonNull(maximg.opttext) + "</div></div>";
            } else {
                data = data + "<div style=\"max-width: 100%; min-width:40%;margin: 0px 10px 10px 0px;\"><img style='width:100%;' src=\"" + src + "\"> <div style=\"font-weight:bold; \">" + nonNull(maximg.opttext) + "</div></div>";
            }
        }
        data = data + "</div>";//Bild Div

        data = data + addWerbung(htmlOption, "adUnderImage");
        // Starting font size for div#content. applyTextSize later changes it through the same id.
        data = data + "<div id='content' style=\"text-align: justify; font-family:Arial; font-size:" + AppController.getInstance().userfontsize + "px; \">" + nonNull(e.articletext) + "</div>";
        data = data + addWerbung(htmlOption, "adBottom");
        data = data + "</body>";
        return data;
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    private String addWerbung(htmlOpts opts, String identifier) {
        if (opts == null || getContext() == null) {
            return "";
        }
        if (M31Utils.isTablet(getContext().getApplicationContext())) {
            // Uses the tablet or phone variant for the device type and compares positions without
            // regard to case.
            if (identifier.equalsIgnoreCase(opts.adBodyPositionTablet)) {
                return nonNull(opts.adBodyTablet);
            }
        } else {
            if (identifier.equalsIgnoreCase(opts.adBodyPositionPhone)) {
                return nonNull(opts.adBodyPhone);
            }
        }
        return "";
    }

    /**
     * Path of the image in the issue's files if it is stored there, otherwise its URL.
     */
    private String imageSource(String url) {
        try {
            // Looked up from the URL and mIssueid. If no file exists, or the lookup throws, the
            // URL itself is returned.
            File f = M31Utils.getCachePictureFile(Uri.parse(url), getContext().getApplicationContext(), mIssueid);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        return url;
    }

    private void loadImage(String url, ImageView target) {
        if (mPicasso == null || url == null || url.isEmpty()) {
            return;
        }
        int maxsize = AppConfig.getMaximagesize(getContext().getApplicationContext());
        String src = imageSource(url);
        // imageSource returns the URL unchanged when nothing is cached, so equality means the
        // network is used; otherwise the local file is loaded.
        if (src.equals(url)) {
            mPicasso.load(Uri.parse(url)).resize(maxsize, 0).onlyScaleDown().into(target);
        } else {
            mPicasso.load(new File(src)).resize(maxsize, 0).onlyScaleDown().into(target);
        }
    }

    /**
     * Fills a strip with one 150dp tile per child. An image tile opens the image full size over
     * the article; a sub-article tile shows that sub-article in the article view.
     */
    private void loadChildItems(View root, List<PageElementModel> children, LinearLayout strip, boolean artikel) {
        Context ctx = getContext().getApplicationContext();
        for (PageElementModel child : children) {
            View tile;
            // The tile type depends on the child, not the strip. An image child with no image path
            // shows its title, and a sub-article that has an image shows the image.
            boolean hasImage = child.elementimage != null && !child.elementimage.isEmpty();
            if (hasImage) {
                ImageView img = new ImageView(ctx);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                loadImage(child.elementimage, img);
                tile = img;
            } else {
                TextView title = new TextView(ctx);
                title.setText(child.articletitle);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setPadding(10, 10, 10, 10);
                tile = title;
            }

            // The tile width is 150dp, converted to pixels. The margins on the next line are raw
            // pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    M31Utils.convertDpToPixels(150, ctx),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.setMargins(0, 20, 20, 20);
            tile.setLayoutParams(layoutParams);

            if (artikel) {
                // Each lambda captures its own child, so a tile always opens the element it was
                // built for.
                tile.setOnClickListener(z -> showElement(child));
            } else {
                tile.setOnClickListener(z -> showFullImage(root, child));
            }
            strip.addView(tile);
        }
    }

    private void showFullImage(View root, PageElementModel image) {
        // The overlay views come from this page's layout. Each call sets a new close listener that
        // hides the image and the backdrop.
        final ImageView imgFull = root.findViewById(R.id.touchimageview);
        final ImageView imgBtn = root.findViewById(R.id.close_btn);
        final FrameLayout allcontentover = root.findViewById(R.id.allcontentover);
        TextView picText = root.findViewById(R.id.pic_opttext);

        loadImage(image.elementimage, imgFull);
        // The image caption shown under the full-size view.
        picText.setText(image.opttext);
        imgFull.setVisibility(View.VISIBLE);
        allcontentover.setBackgroundColor(0xB4000000);
        allcontentover.setVisibility(View.VISIBLE);

        imgBtn.setOnClickListener(z -> {
            imgFull.setVisibility(View.GONE);
            allcontentover.setVisibility(View.GONE);
        });
    }
}
