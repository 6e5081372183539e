/*
 * Runs the app's main screen. It builds the drawer menus and, on tablets, toolbar buttons, and its
 * menus and purchases open screens through runFragment, which names each back stack entry so that
 * onKeyDown can read the name back. An account popup signs in and out through the SSO object from
 * AppController, and the login callbacks update that popup and a full-screen lock overlay. While
 * resumed, a repeating runnable shows a connection banner and asks the server whether the session
 * moved to another device; pause and stop cancel it. Purchases go through the billing client into
 * purchasesUpdatedListener.
 */
package de.obvenix.epaper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.MenuListArrayAdapter;
import de.obvenix.epaper.CostomControls.CustomListView;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelperLEGACY;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.DelegateLoginWindow;
import de.obvenix.epaper.Interfaces.LoginHelperDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.MenuModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener, LoginHelperDelegate, DelegateLoginWindow {

	/**
	 * Shared database connection; the purchase listener stores bought single issues through it.
	 */
	private DBConnect mDB;
	/**
	 * Runs runnableOffline on the main thread. onResume removes any pending run before posting a
	 * new one, and onPause and onStop remove it, so at most one chain of checks is queued on it.
	 */
	private Handler handlerOffline = new Handler();
	/**
	 * Assigned at the end of onCreate, before onResume first posts it; each run schedules the next
	 * one 6 s later.
	 */
	private Runnable runnableOffline;
	private LinearLayout toolbarbutton_container;
	private Toolbar mainToolbar;
	private Menu mainToolbarMenu;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ScrollView menuscrollview;
	private boolean einzelartikelinview = true;
	/**
	 * Screen name (full class name + "/" + tab2) of the fragment runFragment last pushed, or of
	 * the new top after a back press. It starts empty, which never equals a screen name, so the
	 * first runFragment always pushes.
	 */
	private String simplenamefrag = "";
	private AppConfig config;
	private static final int CAMERA_REQUEST = 1888;
	private Uri savedImage;
	/**
	 * Account popup built from anmelde_flyout_layout; its button, spinner and status text are kept
	 * in anmelde_btn, loadingimage and loggedin_as.
	 */
	private PopupWindow popupWindowAccount;
	private LayoutInflater layoutInflater;
	/**
	 * container holds the fragments and is faded out while the account popup is open.
	 * logoutblocker is the lock overlay shown by aboveMaxAllowedSessions; runFragment, a back
	 * press and userIsLoggedIn hide it.
	 */
	private LinearLayout container, logoutblocker;
	private EditText passwort_edittext_visible;
	/**
	 * The four shop buttons stay null until the shop view is inflated inside the purchase dialog.
	 */
	private Button anmelde_btn, switchPassword, einmonatInAppBTN,
			dreimonatInAppBTN,
			einjahrInAppBTN,
			einzelausgabeBTN;

	/**
	 * The "appconfig" preferences; the keys read here are pushmessage, riddleEnabled, standardview
	 * and lastsite_<issue id>.
	 */
	private SharedPreferences mPref;
	/**
	 * Assigned only in onResume. The offline runnable reads callbackTextSessionTransfer from it,
	 * which works because that same onResume posts the runnable only after this assignment.
	 */
	private SharedPreferences mPrefDeviceConfig;
	private TextView loggedin_as;
	/**
	 * False until the first onPause or onStop, so onResume reloads issues when the user comes back
	 * but not on the first start.
	 */
	private boolean oneTimeOnPause = false;
	private ProgressBar loadingimage;
	private TextView lockTextA, lockTextB;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9002;
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Issue passed to the latest openAboAlertDialog. purchasesUpdatedListener reads it when a
	 * single-issue purchase arrives, so it must still hold the issue the buyer chose.
	 */
	private IssuesModel mIssue;

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d("MEMORY", "onTrimMemory: "+level);
    }

    /**
     * Order in onResume: session sync, issue reload and preference refresh come first. Next the
     * old-issue cleanup starts in the background, and the connection check is rearmed last.
     */
    @Override
	protected void onResume() {
		super.onResume();
		// A connection and a stored user marked valid trigger an SSO sync. When offline, without
		// an AppController instance, or with a missing or invalid user, the sync is skipped.
		if (M31Utils.isOnline(this)) {
			if (AppController.getInstance() != null) {
				UserModel getUserRaw = AppController.getInstance().getUserdatamodel();
				if (getUserRaw != null) {
					if (getUserRaw.isValid) {
						AppController.getInstance().getSso(this).sync(this, true);
					}
				}
			}
		}
		// Only after the activity has been paused or stopped once. A null delegate means nothing
		// reloads.
		if (oneTimeOnPause) {
			if (AppController.mIssueReloadDelegate != null) {
				AppController.mIssueReloadDelegate.reloadIssues();
			}
		}
		this.mPref = getSharedPreferences("appconfig", MODE_PRIVATE);
		this.mPrefDeviceConfig = getSharedPreferences("deviceconfig", MODE_PRIVATE);
		// Removes old issues off the main thread; the empty delegate means nothing follows the
		// deletion here.
		new DBDeletetask(new DBTaskDelegate() {
			@Override
			public void didDeleteFromDB() {
			}
		}, mPref).execute();
		// Dropping a pending run first keeps repeated resumes from queuing a second chain; the
		// first check runs 3 s after the resume.
		handlerOffline.removeCallbacks(runnableOffline);
		handlerOffline.postDelayed(runnableOffline, 3000);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks the activity as having left the foreground so the next onResume reloads issues,
		// stops the connection check and, when online, sends the session-pause request.
		oneTimeOnPause = true;
		handlerOffline.removeCallbacks(runnableOffline);
		if (M31Utils.isOnline(this)) {
			pauseSession();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		// DBConnect must be initialised with a context before getInstance returns the shared
		// connection.
		DBConnect.initialize(this);
		mDB = DBConnect.getInstance();
		mPref = getSharedPreferences("appconfig", MODE_PRIVATE);
		// AppConfig.startfirstsite picks the first screen: StartPage with tab1 1, or the
		// current-issue overview. Either becomes back stack entry 0, which is the screen the
		// session-transfer logout returns to and the one on which back finishes the activity.
		if (AppConfig.startfirstsite) {
			runFragment(StartPage.class, 1, 0, null);
		} else {
			runFragment(uebersicht_aktuelle_ausgabe.class, 0, 0, null);
		}
		getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		mainToolbar = (Toolbar) findViewById(R.id.mainToolbar);
		logoutblocker = (LinearLayout) findViewById(R.id.logoutblocker);
		lockTextA = ((TextView) findViewById(R.id.lockTextA));
		lockTextB = ((TextView) findViewById(R.id.lockTextB));
		// METHODE ZUM ANZEIGEN VON PUSHS
		String pushmessage = mPref.getString("pushmessage", "");
		// A stored push message is shown once as HTML in a WebView dialog and then cleared, so an
		// empty value means there is nothing to show.
		if (!pushmessage.equalsIgnoreCase("")) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getResources().getString(R.string.app_name));
			View view = getLayoutInflater().inflate(R.layout.fragment_webview, null);
			((RelativeLayout) view.findViewById(R.id.act_bar)).setVisibility(View.GONE);
			WebView webView = (WebView) view.findViewById(R.id.webview);
			// The WebView layout is shared with the info pages, so its action bar is hidden and
			// the view is sized to its content inside the dialog.
			webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			webView.loadDataWithBaseURL(null, pushmessage, "text/html", "UTF-8", null);
			alertDialog.setView(view);
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.create().show();
			// Cleared right after showing, not on OK, so the message cannot come back even if the
			// dialog is left another way.
			mPref.edit().putString("pushmessage", "").apply();
		}
		config = new AppConfig();
		final ListView menuListView = (CustomListView) findViewById(R.id.menulistview);
		menuscrollview = (ScrollView) findViewById(R.id.menuscrollview);
		toolbarbutton_container = (LinearLayout) findViewById(R.id.toolbarbutton_container);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final ListView menueListView = (CustomListView) findViewById(R.id.menueinstellungenlistview);
		
		container = (LinearLayout) findViewById(R.id.container);
		//* this is the popup window, lets init it and set all references
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.anmelde_flyout_layout, null);
		popupWindowAccount = new PopupWindow(
				customView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// Set background and width
		popupWindowAccount.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
		// The popup is 350 dp wide, converted to pixels for the current screen density.
		popupWindowAccount.setWidth(M31Utils.convertDpToPixels(350, this));
		// Closes the popup window when touch outside of it - when looses focus
		popupWindowAccount.setOutsideTouchable(true);
		popupWindowAccount.setFocusable(true);
		popupWindowAccount.update();
		// Drawer items. The click handlers below switch on itemid, not on list position, so the
		// order of the adds can change without touching the switches.
		MenuModel menuepaper = new MenuModel();
		menuepaper.itemtitel = "E-Paper";
		menuepaper.itemthumb = R.drawable.ic_epapericon;
		menuepaper.itemid = 0;
		MenuModel menuArchiv = new MenuModel();
		menuArchiv.itemtitel = "Archiv";
		menuArchiv.itemthumb = R.drawable.ic_archivicon;
		menuArchiv.itemid = 1;
		MenuModel menuProspekte = new MenuModel();
		menuProspekte.itemtitel = "Prospekte";
		menuProspekte.itemthumb = R.drawable.ic_extraicon;
		menuProspekte.itemid = 2;

		MenuModel menuPrisma = new MenuModel();
		menuPrisma.itemtitel = "Prisma";
		menuPrisma.itemthumb = R.drawable.ic_extraicon;
		menuPrisma.itemid = 12;

		MenuModel menuMeineAusgaben = new MenuModel();
		menuMeineAusgaben.itemtitel = "Meine Ausgaben";
		menuMeineAusgaben.itemthumb = R.drawable.ic_cloudicon;
		menuMeineAusgaben.itemid = 3;
		MenuModel menuRiddle = new MenuModel();
		menuRiddle.itemtitel = "R\u00e4tsel-Magazin";
		menuRiddle.itemthumb = R.drawable.dice;
		menuRiddle.itemid = 4;
		MenuModel menuMerkliste = new MenuModel();
		menuMerkliste.itemtitel = "Merkliste";
		menuMerkliste.itemthumb = R.drawable.ic_favoicon;
		menuMerkliste.itemid = 5;
		MenuModel menuSuche = new MenuModel();
		menuSuche.itemtitel = "Suche";
		menuSuche.itemthumb = R.drawable.ic_searchicon;
		menuSuche.itemid = 6;
		MenuModel menuLizenzen = new MenuModel();
		menuLizenzen.itemtitel = "Lizenzen";
		menuLizenzen.itemthumb = R.drawable.clear;
		menuLizenzen.itemid = 7;
		MenuModel menuEinstellungen = new MenuModel();
		menuEinstellungen.itemtitel = "Einstellungen";
		menuEinstellungen.itemthumb = R.drawable.clear;
		menuEinstellungen.itemid = 8;
		final LinkedList<MenuModel> listitems = new LinkedList<MenuModel>();
		listitems.add(menuepaper);
		listitems.add(menuArchiv);
		listitems.add(menuMeineAusgaben);
		listitems.add(menuProspekte);
		listitems.add(menuPrisma);
		listitems.add(menuSuche);
		// The riddle magazine item (id 4) appears only when riddleEnabled is set. Without it, the
		// items after Suche move up one position, which the id-based switch absorbs.
		if (mPref.getBoolean("riddleEnabled",false)) {
			listitems.add(menuRiddle);
		}
		listitems.add(menuMerkliste);

		// Second drawer list: settings, legal pages and licences, with ids 7 to 11 handled by the
		// lower click listener.
		final LinkedList<MenuModel> listitemseinstellungen = new LinkedList<MenuModel>();
		listitemseinstellungen.add(menuEinstellungen);
		final LinkedList<MenuModel> menuItemLegal = new LinkedList<MenuModel>();
		MenuModel menuImpressum = new MenuModel();
		menuImpressum.itemtitel = "Impressum";
		menuImpressum.itemthumb = R.drawable.clear;
		menuImpressum.itemid = 9;
		MenuModel menuAGB = new MenuModel();
		menuAGB.itemtitel = "AGB";
		menuAGB.itemthumb = R.drawable.clear;
		menuAGB.itemid = 10;
		MenuModel menuDatenschutz = new MenuModel();
		menuDatenschutz.itemtitel = "Datenschutz";
		menuDatenschutz.itemthumb = R.drawable.clear;
		menuDatenschutz.itemid = 11;
		listitemseinstellungen.add(menuImpressum);
		listitemseinstellungen.add(menuDatenschutz);
		listitemseinstellungen.add(menuAGB);
		listitemseinstellungen.add(menuLizenzen);
		
		//Callback fuer layouts erzeugen
		final MenuListArrayAdapter menulistadapter = new MenuListArrayAdapter(this, listitems);
		menuListView.setAdapter(menulistadapter);
		// Tablets only. getToolbarMenuButtons yields the same ids as the drawer list, and each
		// becomes a text button with weight 1, so the buttons share the toolbar width evenly.
		if (M31Utils.isTablet(this)) {
			LinkedList<MenuModel> listitemstoolbar = getToolbarMenuButtons();
			for (final MenuModel mitem : listitemstoolbar) {
				TextView button = new TextView(this);
				button.setText(mitem.itemtitel);
				button.setGravity(Gravity.CENTER);
				button.setTextColor(getResources().getColor(R.color.textcolorofBackground));
				button.setTextSize(15);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutparams.weight = 1;
				button.setLayoutParams(layoutparams);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same mapping as the drawer. For example, 1 opens the archive overview
						// with tab2 0, 4 opens the same overview with tab2 1 for the riddle
						// magazine, and 12 opens Prisma.
						switch (mitem.itemid) {
                            case 0:
                                runFragment(StartPage.class, 0, 0, null);
                                break;
                            case 1:
                                runFragment(uebersicht_ausgaben_gesamt.class, 0, 0, null);
                                break;
                            case 2:
                                runFragment(Prospekte.class, 0, 0, null);
                                break;
                            case 3:
                                runFragment(MeineAusgaben.class, 0, 0, null);
                                break;
                            case 4:
                                runFragment(uebersicht_ausgaben_gesamt.class, 0, 1, null);
                                break;
                            case 5:
                                runFragment(Lesezeichen_List.class, 0, 0, null);
                                break;
                            case 6:
                                runFragment(SuchPage.class, 0, 0, null);
                                break;
                            case 12:
                                runFragment(Prisma.class,0,0,null);
                                break;
                            default:
                                break;
						}
					}
				});
				toolbarbutton_container.addView(button);
			}
		}
		// Posted 50 ms later so the scroll runs after onCreate has returned, leaving the drawer
		// scrolled to its top.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				menuscrollview.smoothScrollTo(0, 0);
			}
		}, 50);
		//Fuer Menueturchecken registrierung des Callbacks
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// position indexes listitems, the list the adapter was built from, which is why
				// the optional riddle item is added before the adapter is created.
				MenuModel item = listitems.get(position);
				switch (item.itemid) {
                    case 0:
                        // Each handled case closes the drawer before opening a screen. Case 0
                        // opens StartPage with tab1 0, unlike the startup call with tab1 1.
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(StartPage.class, 0, 0, null);
                        break;
                    case 1:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(uebersicht_ausgaben_gesamt.class, 0, 0, null);
                        break;
                    case 2:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(Prospekte.class, 0, 0, null);
                        break;
                    case 3:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(MeineAusgaben.class, 0, 0, null);
                        break;
                    case 4:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(uebersicht_ausgaben_gesamt.class, 0, 1, null);
                        break;
                    case 5:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(Lesezeichen_List.class, 0, 0, null);
                        break;
                    case 6:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(SuchPage.class, 0, 0, null);
                        break;
                    case 7:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        break;
                    case 12:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        runFragment(Prisma.class, 0, 0, null);
                        break;
                    default:
                        break;
				}
			}
		});
		
		
		final MenuListArrayAdapter menulisteinstellungenadapter = new MenuListArrayAdapter(this, listitemseinstellungen);
		menueListView.setAdapter(menulisteinstellungenadapter);
		//Fuer Menueturchecken registrierung des Callbacks
		menueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				MenuModel item = listitemseinstellungen.get(position);
				// Settings list mapping: 7 licences, 9 imprint, 10 terms and 11 privacy call
				// openAlertWindow with codes 3, 2, 0 and 1; 8 opens the settings fragment.
				switch (item.itemid) {
                    case 7:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        openAlertWindow(3);
                        break;
                    case 8:
                        runFragment(EinstellungenFragment.class, 0, 0, null);
                        mDrawerLayout.closeDrawer(Gravity.START);
                        break;
                    case 9:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        openAlertWindow(2);
                        break;
                    case 10:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        openAlertWindow(0);
                        break;
                    case 11:
                        mDrawerLayout.closeDrawer(Gravity.START);
                        openAlertWindow(1);
                        break;
                    default:
                        break;
				}
			}
		});
		
		mainToolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
		mainToolbar.setTitle("");
		mainToolbar.setSubtitle("");
		// The toolbar becomes the support action bar with an empty title. The toggle built next on
		// the same toolbar lets its navigation icon open and close the drawer.
		setSupportActionBar(mainToolbar);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mainToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			
			}
			
			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// A transparent scrim leaves the content undimmed while the drawer is open.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		Button closeaccountwindow = (Button) customView.findViewById(R.id.abbrechen_btn);
		loadingimage = (ProgressBar) customView.findViewById(R.id.loadingimage);
		anmelde_btn = (Button) customView.findViewById(R.id.anmelde_btn);
		loggedin_as = (TextView) customView.findViewById(R.id.loggedin_as);
		// Called only after anmelde_btn and loggedin_as are looked up, since showAccountState
		// writes to both.
		showAccountState();
		anmelde_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//check is user login or logged out
				if (AppController.getInstance() != null) {
					// The button acts on the stored user: no user or an invalid one starts an SSO
					// sync, and a valid one signs out. The label switches to "Abmelden" before the
					// sync finishes; userLoginFailed sets it back on failure.
					UserModel getUserRaw = AppController.getInstance().getUserdatamodel();
					if (M31Utils.isOnline(MainActivity.this)) {
						if (getUserRaw == null) {
							if (loadingimage != null) {
								loadingimage.setVisibility(View.VISIBLE);
								loadingimage.setIndeterminate(true);
							}
							
							anmelde_btn.setText("Abmelden");
							AppController.getInstance().getSso(MainActivity.this).sync(MainActivity.this, true);
						} else {
							if (getUserRaw.isValid) {
								if (loadingimage != null) {
									loadingimage.setVisibility(View.VISIBLE);
									loadingimage.setIndeterminate(true);
								}
								loggedin_as.setText("Bitte klicken Sie auf \"Anmelden\" und geben Sie Ihre E-Mail-Adresse und Ihr Kennwort ein.");
								// Sign-out is handled here in one go: SSO logout, the stored user
								// deleted, and label and spinner reset right away.
								AppController.getInstance().getSso(MainActivity.this).logout(MainActivity.this);
								AppController.getInstance().deleteUser();
								anmelde_btn.setText("Anmelden");
								if (loadingimage != null) {
									loadingimage.setVisibility(View.GONE);
									loadingimage.setIndeterminate(false);
								}
							} else {
								if (loadingimage != null) {
									loadingimage.setVisibility(View.VISIBLE);
									loadingimage.setIndeterminate(true);
								}
								anmelde_btn.setText("Abmelden");
								AppController.getInstance().getSso(MainActivity.this).sync(MainActivity.this, true);
							}
						}
					} else {
						// Without a connection nothing changes apart from this message.
						Toast.makeText(MainActivity.this, "F\u00fcr diese Aktion ben\u00f6tigen Sie Internet!", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		//initiate loginWindow after other references are set
		closeaccountwindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing runs the dismiss listener below, which fades the content back in.
				popupWindowAccount.dismiss();
			}
		});
		
		// Fade the content back in when the popup closes
		popupWindowAccount.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The fade-out started when the popup opened uses setFillAfter, so the content
				// stays faded until this fade-in replaces it.
				Animation fadeIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadein);
				fadeIn.setFillAfter(true);
				container.startAnimation(fadeIn);
			}
		});
		final LinearLayout inet_info_container = (LinearLayout) findViewById(R.id.inet_info_container);
		final TextView inet_info_textview = (TextView) findViewById(R.id.inet_info_textview);
		// Online, the runnable hides the banner and, for a valid user, asks the server whether the
		// session was taken over. Offline, it shows the red banner.
		runnableOffline = new Runnable() {
			@Override
			public void run() {
				if (M31Utils.isOnline(getApplicationContext())) {
					inet_info_container.setBackgroundColor(getResources().getColor(R.color.greenColor));
					inet_info_textview.setText("Internetverbindung wurde wiederhergestellt!");
					// The online branch hides the whole container and restores the text and full
					// height, undoing the offline shrink, so the next offline run shows the full
					// banner again.
					inet_info_container.setVisibility(View.GONE);
					inet_info_textview.setVisibility(View.VISIBLE);
					inet_info_container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					UserModel getUserRaw = AppController.getInstance().getUserdatamodel();
					if (getUserRaw != null) {
						if (getUserRaw.isValid) {
							// Only users with a stored login and password are checked. The request
							// sends the username, the session id and client id 1.
							if (getUserRaw.login != null && getUserRaw.passwort != null) {
								final HashMap<String, String> mRequestValues = new HashMap<String, String>();
								mRequestValues.put("methodName", "evivaSessionAction");
								mRequestValues.put("namespace", "m31\\API\\EvivaMethods");
								mRequestValues.put("args", "{\"username\": \"" + getUserRaw.login + "\"," + "\"sessionID\": \"" + getUserRaw.session + "\"," + "\"clientID\": 1}");
								new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getApplicationContext(), mRequestValues, new VolleyPostResponseDelegate() {
									@Override
									public void onSuccess(String response) {
										try {
											// A logout needs status and data.action both equal to
											// REQUEST_SUCCESS, and msg equal to "ACTION" ignoring
											// case. Any other answer, or JSON without these
											// fields, leaves the screen as it is.
											JSONObject mObject = new JSONObject(response).getJSONObject("response");
											if (mObject.getInt("status") == REQUEST_SUCCESS) {
												if (mObject.getString("msg").equalsIgnoreCase("ACTION")) {
													if (mObject.getJSONObject("data").getInt("action") == REQUEST_SUCCESS) {
														//logout
														FragmentManager fragmentmanager = getSupportFragmentManager();
														int mFragmentCount = fragmentmanager.getBackStackEntryCount();
														// Popping entry 1 inclusive removes it and
														// everything above it, leaving only the first
														// screen. Example: with entries 0 to 3 open, entries
														// 1, 2 and 3 go. With one entry there is nothing to
														// pop and no message is shown.
														if (mFragmentCount > 1) {
															int backStackID = fragmentmanager.getBackStackEntryAt(1).getId();
															fragmentmanager.popBackStack(backStackID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
															// The text comes from the device config with a
															// built-in default; a stored empty text suppresses
															// the dialog.
															String mMsg = mPrefDeviceConfig.getString("callbackTextSessionTransfer", "Die Sitzung wurde auf ein anderes Ger\u00e4t \u00fcbertragen");
															if (mMsg != null && !mMsg.isEmpty()) {
																AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
																builder.setTitle("Sitzung beendet");
																builder.setMessage(mMsg);
																// Not cancelable, so only OK closes it.
																builder.setCancelable(false);
																builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																});
																builder.create().show();
															}
														}
													}
												}
											}
										} catch (JSONException e) {
										}
									}
									
									@Override
									public void onFailed(VolleyError error) {
									
									}
								}).startRequest();
							}
						}
					}
					
					
				} else {
					// Offline, the red banner and its text appear at once; the delayed runnable
					// below shrinks the banner 7 s later.
					inet_info_container.setBackgroundColor(getResources().getColor(R.color.redColor));
					inet_info_textview.setText("Keine Verbindung zum Internet!");
					inet_info_container.setVisibility(View.VISIBLE);
					// After 7 s the text is hidden and the red banner shrinks to a 10 dp strip. A
					// later online run hides the container again and restores the text and height.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							inet_info_textview.setVisibility(View.GONE);
							inet_info_container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, M31Utils.convertDpToPixels(10, getApplicationContext())));
						}
					}, 7000);
				}
				// Reposts itself on both branches, so the check repeats until onPause or onStop
				// removes it. While offline, the text stays hidden after the first shrink, because
				// only the online branch makes it visible again, so the banner stays a thin strip.
				handlerOffline.postDelayed(runnableOffline, 6000);
			}
		};
	}
	
	/**
	 * Builds the tablet toolbar entries with titles and ids only, no icons. It reads riddleEnabled
	 * from mPref, so mPref must be set first, as onCreate does before calling it. Settings, legal
	 * pages and licences are not included.
	 */
	private LinkedList<MenuModel> getToolbarMenuButtons() {
		LinkedList<MenuModel> listitems = new LinkedList<>();
		
		MenuModel menuepaper = new MenuModel();
		menuepaper.itemtitel = "E-Paper";
		menuepaper.itemid = 0;
		listitems.add(menuepaper);
		
		MenuModel menuArchiv = new MenuModel();
		menuArchiv.itemtitel = "Archiv";
		menuArchiv.itemid = 1;
		listitems.add(menuArchiv);
		
		MenuModel menuMeineAusgaben = new MenuModel();
		menuMeineAusgaben.itemtitel = "Meine Ausgaben";
		menuMeineAusgaben.itemid = 3;
		listitems.add(menuMeineAusgaben);
		
		MenuModel menuProspekte = new MenuModel();
		menuProspekte.itemtitel = "Prospekte";
		menuProspekte.itemid = 2;
		listitems.add(menuProspekte);

        MenuModel menuPrisma = new MenuModel();
        menuPrisma.itemtitel = "Prisma";
        menuPrisma.itemid = 12;
        listitems.add(menuPrisma);
		
		MenuModel menuSuche = new MenuModel();
		menuSuche.itemtitel = "Suche";
		menuSuche.itemid = 6;
		listitems.add(menuSuche);
		
		MenuModel menuRiddle = new MenuModel();
		menuRiddle.itemtitel = "R\u00e4tsel-Magazin";
		menuRiddle.itemid = 4;
		
		if (mPref.getBoolean("riddleEnabled",false)) {
			listitems.add(menuRiddle);
		}
		
		MenuModel menuMerkliste = new MenuModel();
		menuMerkliste.itemtitel = "Merkliste";
		menuMerkliste.itemid = 5;
		listitems.add(menuMerkliste);
		
		return listitems;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated global menu holds the loginout item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.global, menu);
		mainToolbarMenu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.loginout:
				// Refreshes the popup text before showing it, fades the content out, and places
				// the popup at the top end of the window, 82 dp down. Other items fall through to
				// the superclass.
				showAccountState();
				Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeout);
				fadeOut.setFillAfter(true);
				container.startAnimation(fadeOut);
				popupWindowAccount.showAtLocation(mainToolbar, Gravity.END | Gravity.TOP, M31Utils.convertDpToPixels(0, MainActivity.this),
                        M31Utils.convertDpToPixels(82, MainActivity.this));
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a dialog with a WebView and fills it asynchronously with the HTML in the "content"
	 * field of the fetched info JSON. Codes: 0 terms, 1 privacy, 2 imprint, 3 Android licences.
	 * Any other code fetches nothing and leaves the dialog empty, and so does a fetch error.
	 */
	private void openAlertWindow(int id) {
		View dialogView = getLayoutInflater().inflate(R.layout.fragment_webview, null);
		final WebView webView = (WebView) dialogView.findViewById(R.id.webview);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		M31JsonFetch mJsonFetch = new M31JsonFetch(MainActivity.this, null, new M31JsonFetchDelegate() {
			@Override
			public boolean didfinishFetchingJson(JSONObject jsonobj, Integer jsonType) {
				webView.loadDataWithBaseURL(null, jsonobj.optString("content"), "text/html", "UTF-8", null);
				return false;
			}
			
			@Override
			public void didReceiveError(VolleyError error) {
				
			}
		}, 1);
		if (id == 0) {
			mJsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=agb", 1);
		} else if (id == 1) {
			mJsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=datenschutz", 1);
		} else if (id == 2) {
			mJsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=impressum", 1);
		} else if (id == 3) {
			mJsonFetch.getJsonResponse(config.CompletePath + "getInfoDatav2.php?info=androidlizenzen", 1);
		}
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		builder.setView(dialogView);
		builder.setPositiveButton("Schlie\u00dfen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// The dialog shows at once, before the fetch answers; the page appears when
		// didfinishFetchingJson loads it.
		builder.create().show();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// On low memory the whole activity is closed.
		finish();
	}
	
	/**
	 * Shows the stored user in the account popup: "Angemeldet als: <login>" with "Abmelden", or
	 * the sign-in hint with "Anmelden". Run whenever the popup opens, as the profile can sign in
	 * and out too.
	 */
	private void showAccountState() {
		// Does nothing without an AppController instance; a null or invalid user gets the sign-in
		// state.
		if (AppController.getInstance() != null) {
			UserModel getUserRaw = AppController.getInstance().getUserdatamodel();
			if (getUserRaw != null && getUserRaw.isValid) {
				anmelde_btn.setText("Abmelden");
				loggedin_as.setText("Angemeldet als: " + getUserRaw.login);
			} else {
				anmelde_btn.setText("Anmelden");
				loggedin_as.setText("Bitte klicken Sie auf \"Anmelden\" und geben Sie Ihre E-Mail-Adresse und Ihr Kennwort ein.");
			}
		}
	}
	
	/**
	 * Creates fragclass through its public no-argument constructor and casts it to M31FragmentExt.
	 * Any failure is caught and only logged, so the current screen stays. tab1 and tab2 go into
	 * the arguments as ints under the "_string" keys, and mObject is set directly on the fragment.
	 */
	@Override
	public void runFragment(Class fragclass, int tab1, int tab2, Object mObject) {
		
		try {
			M31FragmentExt m31fragmentext = (M31FragmentExt) fragclass.newInstance();
			Bundle bd = new Bundle();
			bd.putInt("frag_args_1_string", tab1);
			bd.putInt("frag_args_2_string", tab2);
			m31fragmentext.setArguments(bd);
			m31fragmentext.mObject = mObject;
			FragmentManager fragmentManager = getSupportFragmentManager();
			String classname = m31fragmentext.getClass().getName();
			// A screen is known by its full class name and tab2, which tells the archive (0) from
			// the riddle magazine (1).
			String screenname = classname + "/" + tab2;
			// The screen already on top is not pushed again. The issue pager and the single-page
			// PDF view are the exception: they are pushed even over an instance of the same class.
			if ((!screenname.equalsIgnoreCase(simplenamefrag)) || classname.equalsIgnoreCase("de.obvenix.epaper.AusgabenViewpager") || classname.equalsIgnoreCase("de.obvenix.epaper.einzelseite_pdf_ansicht")) {
				// The back stack entry is named with the screen's name; onKeyDown reads these
				// names back into simplenamefrag.
				fragmentManager.beginTransaction().addToBackStack(screenname).replace(R.id.container, m31fragmentext).commit();
				// Set only when a push happens, so a skipped repeat keeps the old name. Example:
				// tapping Archiv twice pushes ".../uebersicht_ausgaben_gesamt/0" once, and the
				// riddle magazine then pushes ".../uebersicht_ausgaben_gesamt/1" on top because
				// its tab2 differs.
				simplenamefrag = screenname;
				//Remove logoutblocker
				logoutblocker.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.d("ddd", e.getMessage());
		}
		
	}
	
	/**
	 * Same steps as the loginout menu item: fade the content, refresh the popup text, show the
	 * popup at the top end.
	 */
	@Override
	public void openLoginDialog() {
		Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeout);
		fadeOut.setFillAfter(true);
		container.startAnimation(fadeOut);
		showAccountState();
		popupWindowAccount.showAtLocation(mainToolbar, Gravity.END | Gravity.TOP, M31Utils.convertDpToPixels(0, MainActivity.this),
                M31Utils.convertDpToPixels(82, MainActivity.this));
	}
	
	/**
	 * Identical to openLoginDialog; both interface methods open the same account popup.
	 */
	@Override
	public void openLoginIn() {
		Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeout);
		fadeOut.setFillAfter(true);
		container.startAnimation(fadeOut);
		showAccountState();
		popupWindowAccount.showAtLocation(mainToolbar, Gravity.END | Gravity.TOP, M31Utils.convertDpToPixels(0, MainActivity.this),
                M31Utils.convertDpToPixels(82, MainActivity.this));
	}
	
	/**
	 * Hands the issue on; openAboAlertDialog keeps it in mIssue for the purchase listener.
	 */
	@Override
	public void openAboDialog(IssuesModel mIssue) {
		openAboAlertDialog(mIssue);
	}
	
	/**
	 * Deletes old issues in the background. For each id from getListOldIssues it removes the
	 * database rows, the entries inside pdf/<id>/ and bilder/<id>/ under the app's files
	 * directory, and the lastsite_<id> preference. onPostExecute then calls the delegate on the
	 * main thread.
	 */
	private static class DBDeletetask extends AsyncTask<String, Void, Void> {
		
		private DBConnect mDB;
		private DBTaskDelegate mDelegate;
		private SharedPreferences mPref;
		
		DBDeletetask(DBTaskDelegate mDelegate,SharedPreferences mPref) {
			this.mDelegate = mDelegate;
			// DBConnect is initialised with the AppController instance, the same call onCreate
			// makes with the activity.
			DBConnect.initialize(AppController.getInstance());
			this.mDB = DBConnect.getInstance();
			this.mPref=mPref;
		}
		
		@Override
		protected Void doInBackground(String... link) {
			if (AppController.getInstance() != null) {
				// All work is skipped when AppController or its files directory is missing.
				if (AppController.getInstance().getFilesDir() != null) {
					List<Integer> issues = mDB.getListOldIssues();
					for (Integer issueid : issues) {
						mDB.deleteByIssueID(issueid, true);
						File file = new File(AppController.getInstance().getFilesDir() + "/pdf/" + issueid + "/");
						// listFiles returns null for a directory that does not exist, which the
						// null checks below treat as nothing to delete. Only the entries directly
						// inside are deleted; the directories themselves remain.
						File[] files = file.listFiles();
						File fileimage = new File(AppController.getInstance().getFilesDir() + "/bilder/" + issueid + "/");
						File[] filesimage = fileimage.listFiles();
						// Drops the saved last page for this issue; apply writes the change
						// asynchronously.
						mPref.edit().remove("lastsite_"+issueid).apply();
						if (files != null) {
							for (File file2 : files) {
								file2.delete();
							}
						}
						if (filesimage != null) {
							for (File fileimg2 : filesimage) {
								fileimg2.delete();
							}
						}
					}
				}
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void v) {
			if (this.mDelegate != null) {
				this.mDelegate.didDeleteFromDB();
			}
			
			
		}
	}
	
	/**
	 * Receives the signed-in user, which must not be null. It sets the popup to the signed-in
	 * state, closes it (fading the content back in), lifts the lock overlay and stops the spinner.
	 */
	@Override
	public void userIsLoggedIn(UserModel datamodel) {
		anmelde_btn.setText("Abmelden");
		popupWindowAccount.dismiss();
		logoutblocker.setVisibility(View.GONE);
		loggedin_as.setText("Angemeldet als: " + datamodel.login);
		if (loadingimage != null) {
			loadingimage.setVisibility(View.GONE);
			loadingimage.setIndeterminate(false);
		}
	}
	
	
	/**
	 * Resets the popup to the sign-in state and deletes the stored user. ex must not be null. An
	 * empty ex suppresses the toast; onActivityResult passes a non-empty one, so the toast shows.
	 */
	@Override
	public void userLoginFailed(String ex, int errorcode) {
		anmelde_btn.setText("Anmelden");
		if (AppController.getInstance() != null) {
			AppController.getInstance().deleteUser();
		}
		if (!ex.isEmpty()) {
			Toast.makeText(this, "Login ung\u00fcltig!", Toast.LENGTH_LONG).show();
		}
		if (loadingimage != null) {
			loadingimage.setVisibility(View.GONE);
			loadingimage.setIndeterminate(false);
		}
	}
	
	@Override
	public void aboveMaxAllowedSessions(ArrayList<String> aboves, boolean fullscreen, EvivaLoginHelperLEGACY evivalogin, String smalltext, String bigtext, String freelockinfo) {
		// fullscreen shows the lock overlay with both texts, and it stays until runFragment, a
		// back press or userIsLoggedIn hides it. Otherwise a non-cancelable dialog shows smalltext
		// only.
		if (fullscreen) {
			logoutblocker.setVisibility(View.VISIBLE);
			lockTextA.setText(smalltext);
			lockTextB.setText(bigtext);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Maximale Ger\u00e4te");
			builder.setMessage(smalltext);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Showing a dialog on a finishing activity fails in the window manager, so the dialog
			// is skipped then.
			if (!isFinishing()) {
				builder.create().show();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void openAboAlertDialog(IssuesModel mIssue) {
		// Kept for purchasesUpdatedListener, which needs the issue once the store answers.
		this.mIssue = mIssue;
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View dialogView = layoutInflater.inflate(R.layout.fragment_abo_zwische_page, null);
		dialogView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
				.MATCH_PARENT));
		alertDialog.setView(dialogView);
		LinearLayout anmeldeCard = (LinearLayout) dialogView.findViewById(R.id.anmelde_card);
		LinearLayout probeaboCard = (LinearLayout) dialogView.findViewById(R.id.probeabo_card);
		LinearLayout inappkaufCard = (LinearLayout) dialogView.findViewById(R.id.inappkauf_card);
		ImageView mIVReturnButton = (ImageView) dialogView.findViewById(R.id.return_button);
		TextView mKeineBerechtigungTV = (TextView) dialogView.findViewById(R.id.keineBerechtigung);
		UserModel userdata = AppController.getInstance().getUserdatamodel();
		if (userdata != null) {
			if (userdata.isValid) {
				// Only a valid user below AppConfig.minaccesslevel sees the no-permission text
				// with the sign-in card hidden, for example accesslevel 1 with a minimum of 2. A
				// missing or invalid user, or a valid one at or above the minimum, sees the
				// sign-in card.
				if (userdata.accesslevel < AppConfig.minaccesslevel) {
					//Keine Berechtigung
					mKeineBerechtigungTV.setVisibility(View.VISIBLE);
					anmeldeCard.setVisibility(View.GONE);
				} else {
					//Berechtigung
					mKeineBerechtigungTV.setVisibility(View.GONE);
					anmeldeCard.setVisibility(View.VISIBLE);
				}
			} else {
				mKeineBerechtigungTV.setVisibility(View.GONE);
				anmeldeCard.setVisibility(View.VISIBLE);
			}
		} else {
			mKeineBerechtigungTV.setVisibility(View.GONE);
			anmeldeCard.setVisibility(View.VISIBLE);
		}
		mIVReturnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null) {
					alertDialog.cancel();
				}
			}
		});
		anmeldeCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null) {
					// Closes the dialog and starts the SSO sign-in; the result comes back through
					// the login callbacks.
					alertDialog.cancel();
					AppController.getInstance().getSso(MainActivity.this).sync(MainActivity.this, true);
				}
			}
		});
		
		inappkaufCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shop view replaces the content of the same dialog, so its close button and
				// cancel act on this one dialog. The three subscription buttons buy subscriptions,
				// and the single-issue button buys a one-time product for mIssue.
				View abodialog = layoutInflater.inflate(R.layout.fragment_abo_shop, null);
				abodialog.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
						.MATCH_PARENT));
				// setContentView replaces the view given with setView on the already showing
				// dialog, and show is called on it again at the end.
				alertDialog.setContentView(abodialog);
				//-- Buttons
				einmonatInAppBTN = (Button) abodialog.findViewById(R.id.einenmonat_btn);
				dreimonatInAppBTN = (Button) abodialog.findViewById(R.id.dreimonate_btn);
				einjahrInAppBTN = (Button) abodialog.findViewById(R.id.einjahr_btn);
				einzelausgabeBTN = (Button) abodialog.findViewById(R.id.einzelausgabe_btn);
				//-- Beschreibung
				TextView mEinzelBezeichnungTitleTV = (TextView) abodialog.findViewById(R.id.einzel_name_txtview);
				TextView mEinzelBezeichnungTV = (TextView) abodialog.findViewById(R.id.einzel_desc_txtview);
				//-- ImageButton
				ImageView zuruckButtonIWAbo = (ImageView) abodialog.findViewById(R.id.close_button);
				TextView header = (TextView) abodialog.findViewById(R.id.premiumText);
				zuruckButtonIWAbo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (alertDialog != null) {
							alertDialog.cancel();
						}
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					
					}
				});
				Typeface fontlogo = Typeface.createFromAsset(getAssets(), "fonts/georgia.ttf");
				header.setTypeface(fontlogo);
				// Without an issue, the single-issue texts keep the layout's defaults.
				if (mIssue != null) {
					mEinzelBezeichnungTitleTV.setText("Einzelausgabe: " + mIssue.getRawIssueName() + " vom " + mIssue.getDEFormattedPubDate());
					mEinzelBezeichnungTV.setText("Sie erhalten die Einzelausgabe vom " + mIssue.getDEFormattedPubDate());
				}
				einmonatInAppBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startNewBillingConnection("einmonatsaboneu", true);
					}
				});
				dreimonatInAppBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startNewBillingConnection("dreimonatsaboneu", true);
					}
				});
				einjahrInAppBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startNewBillingConnection("einjahraboneu", true);
					}
				});
				einzelausgabeBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startNewBillingConnection("einzelausgabeneu", false);
					}
				});
				alertDialog.show();
			}
		});
		
		probeaboCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trial card opens the subscription website in a browser and closes the
				// dialog.
				Intent mBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.urlWebsiteAbo));
				startActivity(mBrowserIntent);
				alertDialog.cancel();
			}
		});
		
		
		alertDialog.show();
	}
	
	private void startInAppKauf(String Sku) {
		// One-time product type, used for the single issue.
		startKauf(Sku, BillingClient.SkuType.INAPP);
	}
	
	private void startAboKauf(String Sku) {
		// Subscription product type.
		startKauf(Sku, BillingClient.SkuType.SUBS);
	}
	
	/**
	 * Connects to the store; once connected, subscriptions go to startAboKauf, the single issue
	 * (for mIssue) to startInAppKauf. The store's answer arrives in onPurchasesUpdated.
	 */
	private void startNewBillingConnection(String productID, boolean abo) {
		// Each purchase attempt builds a new client and stores it in the field, so startKauf and
		// the purchase listener use the client from the latest attempt.
		billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Only a successful setup goes on to the product query; any other code shows the
				// "not possible" toast.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					if (abo) {
						startAboKauf(productID);
					} else {
						startInAppKauf(productID);
					}
				} else {
					Toast.makeText(MainActivity.this, "Der Kauf ist zurzeit nicht m\u00f6glich.", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}
	
	/**
	 * Set by startNewBillingConnection and null until the first purchase attempt.
	 */
	private BillingClient billingClient;
	
	/** Looks the product up in the store and starts its payment. */
	private void startKauf(String sku, String skuType) {
		ArrayList<String> skus = new ArrayList<>();
		skus.add(sku);
		billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// An empty or null detail list counts as failure. Only one sku is queried, so the
				// first entry is the one bought.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
					billingClient.launchBillingFlow(MainActivity.this, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
				} else {
					Toast.makeText(MainActivity.this, "Der Kauf ist zurzeit nicht m\u00f6glich.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * A paid single issue is stored for mIssue (DBConnect.savePurchasedProduct), consumed so that
	 * the next issue can be bought, and opened once the access check grants it. A paid subscription
	 * is acknowledged. Anything else leaves everything as it was.
	 */
	private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			// A cancelled or failed flow, or a null list, ends here with a toast and no state
			// change.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
				Toast.makeText(MainActivity.this, "Der Kauf wurde nicht abgeschlossen.", Toast.LENGTH_LONG).show();
				return;
			}
			for (Purchase purchase : purchases) {
				// Only completed purchases are handled; pending ones are skipped in this call.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}
				// Matched by product id. Example: standardview 1 and isBeilage 0 opens
				// AusgabenViewpager with the issue id as tab2; otherwise einzelseite_pdf_ansicht
				// opens with the id as tab1. The issue opens only when IssueViewAuthorization
				// grants it.
				if (purchase.getSkus().contains("einzelausgabeneu")) {
					if (mIssue != null) {
						mDB.savePurchasedProduct(mIssue);
						if (new IssueViewAuthorization(MainActivity.this).UserMinAccessLevelAuth(mIssue)) {
							if (mPref.getInt("standardview", 0) == 1 && mIssue.isBeilage != 1) {
								runFragment(AusgabenViewpager.class, 0, mIssue.id, mIssue);
							} else {
								runFragment(einzelseite_pdf_ansicht.class, mIssue.id, 0, mIssue);
							}
						}
					}
					// Consumed whether or not mIssue was set, so the same product can be bought
					// again; the result is only logged.
					billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult result, String purchaseToken) {
							Log.d("consumePurchase", result.getResponseCode() + " " + result.getDebugMessage());
						}
					});
				} else if (!purchase.isAcknowledged()) {
					billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult result) {
							Log.d("acknowledgePurchase", result.getResponseCode() + " " + result.getDebugMessage());
						}
					});
				}
			}
		}
	};
	
	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		super.applyOverrideConfiguration(overrideConfiguration);
	}
	
	/**
	 * Callback for DBDeletetask, called on the main thread after the deletion finishes.
	 */
	interface DBTaskDelegate {
		void didDeleteFromDB();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without result data nothing happens, not even on cancel.
		if (data != null) {
			// authorization request result
			if (requestCode == 9001 && resultCode == RESULT_OK) {
				// Request code 9001 with RESULT_OK carries an AppAuth authorization response or
				// error; fromIntent reads each from the intent, and the SSO object gets both.
				AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
				AuthorizationException ex = AuthorizationException.fromIntent(data);
				AppController.getInstance().getSso(null).update(resp, ex);
			}
			// A cancel with data, on any request code, clears the SSO object's mSyncInProgress
			// flag and reports a failed login, which resets the popup and deletes the stored user.
			if (resultCode == RESULT_CANCELED) {
				AppController.getInstance().getSso(this).mSyncInProgress = false;
				userLoginFailed("Login Fail", 0);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Same steps as onStop.
		oneTimeOnPause = true;
		handlerOffline.removeCallbacks(runnableOffline);
		if (M31Utils.isOnline(this)) {
			pauseSession();
		}
	}
	
	/**
	 * Compared in the offline runnable with both the response status and data.action.
	 */
	int REQUEST_SUCCESS = 257;
	int REQUEST_FAILURE = 4096;
	
	/**
	 * Reports the valid user's session as paused, sending the session id and client id 1. Success
	 * and failure are only logged, and nothing is sent without a valid stored user.
	 */
	private void pauseSession() {
		if (AppController.getInstance() != null) {
			UserModel mUserModelPause = AppController.getInstance().getUserdatamodel();
			if (mUserModelPause != null) {
				if (mUserModelPause.isValid) {
					HashMap<String, String> mRequestValues = new HashMap<String, String>();
					mRequestValues.put("methodName", "evivaSessionPause");
					mRequestValues.put("namespace", "m31\\API\\EvivaMethods");
					mRequestValues.put("args", "{\"sessionID\": \"" + mUserModelPause.session + "\", \"clientID\": 1}");
					new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), MainActivity.this, mRequestValues, new VolleyPostResponseDelegate() {
						@Override
						public void onSuccess(String response) {
							Log.d("pauseSession", response);
						}
						
						@Override
						public void onFailed(VolleyError error) {
							error.printStackTrace();
						}
					}).startRequest();
				}
			}
		}
	}
	
	@Override
	public void resumeSession() {
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back presses are handled here; other keys go to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// With a single entry left, the first screen, back finishes the activity
					// instead of emptying the container.
					if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
						getSupportFragmentManager().popBackStack();
						//Remove logoutblocker
						logoutblocker.setVisibility(View.GONE);
						// popBackStack only schedules the pop, so the count still includes the
						// entry being removed. Index count-2 is the entry that becomes the top.
						// With 3 entries (0, 1, 2), entry 1 is read. Its name is the screen's
						// name given to addToBackStack, which keeps the same-screen check in
						// runFragment in step.
						simplenamefrag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager()
								.getBackStackEntryCount() - 2).getName();
					} else {
						finish();
					}
					// Returning true marks the back press as consumed, so the default back
					// handling does not run.
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


}
