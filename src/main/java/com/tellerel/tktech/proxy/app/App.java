/*
 * Application class that sets up crash reporting, the shared HTTP client and logging, and runs a
 * one-time certificate import, in every process that starts it. Only in the main process does it
 * then build the activity list, the log paths, the event-bus subscription, the connection manager
 * and the ad manager. An AdEvent posted on the event bus finishes every tracked activity through
 * finishAllActivity. In other processes the activity list and the static log paths stay null.
 */
package com.tellerel.tktech.proxy.app;

import android.support.v4.content.ContextCompat;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.tellerel.tktech.proxy.R;
import com.facebook.LoggingBehavior;
import com.facebook.FacebookSdk;
import com.free.ads.AdManager;
import com.free.ads.event.AdEvent;
import com.free.allconnect.ConnectionManager;
import com.free.base.BaseActivity;
import com.free.base.BaseApplication;
import com.free.base.BaseConfig;
import com.free.base.util.AssetUtils;
import com.lzy.okgo.OkGo;

import io.fabric.sdk.android.Fabric;

import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.strongswan.android.security.CertificateUtils;
import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class App extends BaseApplication {

    /**
     * Created only in the main process and null elsewhere, which finishAllActivity tolerates by
     * doing nothing.
     */
    public List<BaseActivity> activityList;

    /**
     * Directories under the app files dir, for example filesDir + "/log/disconnect/"; onCreate
     * sets them only in the main process.
     */
    public static String disconnectLogPath;
    public static String connectLogPath;

    /**
     * Preference key that records the certificate import has already run, so it happens once per
     * install.
     */
    public static final String HAS_IMPORT_CER = "has_import_cer";

    static {
        // register the local certificate key store provider
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    @Override
    public void finishAllActivity() {
        if (null != activityList) {

            if (activityList.isEmpty()) {
                return;
            }

            // Removing through the iterator keeps the loop valid while it empties the list; each
            // activity is finished before it is dropped.
            Iterator<BaseActivity> it = activityList.iterator();
            while (it.hasNext()) {
                BaseActivity activity = it.next();
                Logger.d("finishedActivityName = " + activity.getClass().getName());
                activity.finish();
                it.remove();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics crashlyticsKit = new Crashlytics();
        Fabric.with(this, crashlyticsKit);

        Utils.init(this);

        // init okGO
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // All three OkHttp timeouts are 10 seconds; the client is built and handed to OkGo below.
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);

        // Returning false for every priority silences all Logger output, including the debug lines
        // in finishAllActivity.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String message) {
                return false;
            }
        });

        // The flag is written only after the import returns, so if the import throws, the flag
        // stays false and the import runs again on the next start.
        if (!SPUtils.getInstance().getBoolean(HAS_IMPORT_CER, false)) {
            CertificateUtils.importMyCertificate(this);
            SPUtils.getInstance().put(HAS_IMPORT_CER, true);
        }

        // A retry count of 1 lets OkGo repeat a failed request once.
        OkGo.getInstance().init(this)
                .setOkHttpClient(builder.build())
                .setRetryCount(1);

        BaseConfig.canTracker = false;


        // only in the main app process
        if (getCurProcessName(getApplicationContext()).equals("com.tellerel.tktech.proxy")) {
            activityList = new ArrayList<>();
            disconnectLogPath = getFilesDir() + "/log/disconnect/";
            connectLogPath = getFilesDir() + "/log/connect/";

            // Registering here lets onEvent receive AdEvents; onLowMemory unregisters, and after
            // that AdEvents no longer close activities.
            EventBus.getDefault().register(this);

            FacebookSdk.setIsDebugEnabled(false);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

            ConnectionManager.getInstance().init(false, AssetUtils.readAsset("server"));

            AdManager.getInstance().init(false, AssetUtils.readAsset("audience_init.json"), 0,
                    ContextCompat.getColor(this, R.color.main_color_block_bg));

        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.i("Application onLowMemory");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; any AdEvent, whatever it carries, closes all tracked
     * activities.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdEvent event) {
        finishAllActivity();
    }
}
