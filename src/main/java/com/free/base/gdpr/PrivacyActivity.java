/*
 * Shows the privacy screen. Its accept button records acceptance, starts the app again from its
 * launch entry and closes this screen.
 */
package com.free.base.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.free.base.BaseActivity;
import com.free.base.guide.GuideActivity;
import com.tellerel.tktech.proxy.R;

/**
 * Shows the privacy policy; accepting it ends the guide and runs the launch screen again.
 */
public class PrivacyActivity extends BaseActivity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PrivacyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before relaunching, so isShowGuide already reads false when the launch
                // screen runs.
                GuideActivity.setGuideAccepted();
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
                // Finishing takes this screen off the back stack, so Back from the relaunched
                // screen does not return here.
                finish();
            }
        });
    }
}
