/*
 * Robolectric tests for the main screen, run against real loopback sockets that stand in for the
 * VPN servers. setUp resets Host, opens one listening socket per country and loads three servers:
 * a silent US entry, a reachable US entry and a German entry. It then binds the state service and
 * records every state the service reports. Tests connect either through connectTo or through
 * MainActivity's views. They check the recorded states, the ConnectionManager singleton and the
 * on-screen text, and tearDown closes both sockets.
 */
package com.tellerel.tktech.proxy.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.allconnect.ConnectionManager;
import com.free.allconnect.bean.IPBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.service.AllStateService.ConnectState;
import com.tellerel.tktech.proxy.Host;
import com.tellerel.tktech.proxy.R;
import com.tellerel.tktech.proxy.view.ConnectButton;
import com.tellerel.tktech.proxy.view.ConnectModeView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Stands in for the reachable US server: its port goes into the second entry, and closing it
     * leaves no US entry that answers.
     */
    private ServerSocket us;
    private ServerSocket germany;
    private AllStateService service;
    /**
     * Keeps every state the service reports, in order, so tests can assert on positions; JUnit
     * builds a new instance per test, so each test starts with an empty list.
     */
    private final List<ConnectState> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.resetConnection();
        // Each country listens on its own loopback address, so the lookup test can tell the German
        // server apart by host.
        us = Host.listen("127.0.0.1");
        germany = Host.listen("127.0.0.2");
        // the first US server does not answer
        Host.loadServers(Host.config(false,
                Host.server("127.0.0.1", 1, "US", "us-silent", 20, false),
                Host.server("127.0.0.1", us.getLocalPort(), "US", "us", 30, false),
                Host.server("127.0.0.2", germany.getLocalPort(), "DE", "de", 40, false)));
        // The listener is registered only after binding, so the recorded states start at the first
        // connect of the test.
        service = Host.bindStateService();
        service.registerListener(states::add);
    }

    @After
    public void tearDown() throws Exception {
        // The first test already closes us; closing a ServerSocket that is already closed has no
        // effect.
        us.close();
        germany.close();
    }

    /**
     * Blocks until the state leaves CONNECTING, so it returns on success (CONNECTED) or on failure
     * (for example DISABLED). The index goes into getFreeServers(), which the asserts expect in
     * load order: 0 silent US, 1 US, 2 Germany.
     */
    private void connectTo(int index) throws Exception {
        ConnectionManager.getInstance().setCurrentServer(ConnectionManager.getInstance().getFreeServers().get(index));
        service.connect();
        Host.waitFor(() -> service.getConnectState() != ConnectState.CONNECTING);
    }

    @Test
    public void connectsFallsBackWithinTheCountryAndDisconnects() throws Exception {
        connectTo(2);
        assertEquals(Arrays.asList(ConnectState.CONNECTING, ConnectState.CONNECTED), states);
        assertFalse(ConnectionManager.getInstance().isAlternateServerMode());
        service.disconnect();
        Host.waitFor(() -> service.getConnectState() == ConnectState.DISABLED);
        // The third recorded state, after CONNECTING and CONNECTED, must be DISCONNECTING.
        assertEquals(ConnectState.DISCONNECTING, states.get(2));
        assertFalse(ConnectionManager.getInstance().isConnected());

        // Index 0 never answers, yet the connection is expected to succeed through the other US
        // entry. assertSame checks that the alternate is that exact list object.
        connectTo(0);
        assertTrue(ConnectionManager.getInstance().isConnected());
        assertSame(ConnectionManager.getInstance().getFreeServers().get(1), ConnectionManager.getInstance().getAlternateServer());
        service.disconnect();
        Host.waitFor(() -> service.getConnectState() == ConnectState.DISABLED);
        assertFalse(ConnectionManager.getInstance().isAlternateServerMode());

        // With both US ports dead, the attempt is expected to end DISABLED with the failure toast,
        // and Germany is not used as a fallback.
        us.close();
        connectTo(0);
        assertEquals(ConnectState.DISABLED, service.getConnectState());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_failed), Host.toastText());
    }

    @Test
    public void connectButtonSelectsConnectsAndDisconnects() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(R.id.connect_button);
        // No server is set in this test, so the click must choose one. The label shows selecting
        // at once, and the reachable US entry is the one expected to win.
        button.performClick();
        assertEquals(main.getString(R.string.vpn_state_selecting), ((TextView) main.findViewById(R.id.tv_connect)).getText());
        Host.waitFor(() -> service.getConnectState() == ConnectState.CONNECTED);
        assertEquals("us", ConnectionManager.getInstance().getCurrentServer().getAliaName());
        assertEquals("us", ((TextView) main.findViewById(R.id.tv_server_name)).getText());
        assertTrue(main.findViewById(R.id.connect_btn).isSelected());

        button.performClick();
        Host.waitFor(() -> service.getConnectState() == ConnectState.DISABLED);
        assertFalse(main.findViewById(R.id.connect_btn).isSelected());
        // The server row must start the server list activity, checked by class name.
        main.findViewById(R.id.server_row).performClick();
        assertEquals("com.tellerel.tktech.proxy.config.ServerListTabActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectButtonShowsEachState() {
        ConnectButton button = new ConnectButton(RuntimeEnvironment.getApplication());
        TextView text = button.findViewById(R.id.tv_connect);
        // The order of these views matches the four digits of each visibility string below.
        View[] views = {text, button.findViewById(R.id.iv_connect), button.findViewById(R.id.progress_bar),
                button.findViewById(R.id.progress_bar_reverse)};
        // For example, setDisconnecting's "1001" means the text and the reverse progress bar are
        // visible, while the icon and the forward bar are not.
        Object[][] looks = {
                // state, label, visible: text, icon, progress, reverse; selected
                {"setDefault", R.string.vpn_state_default, "0100", false},
                {"setDisable", R.string.vpn_state_default, "0100", false},
                {"setLoading", R.string.vpn_state_loading, "1010", false},
                {"setSelecting", R.string.vpn_state_selecting, "1010", false},
                {"setTesting", R.string.vpn_state_testing, "1010", false},
                {"setConnecting", R.string.vpn_state_connecting, "1010", false},
                {"setConnected", R.string.vpn_state_connected, "0100", true},
                {"setDisconnecting", R.string.vpn_state_disconnecting, "1001", false}};
        for (Object[] look : looks) {
            String state = (String) look[0];
            try {
                // Each setter is called by name; a missing method or an exception inside it
                // becomes an AssertionError that keeps the cause.
                ConnectButton.class.getMethod(state).invoke(button);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            assertEquals(state, button.getContext().getString((Integer) look[1]), text.getText().toString());
            for (int i = 0; i < views.length; i++) {
                // Any visibility other than VISIBLE, whether GONE or INVISIBLE, counts as hidden.
                assertEquals(state + " view " + i, ((String) look[2]).charAt(i) == '1', views[i].getVisibility() == View.VISIBLE);
            }
            // Both connect_btn and the icon are expected to be selected only in the connected
            // look.
            assertEquals(state, look[3], button.findViewById(R.id.connect_btn).isSelected());
            assertEquals(state, look[3], views[1].isSelected());
        }
    }

    @Test
    public void connectModesFollowTheKeySetAndTheState() {
        // Mode switches and dialog requests share one list, so their relative order is checked as
        // well.
        List<String> calls = new ArrayList<>();
        ConnectModeView.ModeSwitchListener listener = new ConnectModeView.ModeSwitchListener() {
            @Override
            public void onSwitchMode(String mode) {
                calls.add(mode);
            }

            @Override
            public void onShowDisconnectDialog() {
                calls.add("dialog");
            }
        };
        // The boolean passed to Host.config changes the option set: with true the second option is
        // SS; with false it is UDP and TCP. The trailing space comes from labels.
        ConnectionManager.getInstance().init(false, Host.config(true));
        ConnectionManager.getInstance().setConnectMode("connect_mode_ss_vpn");
        ConnectModeView ss = new ConnectModeView(RuntimeEnvironment.getApplication());
        assertEquals("Auto SS OpenVPN IKEv2 ", labels(ss, 1));

        ConnectionManager.getInstance().init(false, Host.config(false));
        ConnectionManager.getInstance().setConnectMode("connect_mode_auto_vpn");
        ConnectModeView modes = new ConnectModeView(RuntimeEnvironment.getApplication());
        modes.setListener(listener);
        assertEquals("Auto UDP TCP IKEv2 ", labels(modes, 0));
        ViewGroup options = modes.findViewById(R.id.connect_options_layout);
        modes.setConnectStatus(ConnectState.CONNECTING);
        assertFalse(options.getChildAt(2).isEnabled());
        // onClick is called directly on the disabled option; the final calls assertion shows that
        // this recorded nothing and switched nothing.
        modes.onClick(options.getChildAt(2));
        modes.setConnectStatus(ConnectState.DISABLED);
        options.getChildAt(2).performClick();
        assertEquals("connect_mode_open_tcp", ConnectionManager.getInstance().getConnectMode());
        // Only its assertion that option 2 is now selected matters; the returned text is dropped.
        labels(modes, 2);
        modes.setConnectStatus(ConnectState.CONNECTED);
        // While connected, picking another mode asks for the disconnect dialog and leaves the mode
        // at open_tcp.
        options.getChildAt(1).performClick();
        assertEquals(Arrays.asList("connect_mode_open_tcp", "dialog"), calls);
        assertEquals("connect_mode_open_tcp", ConnectionManager.getInstance().getConnectMode());
    }

    /**
     * The option labels; asserts that only the option at the index is selected.
     */
    private static String labels(ConnectModeView view, int selected) {
        ViewGroup options = view.findViewById(R.id.connect_options_layout);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            // Each label is followed by one space, so four options give a string ending in a
            // space.
            labels.append(((TextView) options.getChildAt(i)).getText()).append(' ');
            assertEquals(i == selected, options.getChildAt(i).isSelected());
        }
        return labels.toString();
    }

    @Test
    public void whatsIpShowsTheLocationsAndOpensTheLookup() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.tv_location_title);
        assertEquals("Your location: United States", title.getText().toString());
        // The assert straight after post expects the title to change while the event is delivered.
        ConnectionManager.getInstance().setIpBean(new IPBean("127.0.0.9", "CA"));
        EventBus.getDefault().post(new IpInfoUpdateEvent());
        assertEquals("Your location: Canada", title.getText().toString());
        main.findViewById(R.id.tv_location_btn).performClick();
        // Before any server is connected, the lookup opens the bare lookup address.
        assertEquals("http://ipinfo.io", browsed(main));

        connectTo(2);
        // Idling the main looper runs the UI updates that were posted when the connection came up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your location: Canada\nServer location: Germany", title.getText().toString());
        // a repeated status callback, as after a rebind, shows the server line once
        ((WhatsIPFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.whats_ip_fragment)).onStatusChanged();
        assertEquals("Your location: Canada\nServer location: Germany", title.getText().toString());
        main.findViewById(R.id.tv_location_btn).performClick();
        // Once connected, the lookup address ends with the German server's host.
        assertEquals("http://ipinfo.io/127.0.0.2", browsed(main));
    }

    private static String browsed(Activity activity) {
        // Robolectric hands out each started intent once; if nothing was started the intent is
        // null and getAction throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
