/*
 * Presents one connection state at a time by setting the frame's selected flag, the label text,
 * and which of the icon, the forward progress bar or the reverse progress bar is visible. Every
 * setter writes all five child views, so the result never depends on the previous state and the
 * setters can be called in any order. Connecting, loading, selecting and testing show the text
 * with the forward bar, disconnecting shows it with the reverse bar, and the remaining states show
 * only the icon.
 */
package com.tellerel.tktech.proxy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellerel.tktech.proxy.R;

/**
 * View for display connect button
 *
 */
public class ConnectButton extends FrameLayout {

    /**
     * Selected only in the connected state, and the icon follows the same rule.
     */
    private FrameLayout buttonFrame;
    private TextView connectText;
    private ImageView connectIcon;
    private ProgressBar progressBar;
    private ProgressBar progressBarReverse;

    /**
     * All constructors inflate the layout, so the child fields are set from construction onward.
     */
    public ConnectButton(Context context) {
        super(context);
        setupViews(context);
    }

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void setupViews(Context context) {
        // Inflating into this view makes the layout's views children of the button, which
        // findViewById then resolves.
        LayoutInflater.from(context).inflate(R.layout.connect_btn_layout, this);

        buttonFrame = findViewById(R.id.connect_btn);
        connectText = findViewById(R.id.tv_connect);
        connectIcon = findViewById(R.id.iv_connect);
        progressBar = findViewById(R.id.progress_bar);
        progressBarReverse = findViewById(R.id.progress_bar_reverse);
    }

    public void setConnected() {
        buttonFrame.setSelected(true);
        // The label is updated even though it is hidden in this state, so it holds the connected
        // text if shown again.
        connectText.setText(R.string.vpn_state_connected);
        connectText.setVisibility(GONE);

        progressBar.setVisibility(GONE);
        progressBarReverse.setVisibility(GONE);

        connectIcon.setVisibility(VISIBLE);
        connectIcon.setSelected(true);
    }

    public void setConnecting() {
        buttonFrame.setSelected(false);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.vpn_state_connecting);

        progressBar.setVisibility(VISIBLE);
        progressBarReverse.setVisibility(GONE);
        connectIcon.setSelected(false);
        connectIcon.setVisibility(GONE);
    }

    public void setDefault() {
        buttonFrame.setSelected(false);
        connectText.setText(R.string.vpn_state_default);
        connectText.setVisibility(GONE);

        progressBar.setVisibility(GONE);
        progressBarReverse.setVisibility(GONE);
        connectIcon.setSelected(false);
        connectIcon.setVisibility(VISIBLE);
    }

    /**
     * Produces the same view state as setDefault.
     */
    public void setDisable() {
        buttonFrame.setSelected(false);
        connectText.setText(R.string.vpn_state_default);
        connectText.setVisibility(GONE);

        progressBar.setVisibility(GONE);
        progressBarReverse.setVisibility(GONE);
        connectIcon.setSelected(false);
        connectIcon.setVisibility(VISIBLE);
    }

    /**
     * The reverse bar distinguishes disconnecting from the states that use the forward bar.
     */
    public void setDisconnecting() {
        buttonFrame.setSelected(false);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.vpn_state_disconnecting);

        progressBar.setVisibility(GONE);
        progressBarReverse.setVisibility(VISIBLE);
        connectIcon.setSelected(false);
        connectIcon.setVisibility(GONE);
    }

    public void setLoading() {
        buttonFrame.setSelected(false);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.vpn_state_loading);

        progressBar.setVisibility(VISIBLE);
        progressBarReverse.setVisibility(GONE);
        connectIcon.setSelected(false);
        connectIcon.setVisibility(GONE);
    }

    public void setSelecting() {
        buttonFrame.setSelected(false);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.vpn_state_selecting);

        progressBar.setVisibility(VISIBLE);
        progressBarReverse.setVisibility(GONE);
        connectIcon.setSelected(false);
        connectIcon.setVisibility(GONE);
    }

    public void setTesting() {
        buttonFrame.setSelected(false);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.vpn_state_testing);

        progressBar.setVisibility(VISIBLE);
        progressBarReverse.setVisibility(GONE);
        connectIcon.setSelected(false);
        connectIcon.setVisibility(GONE);
    }
}
