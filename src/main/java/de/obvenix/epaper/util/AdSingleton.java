package de.obvenix.epaper.util;

import de.obvenix.epaper.Models.Ads.ArticleBannerAd;
import de.obvenix.epaper.Models.Ads.IssueBannerAdModel;
import de.obvenix.epaper.Models.Ads.htmlAdData;

/**
 * Holds the ad data that the splash screen loads, for the whole app run. Each getter returns null
 * until the splash screen has set it.
 */
public class AdSingleton {
    private static AdSingleton mInstance;

    private htmlAdData mHtmlAdData;
    private ArticleBannerAd mArticleBannerAd;
    private IssueBannerAdModel mIssueBannerAd;

    private AdSingleton() {
    }

    public static synchronized AdSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new AdSingleton();
        }
        return mInstance;
    }

    public htmlAdData gethtmlAdData() {
        return mHtmlAdData;
    }

    public void sethtmlAdData(htmlAdData data) {
        mHtmlAdData = data;
    }

    public ArticleBannerAd getArticleBannerAd() {
        return mArticleBannerAd;
    }

    public void setArticleBannerAd(ArticleBannerAd ad) {
        mArticleBannerAd = ad;
    }

    public void setIssueBannerAd(IssueBannerAdModel ad) {
        mIssueBannerAd = ad;
    }
}
