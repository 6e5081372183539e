/*
 * Splash activity that loads ad configuration from the server, stores it in AdSingleton, then
 * moves on to the tutorial or the main screen. onCreate starts the JSON request; on success the
 * ads are parsed and routing happens with no delay, and on failure routing happens after 200 ms
 * without ad data. Routing reads a first-start flag from the appconfig preferences; on first start
 * it also deletes the files in the cached bilder directory. The splash then finishes itself.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Models.Ads.ArticleBannerAd;
import de.obvenix.epaper.Models.Ads.IssueBannerAdModel;
import de.obvenix.epaper.Models.Ads.htmlAdData;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31JsonFetch;

import java.io.File;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    /**
     * Assigned in onCreate before the request starts, because setSplashScreen reads it once the
     * fetch completes.
     */
    private SharedPreferences pref;


    private void hide() {

        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        hide();

        AppConfig cfg = new AppConfig();
        pref = this.getSharedPreferences("appconfig", Context.MODE_PRIVATE);


        // webrequest to get the ad data
        String completePath = cfg.CompletePath + "/getADData.php?appVersion=5.1:2500";
        // Task id 0 is passed both here and with the request below.
        M31JsonFetch fetchAdsJson = new M31JsonFetch(this, null, new M31JsonFetchDelegate() {
            @Override
            public boolean didfinishFetchingJson(JSONObject data, Integer id) {


                SplashScreen.this.parseAdsJson(data);
                SplashScreen.this.setSplashScreen(0);
                return false;
            }

            @Override
            public void didReceiveError(VolleyError error) {
                // No ad data is parsed on this path; the short delay is the only difference from
                // the success path.
                SplashScreen.this.setSplashScreen(200);
            }
        },0);
        fetchAdsJson.getJsonResponse(completePath,0);
    }

    private void setSplashScreen(int time){
        // The no-argument Handler binds to the calling thread's looper, so the routing runs on
        // that thread after time milliseconds.
        new Handler().postDelayed(() -> {
            Intent i;
            // Überprüfe ob erster start der App
            if (pref.getBoolean("firststartapp3.0", true)) {
                // listFiles returns null when the directory does not exist; only its direct
                // entries are deleted.
                File[] files = new File(getCacheDir(), "bilder").listFiles();
                if (files != null) {
                    for(File file: files) {
                        file.delete();
                    }
                }
                i = new Intent(SplashScreen.this, TutorialActivity.class);
            } else {
                i = new Intent(SplashScreen.this, MainActivity.class);
            }
            startActivity(i);
            // Removes the splash from the back stack, so pressing back from the next screen does
            // not return here.
            finish();
        }, time);
    }

    private void parseAdsJson(JSONObject data){
        if (data != null) {
            // optJSONObject yields null for a missing key, and that null is passed straight to the
            // model constructors below.
            JSONObject jsonIssueBannerAd = data.optJSONObject("IssueBannerAd");
            JSONObject jsonArticleBannerAd = data.optJSONObject("ArticleBannerAd");
            JSONObject jsonhtmlAdData = data.optJSONObject("htmlAdData");
            AdSingleton.getInstance().sethtmlAdData(new htmlAdData(jsonhtmlAdData));
            AdSingleton.getInstance().setArticleBannerAd(new ArticleBannerAd(jsonArticleBannerAd));
            AdSingleton.getInstance().setIssueBannerAd(new IssueBannerAdModel(jsonIssueBannerAd));
        }
    }
}
