package com.free.allconnect;

import com.blankj.utilcode.util.SPUtils;
import com.free.allconnect.bean.IPBean;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.ping.PingTask;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the server config and lists, the picked server, the connection's state as the state
 * service reports it, and the IP info of this device.
 */
public class ConnectionManager {

    private static final String CONNECT_MODE = "connect_mode";

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private String config;
    private boolean ssMode;
    private volatile List<ServerBean> freeServers;
    private volatile List<ServerBean> vipServers;
    private volatile boolean serverPinging;
    private ServerBean currentServer;
    private ServerBean alternateServer;
    private boolean vipServer;
    private boolean vipUser;
    private boolean connected;
    private IPBean ipBean;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the server config: {"ss_mode": bool, "servers": [{host, port, country, country_name,
     * alias, load, vip}]}.
     */
    public void init(boolean debug, String config) {
        this.config = config;
        try {
            ssMode = new JSONObject(config).optBoolean("ss_mode");
        } catch (Exception e) {
            Logger.i("bad server config: " + e);
        }
    }

    /**
     * Builds the free and VIP lists from the config and pings every server off the main thread;
     * posts PingFinishedEvent when done. A call while a load runs does nothing.
     */
    public synchronized void loadServers() {
        if (serverPinging) {
            return;
        }
        serverPinging = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                List<ServerBean> free = new ArrayList<>();
                List<ServerBean> vip = new ArrayList<>();
                try {
                    JSONArray servers = new JSONObject(config).getJSONArray("servers");
                    for (int i = 0; i < servers.length(); i++) {
                        ServerBean server = new ServerBean(servers.getJSONObject(i));
                        (server.isVip() ? vip : free).add(server);
                    }
                } catch (Exception e) {
                    Logger.i("bad server config: " + e);
                }
                long loaded = System.currentTimeMillis();
                PingTask.pingAll(free);
                PingTask.pingAll(vip);
                SPUtils.getInstance().put("load_source", "local config");
                SPUtils.getInstance().put("load_time", start);
                SPUtils.getInstance().put("load_cost_time", String.valueOf(loaded - start));
                SPUtils.getInstance().put("ping_cost_time", String.valueOf(System.currentTimeMillis() - loaded));
                freeServers = free;
                vipServers = vip;
                serverPinging = false;
                EventBus.getDefault().post(new PingFinishedEvent());
            }
        }).start();
    }

    public boolean isServerPinging() {
        return serverPinging;
    }

    public List<ServerBean> getFreeServers() {
        return freeServers;
    }

    public List<ServerBean> getVipServers() {
        return vipServers;
    }

    public ServerBean getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerBean currentServer) {
        this.currentServer = currentServer;
    }

    /**
     * A VIP server picked from the list; it becomes the current server.
     */
    public void setSelectedVipServer(ServerBean server) {
        setCurrentServer(server);
    }

    /**
     * The current server while the connection is VIP, else null.
     */
    public ServerBean getCurrentVipServer() {
        return vipServer ? currentServer : null;
    }

    public void setVipServer(boolean vipServer) {
        this.vipServer = vipServer;
    }

    public boolean isVipConnection() {
        return vipServer;
    }

    public boolean isVipUser() {
        return vipUser;
    }

    public void setVipUser(boolean vipUser) {
        this.vipUser = vipUser;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean shouldSkipSplash() {
        return connected;
    }

    /**
     * Alternate mode is on while the connection runs over another server of the current
     * server's country.
     */
    public boolean isAlternateServerMode() {
        return alternateServer != null;
    }

    public ServerBean getAlternateServer() {
        return alternateServer;
    }

    public void setAlternateServer(ServerBean alternateServer) {
        this.alternateServer = alternateServer;
    }

    public IPBean getIpBean() {
        return ipBean;
    }

    public void setIpBean(IPBean ipBean) {
        this.ipBean = ipBean;
    }

    public boolean isSsMode() {
        return ssMode;
    }

    public String getConnectMode() {
        return SPUtils.getInstance().getString(CONNECT_MODE, ssMode ? "connect_mode_ss_auto_vpn" : "connect_mode_auto_vpn");
    }

    public void setConnectMode(String mode) {
        SPUtils.getInstance().put(CONNECT_MODE, mode);
    }
}
