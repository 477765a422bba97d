package com.tellerel.tktech.proxy;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.service.LoadDataService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the launcher and the tests: the Facebook init
 * provider, the state service's binder, the services the app starts, and loopback servers.
 */
public final class Host {

    public static void initFacebook() {
        // the SDK's calls to its servers don't run here
        FacebookSdk.setExecutor(command -> { });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.tellerel.tktech.proxy.FacebookInitProvider");
    }

    /**
     * Creates the state service and hands its binder to every bind of it.
     */
    public static AllStateService bindStateService() {
        AllStateService service = Robolectric.buildService(AllStateService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AllStateService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs every intent service that the app has started since the last call.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = intent.getComponent() == null ? Object.class : Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
            }
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Loads the servers of the given config and waits for their pings.
     */
    public static void loadServers(String config) throws InterruptedException {
        waitFor(() -> !ConnectionManager.getInstance().isServerPinging());
        ConnectionManager.getInstance().init(false, config);
        ConnectionManager.getInstance().loadServers();
        waitFor(() -> !ConnectionManager.getInstance().isServerPinging());
    }

    /**
     * ConnectionManager is a process-wide singleton: each test starts from no pick and no VPN.
     */
    public static void resetConnection() {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.setCurrentServer(null);
        manager.setVipServer(false);
        manager.setVipUser(false);
        manager.setConnected(false);
        manager.setAlternateServer(null);
        manager.setIpBean(null);
    }

    public static String toastText() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A local IP info address answering {"ip":"127.0.0.1","country":"CA"}, set as the app's.
     */
    public static HttpServer ipInfoServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"ip\":\"127.0.0.1\",\"country\":\"CA\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SPUtils.getInstance().put(LoadDataService.IP_INFO_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/json");
        return server;
    }

    public static ServerSocket listen(String host) throws Exception {
        return new ServerSocket(0, 50, InetAddress.getByName(host));
    }

    /**
     * A server config entry: {host, port, country, country_name, alias, load, vip}.
     */
    public static String server(String host, int port, String country, String alias, int load, boolean vip) {
        return String.format("{\"host\":\"%s\",\"port\":%d,\"country\":\"%s\",\"country_name\":\"%s\",\"alias\":\"%s\",\"load\":%d,\"vip\":%b}",
                host, port, country, new java.util.Locale("", country).getDisplayCountry(), alias, load, vip);
    }

    public static String config(boolean ssMode, String... servers) {
        return "{\"ss_mode\":" + ssMode + ",\"servers\":[" + String.join(",", servers) + "]}";
    }
}
