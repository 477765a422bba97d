/*
 * Shows the VIP offer and, on the subscribe tap, asks the shared IabHelper to buy the VIP
 * subscription; the screen closes when billing accepts and stays open with a failure toast
 * otherwise.
 */
package com.tellerel.tktech.proxy.iab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.blankj.utilcode.util.ToastUtils;
import com.free.base.BaseActivity;
import com.tellerel.tktech.proxy.R;

/**
 * The VIP offer with a subscribe button.
 */
public class IabActivity extends BaseActivity {

    /**
     * NEW_TASK is always added, so a non-activity context such as the application can start this
     * screen.
     */
    public static void startIabActivity(Context context) {
        Intent intent = new Intent(context, IabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab);
        findViewById(R.id.btn_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // purchaseVip also returns false when IabHelper.initIabHelper has not run yet, so
                // that case shows the same toast.
                if (IabHelper.getInstance().purchaseVip()) {
                    finish();
                } else {
                    ToastUtils.showLong(R.string.purchase_failed);
                }
            }
        });
    }
}
