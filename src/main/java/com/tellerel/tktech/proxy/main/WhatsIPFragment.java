/*
 * Shows the user's apparent location and, while connected, the VPN server's location in one title
 * view, and opens an IP lookup page when the location button is tapped. The title is rebuilt by
 * setCurrentLocation and then extended by updateView when the state service reports a connected
 * status with a known server. EventBus IP-info events refresh only the local line, and the
 * subscription lives between onStart and onStop.
 */
package com.tellerel.tktech.proxy.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.tellerel.tktech.proxy.R;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.base.BaseStateFragment;
import com.free.allconnect.bean.IPBean;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.service.AllStateService;
import com.free.base.util.CountryUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WhatsIPFragment extends BaseStateFragment implements View.OnClickListener {

    /**
     * Holds the one or two location lines; assigned in onCreateView, so callers must run after the
     * view exists.
     */
    private TextView tvLocationTitle;

    /**
     * Overwrites the title with the local line only, dropping any server line already shown.
     */
    private void setCurrentLocation() {
        IPBean ipInfo = ConnectionManager.getInstance().getIpBean();

        String location;
        if (ipInfo != null) {
            location = CountryUtils.getCountryName(ipInfo.getCountry());
        } else {
            // With no IP info yet, falls back to the country code of the device configuration
            // locale.
            location = CountryUtils.getCountryName(getResources().getConfiguration().locale.getCountry());
        }
        tvLocationTitle.setText(getString(R.string.local_location, location));
    }

    private void showIpInfo() {
        ServerBean serverBean = ConnectionManager.getInstance().getCurrentServer();
        // In alternate server mode the alternate server replaces the current one as the lookup
        // target.
        if (ConnectionManager.getInstance().isAlternateServerMode()) {
            serverBean = ConnectionManager.getInstance().getAlternateServer();
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            // Connected with a server, the page is opened for that server's host, for example
            // ipinfo.io/host; otherwise the bare site is opened.
            if (serverBean != null && ConnectionManager.getInstance().isConnected()) {
                uri = Uri.parse(String.format(Locale.ENGLISH, "http://ipinfo.io/%s", serverBean.getHost()));
            } else {
                uri = Uri.parse("http://ipinfo.io");
            }
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(R.string.operation_failed);
        }
    }

    private void updateView() {
        // getString and getResources need an attached fragment, so detached callbacks are ignored.
        if (!isAdded()) {
            return;
        }

        try {
            ServerBean server = ConnectionManager.getInstance().getCurrentServer();
            if (server == null || connectionStatus != AllStateService.ConnectState.CONNECTED) {
                setCurrentLocation();
                return;
            }

            // append the server location below the local location
            String serverLocation = CountryUtils.getCountryName(server.getCountry());
            // Below a freshly set local location, so repeated callbacks show the server line once.
            setCurrentLocation();
            CharSequence sourceLocation = tvLocationTitle.getText();
            tvLocationTitle.setText(TextUtils.concat(sourceLocation, "\n", getString(R.string.server_location, serverLocation)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_location_btn:
                showIpInfo();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whats_ip, container, false);
        View locationBtn = view.findViewById(R.id.tv_location_btn);
        locationBtn.setOnClickListener(this);
        tvLocationTitle = view.findViewById(R.id.tv_location_title);
        setCurrentLocation();
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpInfoUpdateEvent event) {
        // While connected, setCurrentLocation would erase the server line, so the update is
        // skipped then.
        if (connectionStatus != AllStateService.ConnectState.CONNECTED) {
            setCurrentLocation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so events are delivered only while started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStateServiceConnected() {
        updateView();
    }

    @Override
    protected void onStatusChanged() {
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
