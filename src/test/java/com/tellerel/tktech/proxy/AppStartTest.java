/*
 * Robolectric tests of the app's start and its process-wide state. They cover the one-time
 * certificate import and the shipped server counts, the application finishing tracked screens on
 * ad events until low memory, analytics skipping untitled events, splash navigation through
 * privacy to main, service start once the state service binds, a refused VIP purchase, and the IP
 * lookup. setUp resets the ConnectionManager singleton before each test. Timing is driven by
 * advancing the main looper's clock rather than by sleeping, except in Host.waitFor.
 */
package com.tellerel.tktech.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.free.ads.event.AdEvent;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.service.LoadDataService;
import com.free.base.gdpr.PrivacyActivity;
import com.sun.net.httpserver.HttpServer;
import com.tellerel.tktech.proxy.analytics.AnalyticsLogger;
import com.tellerel.tktech.proxy.app.App;
import com.tellerel.tktech.proxy.iab.IabActivity;
import com.tellerel.tktech.proxy.iab.IabHelper;
import com.tellerel.tktech.proxy.main.MainActivity;
import com.tellerel.tktech.proxy.splash.SplashActivity;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.strongswan.android.security.CertificateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The cast holds only while the test application is App.
     */
    private App app;
    /**
     * Filled by onEvent, and only while the IP lookup test has this instance registered.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Clears the current server, VIP flags, connection state, alternate server and IP info
        // left by other tests.
        Host.resetConnection();
    }

    @Subscribe
    public void onEvent(IpInfoUpdateEvent event) {
        events.add(event);
    }

    private void restartApp() {
        // onCreate registers the application on the EventBus again, and EventBus throws for a
        // subscriber that is already registered, so it is unregistered first.
        EventBus.getDefault().unregister(app);
        app.onCreate();
    }

    @Test
    public void startImportsTheCertificateOnceAndKeepsTheShippedServers() throws Exception {
        // A false flag forces the import on the next start.
        SPUtils.getInstance().put(App.HAS_IMPORT_CER, false);
        restartApp();
        assertTrue(SPUtils.getInstance().getBoolean(App.HAS_IMPORT_CER));
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        assertTrue(store.containsAlias(CertificateUtils.CA_ALIAS));
        store.deleteEntry(CertificateUtils.CA_ALIAS);
        // With the flag now true, a second start must not import again, so the deleted entry stays
        // missing.
        restartApp();
        assertFalse(store.containsAlias(CertificateUtils.CA_ALIAS));

        ConnectionManager.getInstance().loadServers();
        Host.waitFor(() -> !ConnectionManager.getInstance().isServerPinging());
        // These counts come from the servers in the shipped config.
        assertEquals(3, ConnectionManager.getInstance().getFreeServers().size());
        assertEquals(2, ConnectionManager.getInstance().getVipServers().size());
    }

    @Test
    public void adEventFinishesOpenScreensUntilLowMemory() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The application tracks created screens in activityList, which the AdEvent handler
        // finishes.
        assertTrue(app.activityList.contains(privacy));
        EventBus.getDefault().post(new AdEvent());
        assertTrue(splash.isFinishing() && privacy.isFinishing());

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After onLowMemory the same event leaves the main screen open.
        app.onLowMemory();
        EventBus.getDefault().post(new AdEvent());
        assertFalse(main.isFinishing());
    }

    @Test
    public void analyticsLogsTitledEventsOnly() {
        Host.initFacebook();
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Empty and null titles must create no app event; this is seen through the SDK's debug
        // log, which the APP_EVENTS behavior turns on.
        AnalyticsLogger.logEvent("");
        AnalyticsLogger.logEvent(null);
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Created app event")));
        AnalyticsLogger.logEvent("vpn_connect");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Created app event") && log.msg.contains("vpn_connect")));
    }

    private static Class<?> next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when no activity was started since the last call.
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void splashWaitsForTheNetworkThenGoesThroughPrivacyToMain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time pass; the offline splash only shows the toast, starts nothing
        // and stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.no_available_network), Host.toastText());
        assertNull(next());
        assertFalse(offline.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With this preference set and the network back, privacy opens between 1000 and 1500 ms of
        // looper time, as the two checks below pin down.
        SPUtils.getInstance().put("is_show_guide", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PrivacyActivity.class, next());
        Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.btn_accept).performClick();
        // Accepting privacy returns to the splash, which then opens main after 1500 ms of looper
        // time.
        assertEquals(SplashActivity.class, next());
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class, next());

        // When already connected, the splash opens main at once, without any looper time passing.
        ConnectionManager.getInstance().setConnected(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class, next());
    }

    @Test
    public void splashStartsTheLoadsWhenTheStateServiceConnects() throws Exception {
        long start = System.currentTimeMillis();
        // Binding first hands the binder to the splash's own bind of the state service.
        Host.bindStateService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains every started service intent, so none is left for later checks.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        assertTrue(started.toString(), started.contains("com.free.allconnect.service.LoadDataService action_start"));
        // The load writes a load_time no earlier than this test's start; waitFor allows up to 10
        // s.
        Host.waitFor(() -> SPUtils.getInstance().getLong("load_time") >= start);
    }

    @Test
    public void vipPurchaseIsRefusedAndTheUserStaysNonVip() {
        // With debug off nothing is logged; billing in this environment refuses the purchase, so
        // the user stays non-VIP and the screen stays open with the toast.
        IabHelper.getInstance().initIabHelper(false);
        Activity iab = Robolectric.buildActivity(IabActivity.class).setup().get();
        iab.findViewById(R.id.btn_subscribe).performClick();
        assertEquals(app.getString(R.string.purchase_failed), Host.toastText());
        assertFalse(ConnectionManager.getInstance().isVipUser());
        assertFalse(iab.isFinishing());
    }

    @Test
    public void ipLookupSetsTheIpInfoOrLeavesItNull() throws Exception {
        // Points the app's IP_INFO_URL at a local server that answers with country CA.
        HttpServer server = Host.ipInfoServer();
        EventBus.getDefault().register(this);
        try {
            LoadDataService.start(app);
            Host.runStartedServices();
            assertEquals("CA", ConnectionManager.getInstance().getIpBean().getCountry());
            // One successful lookup posts exactly one IpInfoUpdateEvent.
            assertEquals(1, events.size());

            // With the server stopped the second lookup fails: the IP info stays null and no
            // second event is posted.
            server.stop(0);
            ConnectionManager.getInstance().setIpBean(null);
            LoadDataService.start(app);
            Host.runStartedServices();
            assertNull(ConnectionManager.getInstance().getIpBean());
            assertEquals(1, events.size());
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving this instance
            // subscribed for later tests.
            EventBus.getDefault().unregister(this);
        }
    }
}
