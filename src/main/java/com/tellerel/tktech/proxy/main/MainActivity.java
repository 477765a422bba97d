/*
 * Drives the main screen: the connect button mirrors the inherited connectionStatus, the server
 * row shows ConnectionManager's current pick and opens the server list, and the connect mode view
 * reports mode switches and disconnect requests back here. A button tap disconnects when
 * connected, connects when disabled, and without a picked server first pings the free servers and
 * connects to the one the ping reports. The button is redrawn on each status change, when the
 * state service connects and on each PingFinishedEvent. The screen is on the EventBus from
 * initViews until onDestroy.
 */
package com.tellerel.tktech.proxy.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.base.BaseStateActivity;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.ping.PingTask;
import com.free.allconnect.service.AllStateService;
import com.free.base.dialog.CommonBaseSafeDialog;
import com.free.base.dialog.SingleRoundDialog;
import com.orhanobut.logger.Logger;
import com.tellerel.tktech.proxy.R;
import com.tellerel.tktech.proxy.config.ServerListTabActivity;
import com.tellerel.tktech.proxy.view.ConnectButton;
import com.tellerel.tktech.proxy.view.ConnectModeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: the connect button, the connect modes, the current server and what's my IP.
 */
public class MainActivity extends BaseStateActivity implements View.OnClickListener, ConnectModeView.ModeSwitchListener {

    private ConnectButton connectButton;
    private ConnectModeView connectModeView;
    private TextView tvServerName;

    public MainActivity() {
        super(R.layout.activity_main);
    }

    /**
     * From an activity the new screen joins that activity's task; any other context needs NEW_TASK
     * to start an activity.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        connectButton = findViewById(R.id.connect_button);
        connectButton.setOnClickListener(this);
        connectModeView = findViewById(R.id.connect_mode_view);
        connectModeView.setListener(this);
        tvServerName = findViewById(R.id.tv_server_name);
        findViewById(R.id.server_row).setOnClickListener(this);
        // Draws the button for the state known at creation; later changes arrive through
        // onStatusChanged, onVpnStateServiceConnected and onEvent.
        updateConnectButton();
        // Without this registration onEvent never receives PingFinishedEvent; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the server may have been picked in the list meanwhile
        showCurrentServer();
    }

    private void showCurrentServer() {
        ServerBean server = ConnectionManager.getInstance().getCurrentServer();
        // A null server means nothing is picked yet and is shown as the automatic choice;
        // connectOrSelect then picks one by ping.
        tvServerName.setText(server == null ? getString(R.string.server_auto) : server.getAliaName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // The server row is checked first; a button tap while CONNECTING or DISCONNECTING matches
        // no branch and is ignored.
        if (v.getId() == R.id.server_row) {
            ServerListTabActivity.startActivity(this);
        } else if (connectionStatus == AllStateService.ConnectState.CONNECTED) {
            disconnectVPNConnection();
        } else if (connectionStatus == AllStateService.ConnectState.DISABLED) {
            connectOrSelect();
        }
    }

    /**
     * Connects to the current server; without one, first pings the free servers for the best.
     */
    private void connectOrSelect() {
        if (ConnectionManager.getInstance().getCurrentServer() != null) {
            connectVPNConnection();
            return;
        }
        // Without a free list there is nothing to ping, so the tap only shows a toast and no
        // connection starts.
        if (ConnectionManager.getInstance().getFreeServers() == null) {
            ToastUtils.showShort(R.string.server_pinging);
            return;
        }
        PingTask pingTask = new PingTask(ConnectionManager.getInstance().getFreeServers());
        pingTask.setCallback(new PingTask.PingCallback() {
            @Override
            public void onStart() {
                connectButton.setSelecting();
            }

            @Override
            public void onFinished(ServerBean serverBean) {
                // No server was found: the button leaves its selecting look and goes back to the
                // one for the current status.
                if (serverBean == null) {
                    ToastUtils.showShort(R.string.no_server_available);
                    updateConnectButton();
                    return;
                }
                ConnectionManager.getInstance().setCurrentServer(serverBean);
                // The pick comes from the free list, so the connection is marked non-VIP before
                // connecting.
                ConnectionManager.getInstance().setVipServer(false);
                // The row is refreshed here because onResume does not run again for a pick made on
                // this screen.
                showCurrentServer();
                connectVPNConnection();
            }
        });
        pingTask.start();
    }

    private void updateConnectButton() {
        switch (connectionStatus) {
            case CONNECTING:
                connectButton.setConnecting();
                break;
            case CONNECTED:
                connectButton.setConnected();
                break;
            case DISCONNECTING:
                connectButton.setDisconnecting();
                break;
            default:
                // Only idle states reach this branch; while servers are still being pinged the
                // button shows loading, and the PingFinishedEvent handler redraws it once pinging
                // ends.
                if (ConnectionManager.getInstance().isServerPinging()) {
                    connectButton.setLoading();
                } else {
                    connectButton.setDefault();
                }
                break;
        }
        // The mode view gets the same status as the button so both stay in step.
        connectModeView.setConnectStatus(connectionStatus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        updateConnectButton();
    }

    @Override
    protected void onStatusChanged() {
        updateConnectButton();
    }

    @Override
    protected void onVpnStateServiceConnected() {
        updateConnectButton();
    }

    @Override
    public void onSwitchMode(String mode) {
        Logger.i("connect mode = " + mode);
        // A mode switch only redraws the mode list; no reconnect is started here.
        connectModeView.refreshModes();
    }

    @Override
    public void onShowDisconnectDialog() {
        // Only the confirm button disconnects; cancel leaves the connection as it is.
        SingleRoundDialog.showDialog(this, R.string.disconnect_msg)
                .setDialogButtonListener(new CommonBaseSafeDialog.DialogButtonListener() {
                    @Override
                    public void onConfirm() {
                        disconnectVPNConnection();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }
}
