/*
 * Shows VIP servers grouped by country in a swipe-to-refresh list and returns the user's pick to
 * the hosting activity, with picks gated on ConnectionManager.isVipUser. refreshData rebuilds
 * countryList from getVipServers when the view is created and on each PingFinishedEvent received
 * while started. A refresh, from a swipe or checkIfRefresh, turns the spinner on, runs a
 * once-a-second handler check that gives up after REFRESH_TIMEOUT ticks, and asks LoadDataService
 * to load. Non-VIP users who tap a row are sent to IabActivity instead. A VIP pick marks the
 * choice as VIP in ConnectionManager and finishes the activity with RESULT_OK.
 */
package com.tellerel.tktech.proxy.config.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tellerel.tktech.proxy.R;
import com.tellerel.tktech.proxy.config.ServerListAdapter;
import com.tellerel.tktech.proxy.iab.IabActivity;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.base.BaseStateFragment;
import com.free.allconnect.bean.CountryBean;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.ping.PingTask;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.service.LoadDataService;
import com.free.base.dialog.CommonBaseSafeDialog;
import com.free.base.dialog.SingleRoundDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipServerListFragment extends BaseStateFragment implements SwipeRefreshLayout.OnRefreshListener,ServerListAdapter.ServerCallback {

    public static final String ACTION_REFRESH_SERVER_LIST = "action_refresh_server_list";

    public static final String IS_SHOW_SELECT_SERVER_TIP = "is_show_select_server_tip";

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ServerListAdapter serverListAdapter;

    /**
     * Filled in place by refreshData; the adapter built from it is then notified. Holds only
     * CountryBean entries, which getCountryBean casts to.
     */
    List<MultiItemEntity> countryList = new ArrayList<>();

    private View msgViewLayout;
    /**
     * The first tick runs at once and later ticks follow about a second apart, so the limit is
     * reached roughly 14 seconds into a refresh.
     */
    public static final int REFRESH_TIMEOUT = 15;
    public static final int MSG_CHECK_TIMEOUT = 0;
    /**
     * Ticks in the current check loop; refreshServerList resets it before each load.
     */
    private int mCheckTimeCount;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_TIMEOUT:
                    // Below the limit, a tick re-queues itself a second later only while the
                    // spinner shows, so when onEvent has cleared it the loop just stops. The tick
                    // that makes the count 15 shows load_error and clears the spinner.
                    mCheckTimeCount++;
                    if (mCheckTimeCount < REFRESH_TIMEOUT) {
                        //indicates that data refresh is not finished
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            handler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, 1000);
                        }

                    } else {
                        ToastUtils.showShort(R.string.load_error);
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_server_list, container, false);
        swipeRefreshLayout = content.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Mirrors a ping already running in ConnectionManager, so the selection guards refuse taps
        // from the start.
        swipeRefreshLayout.setRefreshing(ConnectionManager.getInstance().isServerPinging());
        msgViewLayout = content.findViewById(R.id.select_server_msg);
        content.findViewById(R.id.btn_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgViewLayout.setAnimation(AnimationUtils.loadAnimation(Utils.getApp(), R.anim.anim_fade_in));
                msgViewLayout.setVisibility(View.GONE);
                // The saved flag makes checkIfShowTips hide the tip on later openings.
                SPUtils.getInstance().put(IS_SHOW_SELECT_SERVER_TIP, true);
            }
        });

        recyclerView = content.findViewById(R.id.lv_server_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Built with true as the adapter's second argument; the free list passes false.
        serverListAdapter = new ServerListAdapter(countryList, true);
        serverListAdapter.setServerCallback(this);
        recyclerView.setAdapter(serverListAdapter);

        // The rows are filled before the two headers are added; the tip check comes last.
        refreshData();
        addHeaderView();
        checkIfShowTips();
        return content;
    }

    private void addHeaderView() {
        // With a non-null root, View.inflate attaches the layout to the new FrameLayout and
        // returns that FrameLayout, which becomes the header.
        View headerView = View.inflate(getContext(), R.layout.server_item_header_view, new FrameLayout(getContext()));
        serverListAdapter.addHeaderView(headerView);
        View lineView = View.inflate(getContext(), R.layout.item_line, new FrameLayout(getContext()));
        serverListAdapter.addHeaderView(lineView);

    }

    private void checkIfShowTips() {
        // Defaults to false when unset, so the tip shows until it has been dismissed once.
        boolean isShow = SPUtils.getInstance().getBoolean(IS_SHOW_SELECT_SERVER_TIP);
        if (isShow) {
            msgViewLayout.setVisibility(View.GONE);
        }
    }

    private void refreshData() {
        List<ServerBean> vipServers = ConnectionManager.getInstance().getVipServers();
        // Returns before clearing, so a null VIP list keeps the previous rows on screen.
        if (null == vipServers) {
            return;
        }
        countryList.clear();
        Iterator<ServerBean> iterator = vipServers.iterator();
        while (iterator.hasNext()) {
            ServerBean serverBean = iterator.next();
            // Merges servers whose country names match exactly. Example: X(JP), Y(JP), Z(SG) give
            // a JP row with X and Y and an SG row with Z.
            CountryBean countryBean = getCountryBean(serverBean.getCountryName());
            if (countryBean != null) {
                countryBean.addSubItem(serverBean);
            } else {
                CountryBean bean = new CountryBean();
                bean.setCountry(serverBean.getCountry());
                bean.setCountryName(serverBean.getCountryName());
                // Ping time and load come from the first server of that country only.
                bean.setPingTime(serverBean.getPingTime());
                bean.setLoad(serverBean.getLoad());
                bean.addSubItem(serverBean);
                countryList.add(bean);
            }
        }
        if (serverListAdapter != null) {
            serverListAdapter.notifyDataSetChanged();
        }
    }
    private CountryBean getCountryBean(String countryName) {
        // Servers with a null or empty name never match, so each one forms its own row.
        if (TextUtils.isEmpty(countryName)) {
            return null;
        }
        CountryBean countryEntity;

        for (int i = 0; i < countryList.size(); ++i) {
            countryEntity = (CountryBean) countryList.get(i);
            if (countryName.equals(countryEntity.getCountryName())) {
                return countryEntity;
            }
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        Logger.d("ping finished... currentServer = " + ConnectionManager.getInstance().getCurrentServer());
        refreshData();
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events posted while the fragment is stopped
        // don't reach this list.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRefresh() {
        // The swipe already turned the spinner on; with a VPN up, the dialog clears it and waits
        // for the user.
        if (isVpnConnected()) {
            //show alert dialog
            showAlertDialog();
        } else {
            refreshServerList();
        }
    }

    public void checkIfRefresh() {
        // Entry point for non-swipe callers; a visible spinner only produces a toast.
        if (swipeRefreshLayout.isRefreshing()) {
            ToastUtils.showShort(R.string.server_pinging);
        } else {
            if (isVpnConnected()) {
                //show alert dialog
                showAlertDialog();
            } else {
                refreshServerList();
            }
        }
    }

    private void refreshServerList() {
        // Won't start a load while ConnectionManager reports a ping in progress.
        if (ConnectionManager.getInstance().isServerPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        // The counter is reset and a check still queued is dropped, so each refresh gets the full
        // timeout window from one check loop.
        mCheckTimeCount = 0;
        handler.removeMessages(MSG_CHECK_TIMEOUT);
        // Zero delay queues the first tick right away; the check loop then keeps itself going.
        handler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, 0);
        // Completion is seen through onEvent clearing the spinner, or through the timeout loop.
        LoadDataService.load(Utils.getApp());
    }

    @Override
    protected void onStateServiceConnected() {

    }

    @Override
    protected void onStatusChanged() {

    }

    @Override
    public void onSelectCountry(CountryBean countryBean) {
        // While a refresh runs, the tap is refused and the rows are redrawn.
        if (swipeRefreshLayout.isRefreshing()) {
            ToastUtils.showShort(R.string.server_pinging);
            serverListAdapter.notifyDataSetChanged();
            return;
        }
        // Only VIP users ping and choose. Anyone else is sent to IabActivity, and the current
        // selection is left unchanged.
        if (ConnectionManager.getInstance().isVipUser()) {
            // The country's servers are pinged. The dialog shows when the task starts, and the
            // task's result goes to onCountryPingFinished.
            PingTask pingTask = new PingTask(countryBean.getSubItems());
            pingTask.setCallback(new PingTask.PingCallback() {
                @Override
                public void onStart() {
                    showPingDialog();
                }

                @Override
                public void onFinished(ServerBean serverBean) {
                    onCountryPingFinished(serverBean);
                }
            });
            pingTask.start();
        } else {
            IabActivity.startIabActivity(getContext());
        }
    }

    @Override
    public void onSelectServer(ServerBean serverBean) {
        if (swipeRefreshLayout.isRefreshing()) {
            ToastUtils.showShort(R.string.server_pinging);
            serverListAdapter.notifyDataSetChanged();
        } else if (ConnectionManager.getInstance().isVipUser()) {
            // Stores the server through setSelectedVipServer rather than setCurrentServer, which
            // the country path uses, and marks the choice as VIP before closing with RESULT_OK.
            ConnectionManager.getInstance().setSelectedVipServer(serverBean);
            ConnectionManager.getInstance().setVipServer(true);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            IabActivity.startIabActivity(getContext());
        }
    }

    private void onCountryPingFinished(ServerBean currentServer) {
        // The dialog is dismissed even when the result is null or the fragment isn't resumed; in
        // those cases nothing is stored and the activity stays open.
        dismissProgressDialog();
        if (currentServer != null) {
            if (isResumed) {
                // The country-ping path sets the current server, unlike a direct tap on a server
                // row.
                ConnectionManager.getInstance().setCurrentServer(currentServer);
                ConnectionManager.getInstance().setVipServer(true);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    private void showPingDialog() {
        showProgressDialog(R.string.server_pinging_msg);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void showAlertDialog() {
        // Clears the spinner the swipe set, so taps aren't refused while the dialog is open.
        swipeRefreshLayout.setRefreshing(false);
        SingleRoundDialog.showDialog(getActivity(), R.string.disconnect_to_refresh_msg)
                .setDialogButtonListener(new CommonBaseSafeDialog.DialogButtonListener() {
                    @Override
                    public void onConfirm() {
                        // Disconnects, then refreshes, and refreshServerList turns the spinner on
                        // again. Cancel leaves everything as it was.
                        disconnectVPNConnection();
                        swipeRefreshLayout.setRefreshing(true);
                        refreshServerList();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

}
