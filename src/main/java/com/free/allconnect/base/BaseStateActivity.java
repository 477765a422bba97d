/*
 * Gives a screen a layout chosen at construction and a live copy of the VPN state. onCreate sets
 * the layout, calls initViews, then binds to AllStateService through a StateConnection. The
 * connection's callbacks copy each state into connectionStatus before calling the subclass hooks.
 * onDestroy unbinds, so the hooks stop firing once the screen ends. connectVPNConnection and
 * disconnectVPNConnection forward to the bound service.
 */
package com.free.allconnect.base;

import android.os.Bundle;

import com.free.allconnect.service.AllStateService;
import com.free.base.BaseActivity;

/**
 * A screen bound to AllStateService while it lives; connectionStatus follows the service.
 */
public abstract class BaseStateActivity extends BaseActivity {

    private final int layoutRes;
    protected boolean isResumed;
    protected boolean debug;
    /**
     * DISABLED until the binding delivers the service's real state, so isVpnConnected reads false
     * in the meantime.
     */
    protected AllStateService.ConnectState connectionStatus = AllStateService.ConnectState.DISABLED;

    private final StateConnection stateConnection = new StateConnection() {
        @Override
        void onBound(AllStateService.ConnectState state) {
            connectionStatus = state;
            onVpnStateServiceConnected();
        }

        @Override
        public void onStateChanged(AllStateService.ConnectState state) {
            connectionStatus = state;
            onStatusChanged();
        }
    };

    public BaseStateActivity(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    protected abstract void initViews();

    protected abstract void onStatusChanged();

    protected abstract void onVpnStateServiceConnected();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        // initViews runs before the bind, so the hooks that the binding fires later find the views
        // already built.
        initViews();
        stateConnection.bind(this);
    }

    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinding first unregisters the listener, so no state change reaches the screen after it
        // is destroyed.
        stateConnection.unbind(this);
        super.onDestroy();
    }

    protected boolean isVpnConnected() {
        return connectionStatus == AllStateService.ConnectState.CONNECTED;
    }

    protected void connectVPNConnection() {
        // Does nothing while the binding has not arrived yet. The service ignores the call unless
        // it is DISABLED and has a current server.
        if (stateConnection.service != null) {
            stateConnection.service.connect();
        }
    }

    protected void disconnectVPNConnection() {
        stateConnection.disconnect();
    }
}
