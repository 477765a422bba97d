package com.free.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service: it keeps the calls the app makes and shows no ads.
 */
public class AdManager {

    private static final String TAG = "AdManager";
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void init(boolean debug, String config, int style, int color) {
        Log.i(TAG, "ad stand-in set up, config " + (config == null ? 0 : config.length()) + " chars");
    }

    public void init() {
        Log.i(TAG, "init");
    }

    public void checkConsent(Activity activity) {
        Log.i(TAG, "no consent form in the stand-in");
    }

    public void loadAd(String placement) {
        Log.i(TAG, "no ad for " + placement);
    }

    public void preloadAds() {
        Log.i(TAG, "preloadAds");
    }

    public void onMainLaunched() {
        Log.i(TAG, "onMainLaunched");
    }
}
