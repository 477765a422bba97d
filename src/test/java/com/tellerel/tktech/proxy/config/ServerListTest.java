/*
 * Robolectric tests of the server list screen, with a free tab and a VIP tab in a pager. setUp
 * resets ConnectionManager and loads four servers through Host: free US servers us-fast (load 20)
 * and us-silent (load 45), a free German one (load 80) and a VIP Japanese one (load 10). The tests
 * cover country grouping and color bands, expand, collapse and pick, country picks, refresh while
 * connected or not, the dismissable tip, debug info on the toolbar, and routing non-VIP users to
 * the purchase screen. The helpers find a tab's fragment, lay out its RecyclerView so rows exist,
 * and read row texts and colors.
 */
package com.tellerel.tktech.proxy.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.ping.PingTask;
import com.free.allconnect.service.AllStateService;
import com.free.base.dialog.SingleRoundDialog;
import com.tellerel.tktech.proxy.Host;
import com.tellerel.tktech.proxy.R;
import com.tellerel.tktech.proxy.config.fragment.ServerListFragment;
import com.tellerel.tktech.proxy.config.fragment.VipServerListFragment;
import com.tellerel.tktech.proxy.iab.IabActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    /**
     * The only listening socket, used as us-fast's port and closed in tearDown.
     */
    private ServerSocket fastUs;

    @Before
    public void setUp() throws Exception {
        Host.resetConnection();
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        fastUs = Host.listen("127.0.0.1");
        // only the first server answers
        Host.loadServers(Host.config(false,
                Host.server("127.0.0.1", fastUs.getLocalPort(), "US", "us-fast", 20, false),
                Host.server("127.0.0.1", 1, "US", "us-silent", 45, false),
                Host.server("127.0.0.2", 1, "DE", "de", 80, false),
                Host.server("127.0.0.3", 1, "JP", "jp", 10, true)));
    }

    @After
    public void tearDown() throws Exception {
        fastUs.close();
    }

    private static Activity open() {
        return Robolectric.buildActivity(ServerListTabActivity.class).setup().get();
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        // Throws an AssertionError when no fragment of the class is attached, so a missing tab
        // fails the test directly.
        for (Fragment f : ((ServerListTabActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError(cls + " not shown");
    }

    private static RecyclerView list(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.lv_server_list);
        // Pending main-looper work runs first so adapter updates are applied; the fixed 480 by
        // 2000 layout then creates view holders for the visible rows.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so asking
        // for such a row throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    private static int res(int colorRes) {
        // Resolves the color resource to the int that getCurrentTextColor returns, so both can be
        // compared directly.
        return RuntimeEnvironment.getApplication().getResources().getColor(colorRes);
    }

    @Test
    public void freeListGroupsByCountryWithBandsExpandsAndPicksAServer() {
        List<ServerBean> free = ConnectionManager.getInstance().getFreeServers();
        // us-silent got no answer; pings of 100 and 300 ms are then set by hand so the bands are
        // fixed: us-fast (load 20, 100 ms) is best, us-silent (load 45, 300 ms) is good, and
        // Germany (load 80, no answer) is bad.
        assertEquals(PingTask.NO_ANSWER, free.get(1).getPingTime());
        free.get(0).setPingTime(100);
        free.get(1).setPingTime(300);
        Activity activity = open();
        Fragment fragment = fragment(activity, ServerListFragment.class);
        RecyclerView list = list(fragment);

        // a header row, then United States (2) and Germany (1)
        assertEquals(3, list.getAdapter().getItemCount());
        View us = row(list, 1);
        assertEquals("United States (2)", text(us, R.id.item_country_name));
        assertEquals("20%", text(us, R.id.item_server_load));
        assertEquals(res(R.color.color_best), color(us, R.id.item_server_load));
        assertEquals(res(R.color.color_best), color(us, R.id.item_ping_time));
        View de = row(list, 2);
        assertEquals(res(R.color.color_bad), color(de, R.id.item_server_load));
        assertEquals(res(R.color.color_bad), color(de, R.id.item_ping_time));

        us.performClick();
        list = list(fragment);
        // Expanding United States adds its two servers: header, United States, us-fast, us-silent,
        // Germany, five rows with us-silent at position 3.
        assertEquals(5, list.getAdapter().getItemCount());
        View silent = row(list, 3);
        assertEquals("us-silent", text(silent, R.id.item_country_name));
        assertEquals(res(R.color.color_good), color(silent, R.id.item_server_load));
        assertEquals(res(R.color.color_good), color(silent, R.id.item_ping_time));
        // A second click on the country row collapses it back to three rows.
        row(list, 1).performClick();
        assertEquals(3, list(fragment).getAdapter().getItemCount());

        row(list(fragment), 1).performClick();
        // After expanding again, position 2 is us-fast; its radio picks it, sets a non-VIP
        // connection, and finishes the screen with RESULT_OK.
        row(list(fragment), 2).findViewById(R.id.item_radio_button).performClick();
        assertSame(free.get(0), ConnectionManager.getInstance().getCurrentServer());
        assertTrue(!ConnectionManager.getInstance().isVipConnection());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countryPickTakesTheFastestAnsweringServer() throws Exception {
        Activity activity = open();
        RecyclerView list = list(fragment(activity, ServerListFragment.class));
        // The radio on the US country row leaves the choice of server to the app; the finish is
        // awaited because the pick completes later.
        row(list, 1).findViewById(R.id.item_radio_button).performClick();
        Host.waitFor(activity::isFinishing);
        assertEquals("us-fast", ConnectionManager.getInstance().getCurrentServer().getAliaName());
        assertTrue(!ConnectionManager.getInstance().isVipConnection());
    }

    @Test
    public void refreshAsksToDisconnectWhileConnectedAndTimesOutOtherwise() throws Exception {
        // The bound state service lets connect() make a connection through the first free server.
        AllStateService service = Host.bindStateService();
        ConnectionManager.getInstance().setCurrentServer(ConnectionManager.getInstance().getFreeServers().get(0));
        service.connect();
        Host.waitFor(() -> ConnectionManager.getInstance().isConnected());
        Activity activity = open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While connected, refresh asks to disconnect in a dialog instead of reloading.
        assertTrue(dialog instanceof SingleRoundDialog && dialog.isShowing());

        // Idling after the disconnect lets the new status reach the screen before the second
        // refresh.
        service.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.dismiss();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // the load is never run here, so the spinner is still on at the 15th check
        for (int check = 1; check < ServerListFragment.REFRESH_TIMEOUT; check++) {
            assertNull(Host.toastText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(activity.getString(R.string.load_error), Host.toastText());
    }

    @Test
    public void dismissedTipStaysHidden() {
        // With the preference removed, the tip is shown as on a first visit.
        SPUtils.getInstance().remove(ServerListFragment.IS_SHOW_SELECT_SERVER_TIP);
        Fragment fragment = fragment(open(), ServerListFragment.class);
        View tip = fragment.getView().findViewById(R.id.select_server_msg);
        assertEquals(View.VISIBLE, tip.getVisibility());
        fragment.getView().findViewById(R.id.btn_get_it).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        // A new screen reads the stored dismissal and keeps the tip gone.
        assertEquals(View.GONE, fragment(open(), ServerListFragment.class).getView()
                .findViewById(R.id.select_server_msg).getVisibility());
    }

    @Test
    public void opensOnVipForAVipConnectionAndShowsDebugInfoOnLongPress() {
        // A VIP connection makes the pager open on page 1, the VIP tab.
        ConnectionManager.getInstance().setVipServer(true);
        SPUtils.getInstance().put("load_source", "test source");
        // load_time 0 is formatted with the same pattern and default time zone as the expectation,
        // so the check does not depend on the machine's zone.
        SPUtils.getInstance().put("load_time", 0L);
        SPUtils.getInstance().put("load_cost_time", "12");
        SPUtils.getInstance().put("ping_cost_time", "34");
        Activity activity = open();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.performLongClick();
        assertEquals("test source", toolbar.getTitle());
        assertEquals(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(0)) + " l:12 p:34",
                toolbar.getSubtitle());
    }

    @Test
    public void vipListSendsOthersToPurchaseAndLetsAVipUserPick() {
        Activity activity = open();
        Fragment vip = fragment(activity, VipServerListFragment.class);
        // Position 1 expands the Japanese row and position 2 is its server; a non-VIP user is sent
        // to IabActivity and no server is picked.
        row(list(vip), 1).performClick();
        row(list(vip), 2).findViewById(R.id.item_radio_button).performClick();
        assertEquals(IabActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(ConnectionManager.getInstance().getCurrentServer());

        // Once the user is VIP, the same radio picks Japan as both the current and the current VIP
        // server, marks a VIP connection and finishes the screen.
        ConnectionManager.getInstance().setVipUser(true);
        row(list(vip), 2).findViewById(R.id.item_radio_button).performClick();
        ServerBean japan = ConnectionManager.getInstance().getVipServers().get(0);
        assertSame(japan, ConnectionManager.getInstance().getCurrentServer());
        assertSame(japan, ConnectionManager.getInstance().getCurrentVipServer());
        assertTrue(ConnectionManager.getInstance().isVipConnection());
        assertTrue(activity.isFinishing());
    }
}
