/*
 * Shows a row of connection mode options and lets the user pick one, storing the choice in
 * ConnectionManager. Option views are the layout's TextView children, and the child at position i
 * pairs with key i of modeKeys or, when ConnectionManager reports SS mode, of ssModeKeys.
 * refreshModes reads the stored mode, selects the matching option and sets every label, and runs
 * after setup, each click and each status change. setConnectStatus decides whether clicks change
 * the mode, ask for a disconnect dialog through the listener, or do nothing.
 */
package com.tellerel.tktech.proxy.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.tellerel.tktech.proxy.R;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.service.AllStateService;

import java.util.ArrayList;
import java.util.List;

public class ConnectModeView extends FrameLayout implements View.OnClickListener {

    /**
     * Keys for the default mode row, indexed by option position.
     */
    private String[] modeKeys = new String[] {
            "connect_mode_auto_vpn",
            "connect_mode_open_udp",
            "connect_mode_open_tcp",
            "connect_mode_ike_vpn"
    };

    /**
     * Keys used instead of modeKeys when SS mode is on; the same position can mean a different
     * mode.
     */
    private String[] ssModeKeys = new String[] {
            "connect_mode_ss_auto_vpn",
            "connect_mode_ss_vpn",
            "connect_mode_open_vpn",
            "connect_mode_ike_vpn"
    };

    private ViewGroup optionsLayout;
    private String currentMode;
    /**
     * Null until setConnectStatus is called, and in that case a click changes nothing.
     */
    private AllStateService.ConnectState connectState;
    private List<TextView> textViews = new ArrayList<>();
    private ModeSwitchListener listener;

    public ConnectModeView(Context context) {
        super(context);
        setupViews(context);
    }

    public ConnectModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ConnectModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    /**
     * Any key not matched here, including both auto keys, gets the auto label; for example
     * "connect_mode_open_vpn" maps to connect_mode_open.
     */
    private int getModeLabelRes(String mode) {
        int resId;

        if (TextUtils.equals(mode, "connect_mode_open_vpn")) {
            resId = R.string.connect_mode_open;
        } else if (TextUtils.equals(mode, "connect_mode_open_udp")) {
            resId = R.string.connect_mode_open_udp;
        } else if (TextUtils.equals(mode, "connect_mode_open_tcp")) {
            resId = R.string.connect_mode_open_tcp;
        } else if (TextUtils.equals(mode, "connect_mode_ike_vpn")) {
            resId = R.string.connect_mode_ike_v2;
        } else if (TextUtils.equals(mode, "connect_mode_ss_vpn")) {
            resId = R.string.connect_mode_ss;
        } else {
            resId = R.string.connect_mode_auto;
        }
        return resId;
    }

    private void setupViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.connect_mode_view, this);

        optionsLayout = findViewById(R.id.connect_options_layout);
        // textViews must be filled before refreshModes, which loops over it.
        textViews.addAll(getTextViewList());
        for (TextView view : textViews) {
            view.setOnClickListener(this);
        }

        refreshModes();
    }

    public void refreshModes() {
        // The stored mode is compared against each option key, so at most the one option whose key
        // equals it is selected.
        currentMode = ConnectionManager.getInstance().getConnectMode();

        if (ConnectionManager.getInstance().isSsMode()) {
            for (int i = 0; i < textViews.size(); i++) {
                TextView tvMode = textViews.get(i);
                String mode = ssModeKeys[i];

                if (TextUtils.equals(mode, currentMode)) {
                    tvMode.setSelected(true);
                } else {
                    tvMode.setSelected(false);
                }

                tvMode.setText(getModeLabelRes(mode));
            }
        } else {
            for (int i = 0; i < textViews.size(); i++) {
                TextView tvMode = textViews.get(i);
                String mode = modeKeys[i];

                if (TextUtils.equals(mode, currentMode)) {
                    tvMode.setSelected(true);
                } else {
                    tvMode.setSelected(false);
                }

                tvMode.setText(getModeLabelRes(mode));
            }
        }
    }

    /**
     * Collects only TextView children in layout order and clears their selection; other child
     * types are skipped and do not take a position.
     */
    public List<TextView> getTextViewList() {
        List<TextView> list = new ArrayList<>();
        try {
            int childCount = optionsLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View tv = optionsLayout.getChildAt(i);
                if (tv instanceof TextView) {
                    tv.setSelected(false);
                    list.add((TextView) tv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        try {
            // The position in the option list is the index into the active key array.
            int index = textViews.lastIndexOf(v);
            Logger.i("click index = " + index);
            if (listener != null) {
                String mode;
                // While connected a click only asks for a disconnect dialog; only the disabled
                // state stores a new mode, and other states ignore the click.
                if (connectState == AllStateService.ConnectState.CONNECTED) {
                    listener.onShowDisconnectDialog();
                } else if (connectState == AllStateService.ConnectState.DISABLED) {
                    if (ConnectionManager.getInstance().isSsMode()) {
                        mode = ssModeKeys[index];
                        ConnectionManager.getInstance().setConnectMode(mode);
                        listener.onSwitchMode(mode);
                    } else {
                        mode = modeKeys[index];
                        ConnectionManager.getInstance().setConnectMode(mode);
                        listener.onSwitchMode(mode);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs for every click, so selection always reflects the mode stored in ConnectionManager.
        refreshModes();
    }

    public void setConnectStatus(AllStateService.ConnectState state) {
        this.connectState = state;
        // Options are enabled in the two states where a click has an effect, connected and
        // disabled.
        setEnable(state == AllStateService.ConnectState.CONNECTED ||
                state == AllStateService.ConnectState.DISABLED);

        refreshModes();
    }

    public void setEnable(boolean enable) {
        for (TextView textView : textViews) {
            textView.setEnabled(enable);
        }
    }

    public void setListener(ModeSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * Receives a chosen mode key after it is stored, or a request to show a disconnect dialog when
     * clicked while connected.
     */
    public interface ModeSwitchListener {
        void onSwitchMode(String mode);
        void onShowDisconnectDialog();
    }
}
