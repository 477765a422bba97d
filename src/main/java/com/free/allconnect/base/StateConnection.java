package com.free.allconnect.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.free.allconnect.service.AllStateService;

/**
 * The binding of one screen to AllStateService: follows its state while bound.
 */
abstract class StateConnection implements ServiceConnection, AllStateService.StateListener {

    AllStateService service;

    /**
     * Bound: the service's state at that moment.
     */
    abstract void onBound(AllStateService.ConnectState state);

    void bind(Context context) {
        context.bindService(new Intent(context, AllStateService.class), this, Context.BIND_AUTO_CREATE);
    }

    void unbind(Context context) {
        if (service != null) {
            service.unregisterListener(this);
            service = null;
        }
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // a host that hands no binder leaves the screen unbound
        if (!(binder instanceof AllStateService.LocalBinder)) {
            return;
        }
        service = ((AllStateService.LocalBinder) binder).getService();
        service.registerListener(this);
        onBound(service.getConnectState());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    void disconnect() {
        if (service != null) {
            service.disconnect();
        }
    }
}
