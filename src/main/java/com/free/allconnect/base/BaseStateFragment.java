/*
 * Fragment form of the state screen. It binds to AllStateService through its host activity in
 * onCreate and unbinds in onDestroy. Each state is copied into connectionStatus before the
 * subclass hooks run. It also owns at most one modal progress dialog: showing a new one first
 * dismisses the old, and onDestroy dismisses it so no dialog outlives the fragment.
 */
package com.free.allconnect.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.free.allconnect.service.AllStateService;

/**
 * A fragment bound to AllStateService while it lives; connectionStatus follows the service.
 */
public abstract class BaseStateFragment extends Fragment {

    protected boolean isResumed;
    protected AllStateService.ConnectState connectionStatus = AllStateService.ConnectState.DISABLED;
    private ProgressDialog progressDialog;

    private final StateConnection stateConnection = new StateConnection() {
        @Override
        void onBound(AllStateService.ConnectState state) {
            connectionStatus = state;
            onStateServiceConnected();
        }

        @Override
        public void onStateChanged(AllStateService.ConnectState state) {
            connectionStatus = state;
            onStatusChanged();
        }
    };

    protected abstract void onStateServiceConnected();

    protected abstract void onStatusChanged();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is made on the activity's context, so onDestroy must unbind with that same
        // activity, which getActivity() still returns at that point.
        stateConnection.bind(getActivity());
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        stateConnection.unbind(getActivity());
        super.onDestroy();
    }

    protected boolean isVpnConnected() {
        return connectionStatus == AllStateService.ConnectState.CONNECTED;
    }

    protected void disconnectVPNConnection() {
        stateConnection.disconnect();
    }

    protected void showProgressDialog(int messageRes) {
        // Dismissing first keeps a single dialog at a time. The new one has no title and an
        // indeterminate spinner.
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(getActivity(), null, getString(messageRes), true);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so a dialog that closed some other way
        // is not kept around.
        progressDialog = null;
    }
}
