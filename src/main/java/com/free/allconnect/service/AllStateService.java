/*
 * Owns the single VPN tunnel and its state. The state goes from DISABLED through CONNECTING to
 * CONNECTED, or back to DISABLED when nothing answers, and from CONNECTED through DISCONNECTING to
 * DISABLED. Screens reach the service through its local binder and register as listeners. Every
 * change goes through setConnectState, which mirrors the connected flag into ConnectionManager and
 * calls each listener. connect works on a worker thread and posts its result to the main thread;
 * disconnect posts its last step there too.
 */
package com.free.allconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.bean.ServerBean;
import com.tellerel.tktech.proxy.R;

import java.util.ArrayList;
import java.util.List;

import vpn.engine.VpnTunnel;

/**
 * Keeps the VPN connection's state and tells every bound screen of each change, on the main
 * thread.
 */
public class AllStateService extends Service {

    public enum ConnectState {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public interface StateListener {
        void onStateChanged(ConnectState state);
    }

    public class LocalBinder extends Binder {
        public AllStateService getService() {
            return AllStateService.this;
        }
    }

    /**
     * One binder object serves every bind. StateConnection checks for this type to reach the
     * service.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Worker results are posted here, so the final state changes and listener calls happen on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StateListener> listeners = new ArrayList<>();
    private final VpnTunnel tunnel = new VpnTunnel();
    private ConnectState connectState = ConnectState.DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public ConnectState getConnectState() {
        return connectState;
    }

    public void registerListener(StateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    private void setConnectState(ConnectState state) {
        connectState = state;
        ConnectionManager.getInstance().setConnected(state == ConnectState.CONNECTED);
        // Iterates over a copy, so a listener that unregisters inside its callback does not break
        // the loop.
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Connects to the current server; when it does not answer, to the first other server of its
     * country that does (alternate mode); when none answers, goes back to DISABLED.
     */
    public void connect() {
        final ServerBean server = ConnectionManager.getInstance().getCurrentServer();
        // Without a picked server, or once a connection is starting, up or closing, the call does
        // nothing; for example, a second tap while CONNECTING is ignored.
        if (server == null || connectState != ConnectState.DISABLED) {
            return;
        }
        // Set before the thread starts, so a repeat call made meanwhile fails the DISABLED check.
        setConnectState(ConnectState.CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = tunnel.open(server.getHost(), server.getPort());
                ServerBean alternate = null;
                // Fallbacks come from the server's own tier, so a VIP server only falls back to
                // VIP servers. The list is null until the first server load ends, and then no
                // fallback is tried.
                List<ServerBean> servers = server.isVip() ? ConnectionManager.getInstance().getVipServers()
                        : ConnectionManager.getInstance().getFreeServers();
                if (!connected && servers != null) {
                    for (ServerBean other : servers) {
                        // Skips the failed server itself by identity and tries the others of the
                        // same country in list order. The first one that opens becomes the
                        // alternate.
                        if (other != server && TextUtils.equals(other.getCountry(), server.getCountry())
                                && tunnel.open(other.getHost(), other.getPort())) {
                            alternate = other;
                            connected = true;
                            break;
                        }
                    }
                }
                // Copied into final locals so the main-thread runnable can read them.
                final boolean success = connected;
                final ServerBean alternateServer = alternate;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // Stored before the CONNECTED notice so listeners already see
                            // alternate mode. It is null when the picked server answered, which
                            // clears any earlier alternate.
                            ConnectionManager.getInstance().setAlternateServer(alternateServer);
                            setConnectState(ConnectState.CONNECTED);
                        } else {
                            setConnectState(ConnectState.DISABLED);
                            ToastUtils.showShort(R.string.connect_failed);
                        }
                    }
                });
            }
        }).start();
    }

    public void disconnect() {
        // Only a live connection is closed. A call during CONNECTING is ignored, so an attempt in
        // progress runs to its end.
        if (connectState != ConnectState.CONNECTED) {
            return;
        }
        setConnectState(ConnectState.DISCONNECTING);
        // The tunnel closes at once, but DISABLED is posted, so listeners see DISCONNECTING first
        // and DISABLED on a later turn of the main loop.
        tunnel.close();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the alternate here makes isAlternateServerMode read false once
                // disconnected.
                ConnectionManager.getInstance().setAlternateServer(null);
                setConnectState(ConnectState.DISABLED);
            }
        });
    }
}
