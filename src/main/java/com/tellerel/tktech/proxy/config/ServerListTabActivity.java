/*
 * Screen with a toolbar and two swipeable tabs, free servers and VIP servers, each backed by its
 * own fragment. It opens on the VIP tab when the current connection is a VIP one. The refresh menu
 * item asks the fragment of the visible tab to refresh. A long press on the toolbar turns on a
 * debug title built from values in shared preferences, and each PingFinishedEvent then redraws it;
 * the event-bus subscription lasts from initViews to onDestroy.
 */
package com.tellerel.tktech.proxy.config;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.orhanobut.logger.Logger;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.tellerel.tktech.proxy.R;
import com.tellerel.tktech.proxy.config.fragment.ServerListFragment;
import com.tellerel.tktech.proxy.config.fragment.VipServerListFragment;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.base.BaseStateActivity;
import com.free.allconnect.event.PingFinishedEvent;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerListTabActivity extends BaseStateActivity {

    private Toolbar toolbar;
    private FragmentPagerItemAdapter pagerItemAdapter;
    private ViewPager viewPager;
    private SmartTabLayout viewPagerTab;
    /**
     * Set by a toolbar long press and never cleared, so debug info keeps updating for the rest of
     * this activity's life.
     */
    private boolean showDebugInfo;

    public ServerListTabActivity() {
        super(R.layout.activity_server_list_tab);
    }

    @Override
    protected void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Returning false leaves the long press unconsumed.
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDebugInfo = true;
                updateDebugInfo();
                return false;
            }
        });
        initFragments();

        // Registered at the end of initViews and unregistered in onDestroy, which pairs with the
        // subscriber method below.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStatusChanged() {
        Logger.i("connectionStatus = " + connectionStatus);
    }

    @Override
    protected void onVpnStateServiceConnected() {

    }

    /**
     * The title becomes the stored load source, and the subtitle joins the load time as HH:mm:ss
     * with " l:" plus the load cost and " p:" plus the ping cost.
     */
    private void updateDebugInfo() {
        String provider = SPUtils.getInstance().getString("load_source");
        long loadTime = SPUtils.getInstance().getLong("load_time");

        String loadCostTime = SPUtils.getInstance().getString("load_cost_time");
        String pingCostTime = SPUtils.getInstance().getString("ping_cost_time");
        toolbar.setTitle(provider);
        toolbar.setSubtitle(TimeUtils.millis2String(loadTime, new SimpleDateFormat("HH:mm:ss")) + " l:" + loadCostTime + " p:" + pingCostTime);
    }

    // for ping
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        if (showDebugInfo) {
            updateDebugInfo();
        }
    }

    private void initFragments() {

        pagerItemAdapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add(R.string.server_list_title_free, ServerListFragment.class)
                        .add(R.string.server_list_title_vip, VipServerListFragment.class)
                        .create());

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerItemAdapter);

        viewPagerTab = findViewById(R.id.viewPagerTab);
        viewPagerTab.setViewPager(viewPager);

        // Index 1 is the VIP page, following the order of the add calls above.
        if (ConnectionManager.getInstance().isVipConnection()) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_server_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true for every item, so items other than refresh also count as handled.
        if (id == R.id.refresh) {
            onRefresh();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void onRefresh() {
        // Page order follows initFragments: index 0 is the free list and any other index the VIP
        // list; any exception from looking up or casting the page is caught and printed.
        int currentItem = viewPager.getCurrentItem();
        try {
            if (currentItem == 0) {
                ((ServerListFragment) pagerItemAdapter.getPage(0)).checkIfRefresh();
            } else {
                ((VipServerListFragment) pagerItemAdapter.getPage(1)).checkIfRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper that launches this screen from another activity with an explicit intent.
     */
    public static void startActivity(Activity activity) {
        Intent starter = new Intent(activity, ServerListTabActivity.class);
        activity.startActivity(starter);
    }
}
