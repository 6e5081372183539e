/*
 * Fills a vertical start page list whose rows follow an array of section codes:
 * AppConfig.startPageItems at first, or whatever setStartPageStructure supplies. getItemViewType
 * passes codes 1 to 6 through and turns any other code into -1, onCreateViewHolder inflates one
 * layout per type, and onBindViewHolder fills it from the lists handed in through the setters. The
 * top section (code 1) shows a blurred cover background, a horizontal grid of inserts loaded from
 * the database on a background task, a grid of main issues and a tabbed pager over the same issues
 * that stores the chosen issue in SharedPreferences. Ticker, gallery and Weekli clicks go to the
 * OnFragmentInteractionListener, and video clicks start an external activity.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.IStartPageItem;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.TickerModel;
import de.obvenix.epaper.Models.VideoModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.ausgaben;
import de.obvenix.epaper.gallerie_ScreenSlider;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.webview;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The RecyclerView.Adapter base accepts holders of every section type, so onBindViewHolder casts
 * each holder according to the section code at its position.
 */
public class StartPageGridArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Used for inflating, preferences, Picasso and starting activities. When a top section is
     * bound it is cast to FragmentActivity, so it must be one at that point.
     */
    private Context context;
    /**
     * Null until setTickerList is called, and ticker rows stay unfilled while it is null.
     */
    private LinkedList<TickerModel> mTickerList;
    private LinkedList<VideoModel> mVideoList;
    private LinkedList<GallerieModel> mGalleryList;
    /**
     * Main issues in pager order. Index 0 supplies the background image and the first label, and
     * the pager's page position indexes this same list.
     */
    private LinkedList<IssuesModel> mMainIssue;

    /**
     * One section code per list position. Its length is the item count, and each entry picks both
     * the view type and the bind branch.
     */
    private Integer[] mStartPageStructurList;
    private IStartPageItem mdelegate;
    private DBConnect mDB;

    /**
     * Shared with the nested news ticker RecyclerView, so its item views can be reused across
     * rebinds. getViewPool exposes it to callers.
     */
    final private RecyclerView.RecycledViewPool viewPool;

    /**
     * Stays null when the adapter is built with a null context.
     */
    private SharedPreferences mPref;
    /**
     * Instance used only for its CompletePath base URL, which prefixes the server requests made
     * here.
     */
    private AppConfig config;

    /**
     * May be null. The ticker and gallery click handlers check it before use.
     */
    private OnFragmentInteractionListener mFragListner;

    /**
     * Handed on to every nested IssueGridArrayAdapter and to each pager fragment.
     */
    private IssueDelegate mIssueDelegate;

    /**
     * Written by the Weekli WebViewClient when a load fails and cleared when a load starts.
     * onPageFinished reveals the WebView only while this is still null.
     */
    WebResourceError webViewError = null; // leere Fehler Variable, sowie wieder füllen bei aufruf

    /**
     * Built only for a non-null context, with an LruCache created with the value 500. The top
     * section loads its background through it.
     */
    private Picasso picasso;


    /**
     * Prepares the database singleton, preferences and Picasso, and starts with the structure from
     * AppConfig.startPageItems. The lists stay null until their setters run.
     */
    public StartPageGridArrayAdapter(Context context, IStartPageItem delegate, IssueDelegate issueDelegate, OnFragmentInteractionListener listener) {
        this.context = context;
        this.mdelegate = delegate;

        DBConnect.initialize(context);
        this.mDB = DBConnect.getInstance();

        if (context != null) {
            mPref = context.getSharedPreferences("appconfig",Context.MODE_PRIVATE);

            picasso = new Picasso.Builder(context)
                                 .memoryCache( new LruCache(500))
                                 .build();
        }
        this.mStartPageStructurList = AppConfig.startPageItems;
        config = new AppConfig();
        this.mFragListner = listener;

        viewPool  = new RecyclerView.RecycledViewPool();

        this.mIssueDelegate = issueDelegate;

    }

    /**
     * Returns the pool that the news ticker rows use, so another RecyclerView can share it.
     */
    public RecyclerView.RecycledViewPool getViewPool(){
        return  viewPool;
    }

    /**
     * Replaces the section array without notifying. The item count and view types change only once
     * the caller triggers a refresh or the adapter is attached afterwards.
     */
    public void setStartPageStructure(Integer[] list)
    {
        this.mStartPageStructurList = list;
    }

    /**
     * Setting the list rebinds everything. The top section is filled only while this list is
     * non-null.
     */
    public void setMainIssue(LinkedList<IssuesModel> mainissue){
        this.mMainIssue = mainissue;

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if(viewType == 1) // ID 1 --> Startpage Top Container
        {
        View startpageTopView = LayoutInflater.from(context).inflate(R.layout.startpage_top_layout, viewGroup, false);
        return new StartPageTopViewHolder(startpageTopView);

        } else if (viewType == 2) { // ID 2 --> NewsTicker
            View newsTickerView  = LayoutInflater.from(context).inflate(R.layout.startpage_newsticker_layout, viewGroup, false);
            return new NewsTickerViewHolder(newsTickerView);

        } else if (viewType == 4) {

            View weekliInsertview = LayoutInflater.from(context).inflate(R.layout.weekli_inserts_layout, viewGroup, false);
            return new WeekliInsertsViewHolder(weekliInsertview);

        } else if( viewType == 3 ){
            View videoview = LayoutInflater.from(context).inflate(R.layout.videostartpagelayout, viewGroup, false);
            return new VideoViewHolder(videoview);
        } else if ( viewType == 5 ){
            View galleryView = LayoutInflater.from(context).inflate(R.layout.gallerystartpagelayout, viewGroup, false);
            return new GalleryViewHolder(galleryView);
        } else if (viewType == 6) {
            View logoview = LayoutInflater.from(context).inflate(R.layout.logostartpagelayout, viewGroup, false);
            return new LogoViewHolder(logoview);
        } else
            {
              View ownInsertsView = LayoutInflater.from(context).inflate(R.layout.ausgaben_layout, viewGroup, false);
              return new WerbungViewHolder(ownInsertsView);
        }

    }// Ende onCreateView

    /**
     * Stores the list and rebinds all rows, so video rows pick it up right away.
     */
    public void setVideoList(LinkedList<VideoModel> list) {
        this.mVideoList = list;
        notifyDataSetChanged();
    }

    /**
     * Unlike the other setters it does not notify, so gallery rows show the new list only at their
     * next bind.
     */
    public void setGalleryList(LinkedList<GallerieModel> list) {
        this.mGalleryList = list;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        final Integer viewtypeid = mStartPageStructurList[i];
        if(viewtypeid == 1 && mMainIssue != null) // Startpage Top Container View einsetzen
        {
          final StartPageTopViewHolder viewHolderTop = (StartPageTopViewHolder) viewHolder;

            // Setzt Hintergundbild
            String coverpageparam = config.CompletePath + "getTitleImage.php?issueID=" + mMainIssue.getFirst().id + "&blur=1";

            // Maps the request URL to the issue id. This is the download job handed to
            // PictureLoadTask.
            HashMap<String,String> params = new HashMap<String, String>();
            params.put(coverpageparam, String.valueOf(mMainIssue.getFirst().id));

            try {
                // Works out where this URL's cached picture lives. If the file is missing, a
                // background download starts and Picasso meanwhile loads the same URL from the
                // network; once the file exists, later binds load it from disk.
                File destinationcoverpage = M31Utils.getRealCachePictureFile(Uri.parse(coverpageparam), context, mMainIssue.getFirst().id);
                if (!destinationcoverpage.exists()) {
                    DBAsyncTasks.PictureLoadTask task = new DBAsyncTasks.PictureLoadTask(new IPictureDownloader() {
                        @Override
                        public void DownloadCompleted() {
                            // Download complete
                        }

                        @Override
                        public void DownloadProgessUpdated(int progress) {
                            // Downloading
                        }
                    }, params);
                    // The download callbacks are empty, so this bind does not wait for the file.
                    task.execute();
                    // Erstellt ein Bild mit skalierung und blur als Hintergrundbild
                    picasso.load(Uri.parse(config.CompletePath + "getTitleImage.php?issueID=" + mMainIssue.getFirst().id + "&blur=1"))
                            .resize(AppConfig.getMaximagesize(context), 0)
                            .onlyScaleDown()
                            .into(viewHolderTop.backgroundimg);
                } else{
                    // Erstellt ein Bild mit skalierung und blur als Hintergrundbild
                    picasso.load(destinationcoverpage)
                            .resize(AppConfig.getMaximagesize(context), 0)
                            .onlyScaleDown()
                            .into(viewHolderTop.backgroundimg);
                }
            } catch (FileNotFoundException e) {
                // Thrown by getRealCachePictureFile; the background is then left unchanged for
                // this bind.
                e.printStackTrace();
            }

            // Erstellt eine neue Issue Liste
        View own_inserts= LayoutInflater.from(context).inflate(R.layout.own_inserts_layout,null,false);
        final RecyclerView recyclerViewownInserts = (RecyclerView) own_inserts.findViewById(R.id.recyclerViewOwnInserts);
        recyclerViewownInserts.setHasFixedSize(true);

            // A null issue makes the task load GetBeilagen(-1) off the main thread. The lambda
            // then runs on the main thread and attaches a one-row horizontal grid to the view
            // inflated above.
            new DBGetBeilagenTask(context, list -> {
                IssueGridArrayAdapterConfig recyclerconfig = IssueGridArrayAdapterConfig.init(this.context, list, mIssueDelegate, true,true,true);
               // gibt Adapter an RecyclerView
                IssueGridArrayAdapter insertsgriddapater = new IssueGridArrayAdapter(recyclerconfig);
                recyclerViewownInserts.setAdapter(insertsgriddapater);
                StaggeredGridLayoutManager lmins = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                recyclerViewownInserts.setLayoutManager(lmins);
            },null).execute();


            // Issue View für Main Issues
            View viewycontainer = LayoutInflater.from(context).inflate(R.layout.own_inserts_layout,null,false);
            final RecyclerView rv = (RecyclerView)viewycontainer.findViewById(R.id.recyclerViewOwnInserts);
            rv.setHasFixedSize(true);

            IssueGridArrayAdapterConfig config = IssueGridArrayAdapterConfig.init(this.context,mMainIssue ,mIssueDelegate,true,true,true,false,true);
            IssueGridArrayAdapter gridadapter = new IssueGridArrayAdapter(config);
            rv.setAdapter(gridadapter);

            StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL);
            rv.setLayoutManager(llm);


            // Ausgaben switcher
            AusgabenPagerAdapter adapter = new AusgabenPagerAdapter(((FragmentActivity)context).getSupportFragmentManager());
            // The listeners of an earlier bind go; setupWithViewPager adds the tabs' one again.
            viewHolderTop.ausgabenswitcher.clearOnPageChangeListeners();
            viewHolderTop.ausgabenswitcher.setAdapter(adapter);
            // Passing true lets the tabs refresh when the pager's adapter changes.
            viewHolderTop.ausgabenswitchertabLayout.setupWithViewPager(viewHolderTop.ausgabenswitcher, true);


            // dt reads the stored pubdate pattern and sdf produces the day.month.year label. Both
            // use the German locale.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

            // The issue number is the text before the first underscore. For a name such as "A_B-C"
            // the label becomes "A". A name made only of underscores splits into an empty array,
            // and the length check then leaves the label empty.
            String[] cutstring = mMainIssue.get(0).name.split("_");

            String ausgabennummer = "";
            if (cutstring.length > 0) {
                ausgabennummer = cutstring[0].trim();
            }
            viewHolderTop.akt_ausgabe.setText(ausgabennummer);




            Date result = null;
            try {
                result = dt.parse(mMainIssue.get(0).pubdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // result stays null when pubdate does not match dt's pattern.
            viewHolderTop.akt_date.setText("Ausgaben vom: " + sdf.format(result));

            // Registered after setupWithViewPager, and cleared again at the next bind by
            // clearOnPageChangeListeners. This keeps listeners from piling up on a recycled
            // holder.
            viewHolderTop.ausgabenswitcher.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Repeats the label logic for the selected page, whose position indexes
                    // mMainIssue directly.
                    String[] cutstring = mMainIssue.get(position).name.split("_");

                    String ausgabennummer = "";
                    if (cutstring.length > 0) {
                        ausgabennummer = cutstring[0].trim();
                    }
                    viewHolderTop.akt_ausgabe.setText(ausgabennummer);

                    Date result = null;
                    try {
                        result = dt.parse(mMainIssue.get(position).pubdate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    viewHolderTop.akt_date.setText("Ausgaben vom: " + sdf.format(result));

                    // The preference value is the text before the first hyphen, so "A_B-C" is
                    // stored as "A_B". This differs from the underscore-based label shown above.
                    String newpreferredissue = mMainIssue.get(position).name.split("-")[0].trim();

                    // apply writes asynchronously. The "standardausgabe" key is overwritten on
                    // every page change.
                    mPref.edit().putString("standardausgabe", newpreferredissue).apply();

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            });


        // Mainissues + Inserts View

        viewHolderTop.startpage_top_container.setOrientation(LinearLayout.VERTICAL);

        // UI Elemente einsetzen
        LinearLayout.LayoutParams params_title_ins = (LinearLayout.LayoutParams) viewHolderTop.title_own_inserts.getLayoutParams();
        viewHolderTop.title_own_inserts.setLayoutParams(params_title_ins);

        LinearLayout.LayoutParams paramsallissues = (LinearLayout.LayoutParams) viewHolderTop.mainissueallcontainer.getLayoutParams();
        // Stretches the main-issue block to the container's full width.
        paramsallissues.width = LinearLayout.LayoutParams.MATCH_PARENT;

        viewHolderTop.mainissueallcontainer.setLayoutParams(paramsallissues);

            // Eigene Inserts in Top Container einsetzen
        viewHolderTop.frame_for_inserts.removeAllViews();
        viewHolderTop.frame_for_inserts.addView(own_inserts);

            // Eigene MainIssue in Top Container einsetzen
        viewHolderTop.frame_for_mainissues.removeAllViews();
        viewHolderTop.frame_for_mainissues.addView(viewycontainer);

        } else if (viewtypeid == 2) {
            final NewsTickerViewHolder newsTickerHolder = (NewsTickerViewHolder) viewHolder;

            // Connectivity is checked only at bind time. The list and the no-wifi icon swap
            // visibility without reloading the data.
            if(M31Utils.isOnline(context)) {
                newsTickerHolder.nowifi_icon.setVisibility(View.GONE);
                newsTickerHolder.recyclerViewNewsTicker.setVisibility(View.VISIBLE);
            }
            else
            {
                newsTickerHolder.nowifi_icon.setVisibility(View.VISIBLE);
                newsTickerHolder.recyclerViewNewsTicker.setVisibility(View.GONE);
            }

            if (mTickerList != null) {
                // News Ticker
                NewsTickerArrayAdapter arrayadapter = new NewsTickerArrayAdapter(this.context, mTickerList, item -> {
                    if (mFragListner != null) {
                        mFragListner.runFragment(webview.class, -1, 1, item.href);
                    }
                });
                // Two horizontal rows, so ticker items fill columns two at a time.
                StaggeredGridLayoutManager Grid = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
                newsTickerHolder.recyclerViewNewsTicker.setLayoutManager(Grid);
                newsTickerHolder.recyclerViewNewsTicker.setHasFixedSize(true);
                newsTickerHolder.recyclerViewNewsTicker.setRecycledViewPool(viewPool);
                newsTickerHolder.recyclerViewNewsTicker.setAdapter(arrayadapter);
            }

        } else if (viewtypeid == 4) { // Weekli Inserts

            final WeekliInsertsViewHolder weekliinsertsViewHolder = (WeekliInsertsViewHolder) viewHolder;
            // JavaScript is enabled for the Weekli page loaded below.
            weekliinsertsViewHolder.webview.getSettings().setJavaScriptEnabled(true);
            weekliinsertsViewHolder.webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the enclosing vertical list from taking this gesture, so the WebView
                    // can scroll itself. Returning false still lets the WebView handle the event.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            weekliinsertsViewHolder.webview.setWebChromeClient(new WebChromeClient());
            weekliinsertsViewHolder.webview.setWebViewClient(new WebViewClient(){
                 @Override
                 public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                     super.onReceivedError(view, request, error);
                     // webViewError is a single adapter field, so every Weekli holder reads and
                     // writes the same error.
                     webViewError = error;
                     weekliinsertsViewHolder.nowifi_icon.setVisibility(View.VISIBLE);
                     weekliinsertsViewHolder.webview.setVisibility(View.GONE);
                 }

                 @Override
                 public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                     // A new load starts without the error of an earlier one.
                     webViewError = null;
                     weekliinsertsViewHolder.nowifi_icon.setVisibility(View.GONE);
                     // The WebView stays hidden and the spinner shows until onPageFinished decides
                     // whether to reveal it.
                     weekliinsertsViewHolder.webview.setVisibility(View.GONE);
                     weekliinsertsViewHolder.loadingimage.setVisibility(View.VISIBLE);
                     weekliinsertsViewHolder.loadingimage.setIndeterminate(true);
                 }

                 @Override
                 public void onPageFinished(WebView view, String url) {
                     super.onPageFinished(view, url);
                     // A load that reported an error keeps the no-wifi icon showing in place of
                     // the page.
                     if (webViewError == null)
                        weekliinsertsViewHolder.webview.setVisibility(View.VISIBLE);
                     weekliinsertsViewHolder.loadingimage.setVisibility(View.GONE);
                     weekliinsertsViewHolder.loadingimage.setIndeterminate(false);
                 }

                 @Override
                 public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                     // Links containing "/prospekt/" open in the in-app web view fragment, and
                     // returning true stops this WebView from loading them. All other links load
                     // in place.
                     if(request.getUrl().toString().contains("/prospekt/"))
                     {
                         mFragListner.runFragment(webview.class,
                                 -1,
                                 0,
                                 request.getUrl().toString());
                         return true;
                     } else {
                         return false;
                     }
                 }
             }
            );
            // Loads only while the WebView has no URL yet, so rebinding the same holder does not
            // reload the page. A newly created holder loads it once.
            if (weekliinsertsViewHolder.webview.getUrl() == null)
                weekliinsertsViewHolder.webview.loadUrl(config.CompletePath + "getWeekli.php?deviceType=android");
        }
        else if (viewtypeid == 5) { // Galerie
                final GalleryViewHolder galleryHolder = (GalleryViewHolder) viewHolder;

                if (mGalleryList != null) {
                    // A new adapter on every bind. A click passes the gallery item to the
                    // gallerie_ScreenSlider fragment when a listener is set.
                    GalleryArrayAdapter arrayadapter = new GalleryArrayAdapter(this.context, mGalleryList,item -> {
                        if(mFragListner !=null)
                        {
                            mFragListner.runFragment(gallerie_ScreenSlider.class,
                                    0,
                                    0,
                                    item);
                        }
                    });
                    StaggeredGridLayoutManager Grid = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                    galleryHolder.gallery_recycler.setLayoutManager(Grid);
                    galleryHolder.gallery_recycler.setHasFixedSize(true);
                    galleryHolder.gallery_recycler.setAdapter(arrayadapter);
                }
            } else if (viewtypeid == 3) { // Video
                final VideoViewHolder videoHolder = (VideoViewHolder) viewHolder;
                if (mVideoList != null) {

                    VideoArrayAdapter arrayadapter = new VideoArrayAdapter(this.context, mVideoList,item -> {

                        // The first intent targets the vnd.youtube scheme with the item's href as
                        // the video id. The second opens the same id as a web watch URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + item.href));
                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=" + item.href));

                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Used only when no activity handles the vnd.youtube scheme.
                            context.startActivity(intent2);
                        }
                    });
                    StaggeredGridLayoutManager Grid = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                    videoHolder.video_recycler.setLayoutManager(Grid);
                    videoHolder.video_recycler.setHasFixedSize(true);
                    videoHolder.video_recycler.setAdapter(arrayadapter);

                }

            }

    }// Ende onBindViewHolder()

    @Override
    public int getItemCount() {
        // One row per section code. Duplicate codes produce duplicate sections.
        return mStartPageStructurList.length;
    }

    public void setTickerList(LinkedList<TickerModel> list) {
        this.mTickerList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if(mStartPageStructurList[position] == 1)
        {
            return 1;
        } else if(mStartPageStructurList[position] == 2){
            return 2;
        } else if (mStartPageStructurList[position] == 4){
            return 4;
        } else if (mStartPageStructurList[position] == 3) {
            return 3;
        } else if (mStartPageStructurList[position] == 5) {
            return 5;
        } else if (mStartPageStructurList[position] == 6){
            return 6;
        }
        else {
            return -1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    /**
     * Looks up the top section's views once per holder. onBindViewHolder then refills them and
     * replaces the two frames' children.
     */
    public static class StartPageTopViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout mainissueallcontainer, startpage_top_container;
        TabLayout ausgabenswitchertabLayout;
        FrameLayout frame_for_inserts;
        FrameLayout frame_for_mainissues;
        ImageView backgroundimg;
        TextView akt_date, akt_ausgabe;
        ViewPager ausgabenswitcher;
        TextView title_own_inserts;

        public StartPageTopViewHolder(View view) {
            super(view);

            startpage_top_container = view.findViewById(R.id.startpage_top_container);
            mainissueallcontainer = view.findViewById(R.id.mainissueallcontainer);
            ausgabenswitchertabLayout = view.findViewById(R.id.ausgabenswitchertabLayout);
            frame_for_inserts = view.findViewById(R.id.frame_for_inserts);
            frame_for_mainissues = view.findViewById(R.id.frame_for_mainissues);
            backgroundimg = view.findViewById(R.id.backgroundimg);
            akt_date = view.findViewById(R.id.akt_date);
            akt_ausgabe = view.findViewById(R.id.akt_ausgabe);
            ausgabenswitcher = view.findViewById(R.id.ausgabenswitcher);
            title_own_inserts = view.findViewById(R.id.title_own_inserts);
        }
    }

    /**
     * Holds no view references, since code 6 rows are shown exactly as inflated.
     */
    public static class LogoViewHolder extends RecyclerView.ViewHolder
    {


        public LogoViewHolder(View view) {
            super(view);




        }
    }

    /**
     * The loading spinner, the no-wifi icon and the WebView swap visibility under control of the
     * WebViewClient set in onBindViewHolder.
     */
    public static class WeekliInsertsViewHolder extends RecyclerView.ViewHolder
    {
        WebView webview;
        ProgressBar loadingimage;
        RelativeLayout webviewContainer;
        ImageView nowifi_icon;


        public WeekliInsertsViewHolder(View view) {
            super(view);

            webview = view.findViewById(R.id.webview);
            loadingimage = view.findViewById(R.id.loadingimage);
            webviewContainer = view.findViewById(R.id.webviewContainer);
            nowifi_icon = view.findViewById(R.id.nowifi_icon);

        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder
    {
        RecyclerView video_recycler;
        ImageView nowifi_icon;

        public VideoViewHolder(View view) {
            super(view);

            video_recycler = view.findViewById(R.id.video_recycler);
            nowifi_icon = view.findViewById(R.id.nowifi_icon);

        }
    }

    public static class GalleryViewHolder extends RecyclerView.ViewHolder
    {
        RecyclerView gallery_recycler;
        ImageView nowifi_icon;

        public GalleryViewHolder(View view) {
            super(view);

            gallery_recycler = view.findViewById(R.id.gallery_recycler);
            nowifi_icon = view.findViewById(R.id.nowifi_icon);

        }
    }

    public static class NewsTickerViewHolder extends RecyclerView.ViewHolder
    {
        RecyclerView recyclerViewNewsTicker;
        ImageView nowifi_icon;

        public NewsTickerViewHolder(View view) {
            super(view);

            recyclerViewNewsTicker = view.findViewById(R.id.recyclerViewNewsTicker);
            nowifi_icon = view.findViewById(R.id.nowifi_icon);

        }
    }

    /**
     * Holder for the ausgaben_layout fallback used by unknown section codes. onBindViewHolder
     * fills nothing in it.
     */
    public static class WerbungViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout adcontainer;

        public WerbungViewHolder(View view) {
            super(view);
            adcontainer = view.findViewById(R.id.adcontainer);
        }


    }


    /**
     * Creates one ausgaben fragment per entry of mMainIssue, each given its issue and the issue
     * delegate. As a FragmentStatePagerAdapter it may destroy off-screen fragments and recreate
     * them through getItem.
     */
    private class AusgabenPagerAdapter extends FragmentStatePagerAdapter {

        public AusgabenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            ausgaben page = new ausgaben();
            page.setMainIssue(mMainIssue.get(i));
            page.setIssueDelegate(mIssueDelegate);

            return page;
        }

        @Override
        public int getCount() {
            // Read live from mMainIssue, so the page count matches the list at the time the pager
            // asks.
            return mMainIssue.size();
        }
    }

    /**
     * Callback that receives the list loaded by DBGetBeilagenTask on the main thread.
     */
    static interface DBTaskDelegate{
        void didGetFromDB(LinkedList<IssuesModel> list);
    }

    /**
     * A static nested class, so it reaches the outer adapter only through the delegate it is
     * given.
     */
    private static class DBGetBeilagenTask extends AsyncTask<String, Void, Void> {



        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mList;
        private IssuesModel mIssue;


        /**
         * Prepares the database singleton on the calling thread before execute runs the query in
         * the background.
         */
        DBGetBeilagenTask(Context context, DBTaskDelegate delegate, IssuesModel issue) {
            mDelegate = delegate;
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            this.mIssue = issue;
        }

        @Override
        protected Void doInBackground(String... strings) {
            if(mIssue == null)
                mList = mDB.GetBeilagen(-1);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mDelegate!= null)
                mDelegate.didGetFromDB(mList);


        }
    }

}
