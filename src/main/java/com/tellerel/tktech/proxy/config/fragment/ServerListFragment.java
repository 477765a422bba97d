/*
 * Shows free servers grouped by country in a swipe-to-refresh list and returns the user's pick to
 * the hosting activity. refreshData rebuilds countryList from ConnectionManager, and the adapter
 * displays that list. It runs when the view is created and on each PingFinishedEvent received
 * while the fragment is started. A refresh (swipe, checkIfRefresh, or the state service connecting
 * with no VPN) turns the spinner on, starts a once-a-second handler check with a REFRESH_TIMEOUT
 * limit, and asks LoadDataService to load. A pick stores the server in ConnectionManager and
 * finishes the activity with RESULT_OK; picks are refused while the spinner runs.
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

public class ServerListFragment extends BaseStateFragment implements SwipeRefreshLayout.OnRefreshListener,ServerListAdapter.ServerCallback {

    public static final String ACTION_REFRESH_SERVER_LIST = "action_refresh_server_list";

    public static final String IS_SHOW_SELECT_SERVER_TIP = "is_show_select_server_tip";

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ServerListAdapter serverListAdapter;

    /**
     * The adapter was built from this list, so refreshData edits it in place and then calls
     * notifyDataSetChanged. Only CountryBean objects are ever added, and getCountryBean relies on
     * that when it casts.
     */
    List<MultiItemEntity> countryList = new ArrayList<>();

    private View msgViewLayout;
    /**
     * Limit on timeout ticks: the first tick fires at once and later ticks come about a second
     * apart, so the 15th tick arrives roughly 14 seconds after a refresh starts.
     */
    public static final int REFRESH_TIMEOUT = 15;
    public static final int MSG_CHECK_TIMEOUT = 0;
    /**
     * Ticks counted in the current check loop; refreshServerList resets it to 0.
     */
    private int mCheckTimeCount;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_TIMEOUT:
                    // Each tick adds one. Below the limit, the tick re-queues itself only while
                    // the spinner is still showing, so a refresh that onEvent already ended stops
                    // the loop with no message. When the count reaches REFRESH_TIMEOUT, load_error
                    // is shown and the spinner is cleared.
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
        // Starts the spinner already on if ConnectionManager reports a ping in progress, so
        // opening the screen mid-ping shows it and the guards in the selection callbacks apply.
        swipeRefreshLayout.setRefreshing(ConnectionManager.getInstance().isServerPinging());
        msgViewLayout = content.findViewById(R.id.select_server_msg);
        content.findViewById(R.id.btn_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgViewLayout.setAnimation(AnimationUtils.loadAnimation(Utils.getApp(), R.anim.anim_fade_in));
                msgViewLayout.setVisibility(View.GONE);
                // Records that the tip was dismissed, so checkIfShowTips hides it on later
                // openings.
                SPUtils.getInstance().put(IS_SHOW_SELECT_SERVER_TIP, true);
            }
        });

        recyclerView = content.findViewById(R.id.lv_server_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        serverListAdapter = new ServerListAdapter(countryList, false);
        serverListAdapter.setServerCallback(this);
        recyclerView.setAdapter(serverListAdapter);

        // The list is filled first, then the headers are added, and tip visibility is set last.
        refreshData();
        addHeaderView();
        checkIfShowTips();
        return content;
    }

    private void addHeaderView() {
        // View.inflate with a non-null root attaches the layout to that new FrameLayout and
        // returns the FrameLayout, so each header gets its own container.
        View headerView = View.inflate(getContext(), R.layout.server_item_header_view, new FrameLayout(getContext()));
        serverListAdapter.addHeaderView(headerView);
        View lineView = View.inflate(getContext(), R.layout.item_line, new FrameLayout(getContext()));
        // Added after the header, so the divider sits below it.
        serverListAdapter.addHeaderView(lineView);

    }

    private void checkIfShowTips() {
        // getBoolean defaults to false, so the tip stays visible until btn_get_it has been pressed
        // once.
        boolean isShow = SPUtils.getInstance().getBoolean(IS_SHOW_SELECT_SERVER_TIP);
        if (isShow) {
            msgViewLayout.setVisibility(View.GONE);
        }
    }

    private void refreshData() {
        List<ServerBean> freeServers = ConnectionManager.getInstance().getFreeServers();
        // A null list returns before the clear, so the previous grouping and its display stay as
        // they were.
        if (null == freeServers) {
            return;
        }
        countryList.clear();
        Iterator<ServerBean> iterator = freeServers.iterator();
        while (iterator.hasNext()) {
            ServerBean serverBean = iterator.next();
            // Groups servers by exact country name, in list order. Example: servers A(US), B(DE),
            // C(US) give two rows, US holding A and C and DE holding B.
            CountryBean countryBean = getCountryBean(serverBean.getCountryName());
            if (countryBean != null) {
                countryBean.addSubItem(serverBean);
            } else {
                CountryBean bean = new CountryBean();
                bean.setCountry(serverBean.getCountry());
                bean.setCountryName(serverBean.getCountryName());
                // Ping time and load come only from the first server seen for that country; later
                // servers of the same country don't change them.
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
        // A null or empty name returns null, so each such server gets its own CountryBean row
        // instead of being merged.
        if (TextUtils.isEmpty(countryName)) {
            return null;
        }
        CountryBean countryEntity;

        // Linear scan, so grouping costs one pass over the countries for each server.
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
        // Paired with the unregister in onStop, so ping results that arrive while the fragment is
        // stopped are not applied to this list.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRefresh() {
        Logger.i("isVpnConnected = " + isVpnConnected());
        // The swipe gesture has already turned the spinner on; with a VPN up, showAlertDialog
        // turns it back off and asks the user to disconnect.
        if (isVpnConnected()) {
            //show alert dialog
            showAlertDialog();
        } else {
            refreshServerList();
        }
    }

    public void checkIfRefresh() {
        // For callers outside the swipe gesture. A showing spinner means a refresh or ping is
        // under way, so only a toast is shown.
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
        // Refuses to start another load while ConnectionManager reports a ping in progress.
        if (ConnectionManager.getInstance().isServerPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        // The counter is reset and a check still queued is dropped, so each refresh gets the full
        // timeout window from one check loop.
        mCheckTimeCount = 0;
        handler.removeMessages(MSG_CHECK_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, 0);
        // The spinner is cleared either by onEvent on a PingFinishedEvent or by the timeout loop
        // running out.
        LoadDataService.load(Utils.getApp());
    }

    @Override
    protected void onStateServiceConnected() {
        // Refreshes automatically once the state service is connected, but skips this when a VPN
        // is up, since a refresh then needs the disconnect dialog.
        if (!isVpnConnected()) {
            refreshServerList();
        }
    }

    @Override
    protected void onStatusChanged() {

    }

    @Override
    public void onSelectCountry(CountryBean countryBean) {
        // While a refresh runs the tap is refused, and notifyDataSetChanged redraws the rows.
        if (swipeRefreshLayout.isRefreshing()) {
            ToastUtils.showShort(R.string.server_pinging);
            serverListAdapter.notifyDataSetChanged();
            return;
        }
        // Pings every server of the tapped country. The callback shows the progress dialog when
        // the task starts and passes the task's resulting server to onCountryPingFinished.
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
    }

    @Override
    public void onSelectServer(ServerBean serverBean) {
        if (swipeRefreshLayout.isRefreshing()) {
            ToastUtils.showShort(R.string.server_pinging);
            serverListAdapter.notifyDataSetChanged();
        } else {
            // Stores the exact server, marks the choice as non-VIP, and closes the activity with
            // RESULT_OK so its caller can use the new current server.
            ConnectionManager.getInstance().setCurrentServer(serverBean);
            ConnectionManager.getInstance().setVipServer(false);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void onCountryPingFinished(ServerBean currentServer) {
        // Dismissed first so the dialog goes away in every case. With a null server, or with the
        // fragment not resumed, nothing is stored and the activity stays open.
        dismissProgressDialog();
        if (currentServer != null) {
            if (isResumed) {
                ConnectionManager.getInstance().setCurrentServer(currentServer);
                ConnectionManager.getInstance().setVipServer(false);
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
        // Clears the spinner the swipe turned on, so picks and later refreshes aren't blocked
        // while the dialog waits.
        swipeRefreshLayout.setRefreshing(false);
        SingleRoundDialog.showDialog(getActivity(), R.string.disconnect_to_refresh_msg)
                .setDialogButtonListener(new CommonBaseSafeDialog.DialogButtonListener() {
                    @Override
                    public void onConfirm() {
                        // Disconnects before refreshing; refreshServerList sets the spinner again.
                        // Cancel does nothing and leaves the list as it is.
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
