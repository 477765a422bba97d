/*
 * Runs the whole app under Robolectric as one scripted session. It binds a listening socket on
 * each host and port of the shipped "server" asset, starts a local IP info server, and prepares
 * the Facebook init provider and the state service binder. It then walks splash, privacy, the
 * screen after privacy and main, and finally taps connect. Each step depends on the previous
 * screen having started the next one, which openNext takes from the shadow application. show
 * prints each screen's visible texts and saves a PNG; the sockets and HTTP server are closed at
 * the end.
 */
package com.tellerel.tktech.proxy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.allconnect.ConnectionManager;
import com.free.base.util.AssetUtils;
import com.sun.net.httpserver.HttpServer;
import com.tellerel.tktech.proxy.splash.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Robolectric's host and goes through it as a user would; prints each
 * screen's texts and writes its PNG to target/screens/. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // the shipped servers' hosts and a local IP info address, all on this machine
        List<ServerSocket> servers = new ArrayList<>();
        // Each ServerSocket is bound with a backlog of 50 and never accepts; the OS still
        // completes incoming connections into the backlog, so connections to these addresses
        // succeed. Binding fails if a host is not an address of this machine.
        JSONArray config = new JSONObject(AssetUtils.readAsset("server")).getJSONArray("servers");
        for (int i = 0; i < config.length(); i++) {
            servers.add(new ServerSocket(config.getJSONObject(i).getInt("port"), 50,
                    InetAddress.getByName(config.getJSONObject(i).getString("host"))));
        }
        HttpServer ipInfo = Host.ipInfoServer();
        Host.initFacebook();
        Host.bindStateService();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash only records the services it starts; this runs the intent services among
        // them, and the wait below polls until ConnectionManager has a free server list.
        Host.runStartedServices();
        Host.waitFor(() -> ConnectionManager.getInstance().getFreeServers() != null);
        show("splash", splash);
        // Moves the main looper's clock 1500 ms ahead so the splash's delayed step to the next
        // screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Activity privacy = openNext();
        show("privacy", privacy);
        // Accepting privacy starts the next screen, which openNext then builds.
        privacy.findViewById(R.id.btn_accept).performClick();

        // The screen started after privacy is built but not kept; another 1500 ms of looper time
        // lets it start main.
        openNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Activity main = openNext();
        show("main", main);

        main.findViewById(R.id.connect_button).performClick();
        // waitFor fails the run if the connection is not made within 10 s.
        Host.waitFor(() -> ConnectionManager.getInstance().isConnected());
        show("main-connected", main);

        // stop(0) closes the IP info server without waiting for open exchanges.
        ipInfo.stop(0);
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    /**
     * Creates and shows the activity that the app started last.
     */
    @SuppressWarnings("unchecked")
    private static Activity openNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The component class name of the intent is loaded by name; the unchecked cast assumes it
        // names an Activity.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Bitmap.createBitmap throws for a width or height of zero, so this needs the decor view
        // laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory; mkdirs creates target/screens on the
        // first run.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   -> " + file);
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree of an invisible or gone view, so hidden texts are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the output only lists texts that are visible to the user.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
