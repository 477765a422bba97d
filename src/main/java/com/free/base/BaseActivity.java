package com.free.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.free.ads.AdManager;
import com.tellerel.tktech.proxy.app.App;

/**
 * Every screen of the app: listed in App.activityList while it lives, so that App can finish
 * them all.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the list exists only in the main process
        if (((App) getApplication()).activityList != null) {
            ((App) getApplication()).activityList.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (((App) getApplication()).activityList != null) {
            ((App) getApplication()).activityList.remove(this);
        }
    }

    /**
     * Ad consent belongs to the ad service.
     */
    protected void checkConsentEveryLaunch() {
        AdManager.getInstance().checkConsent(this);
    }
}
