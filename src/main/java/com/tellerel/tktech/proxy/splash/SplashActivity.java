/*
 * Runs the launch screen: starts the state service, initializes ads, the P2P update service,
 * billing and consent, then leaves for the main flow. On resume with a network it either leaves at
 * once when ConnectionManager says to skip the splash, or starts a 1500 ms countdown on the app
 * info view whose end callback triggers the same exit. Every step that touches the view or
 * navigates is guarded by isResumed.
 */
package com.tellerel.tktech.proxy.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.orhanobut.logger.Logger;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.tellerel.tktech.proxy.R;
import com.tellerel.tktech.proxy.iab.IabHelper;
import com.tellerel.tktech.proxy.main.MainActivity;
import com.free.ads.AdManager;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.base.BaseStateActivity;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.service.LoadDataService;
import com.free.base.gdpr.PrivacyActivity;
import com.free.base.guide.GuideActivity;
import com.free.base.p2p.P2PUpdateIntentService;
import com.free.base.view.AppInfoView;

public class SplashActivity extends BaseStateActivity {

    private AppInfoView appInfoView;

    public SplashActivity() {
        super(R.layout.activity_splash);
    }

    private void endAppInfoAnim() {
        if (isResumed && appInfoView != null) {
            appInfoView.endAnim();
        }
    }

    private void goMainActivity() {
        Logger.i("goMainActivity");
        // Navigation is skipped when not resumed; the anim-end callback can fire after the
        // activity is paused.
        if (!isResumed) {
            return;
        }
        // When the guide should still be shown, the privacy screen is opened instead of the main
        // screen, and main-launch ad handling is not triggered.
        if (GuideActivity.isShowGuide()) {
            PrivacyActivity.startActivity(this);
        } else {
            MainActivity.startActivity(this);
            AdManager.getInstance().onMainLaunched();
        }
        // Finishing removes the splash from the back stack.
        finish();
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // A non-activity context has no task to start into, so a new task is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void startAppInfoAnim(long duration) {
        if (isResumed && appInfoView != null) {
            appInfoView.setDuration(duration);
            appInfoView.startAnim();
        }
    }

    private void startAppInfoCountdown() {
        if (isResumed && appInfoView != null) {
            appInfoView.startCountdown(1500);
        }
    }

    @Override
    protected void initViews() {
        appInfoView = findViewById(R.id.appInfoView);
        appInfoView.setAnimListener(new AppInfoView.AnimListener() {
            @Override
            public void onAnimEnd() {
                Logger.i("onAnimEnd isResumed = " + isResumed);
                if (isResumed) {
                    goMainActivity();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The state service is started before the base class onCreate runs.
        Intent intent = new Intent(this, AllStateService.class);
        startService(intent);

        super.onCreate(savedInstanceState);
        debug = false;

        AdManager.getInstance().init();
        P2PUpdateIntentService.start(this);

        try {
            IabHelper.getInstance().initIabHelper(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkConsentEveryLaunch();

        AdManager.getInstance().loadAd("vpn_shouye2");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a network the countdown never starts, so the splash stays until a later resume
        // finds a connection.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showLong(R.string.no_available_network);
            return;
        }

        if (ConnectionManager.getInstance().shouldSkipSplash()) {
            goMainActivity();
        } else {
            startAppInfoCountdown();
        }
    }

    @Override
    protected void onStatusChanged() {
        Logger.i("connectStatus = " + connectionStatus);
    }

    @Override
    protected void onVpnStateServiceConnected() {
        Logger.i("onVpnStateServiceConnected");
        // Data, ads and servers are loaded only when the VPN is not already connected.
        if (!isVpnConnected()) {
            LoadDataService.start(Utils.getApp());
            AdManager.getInstance().preloadAds();
            ConnectionManager.getInstance().loadServers();
        }
    }
}
