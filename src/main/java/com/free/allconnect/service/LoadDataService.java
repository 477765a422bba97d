/*
 * Runs data loads one intent at a time on the IntentService worker thread. start sends the launch
 * action, which fetches this device's IP info and then triggers a server load; load sends a bare
 * intent that only triggers the server load. The IP result is stored in ConnectionManager and
 * announced with IpInfoUpdateEvent. The server load runs on ConnectionManager's own thread and
 * announces its end separately.
 */
package com.free.allconnect.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.bean.IPBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.lzy.okgo.OkGo;
import com.orhanobut.logger.Logger;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Loads the app's data: at launch the IP info and the server list, on a refresh the server list.
 */
public class LoadDataService extends IntentService {

    /**
     * Setting for the address of the IP info lookup.
     */
    public static final String IP_INFO_URL = "ip_info_url";
    private static final String ACTION_START = "action_start";

    public LoadDataService() {
        super("LoadDataService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, LoadDataService.class).setAction(ACTION_START));
    }

    public static void load(Context context) {
        context.startService(new Intent(context, LoadDataService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without the launch action, skips the IP lookup but still loads the
        // servers.
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            loadIpInfo();
        }
        ConnectionManager.getInstance().loadServers();
    }

    private void loadIpInfo() {
        // The lookup address can be overridden in settings under IP_INFO_URL; otherwise a fixed
        // public lookup service is used.
        String url = SPUtils.getInstance().getString(IP_INFO_URL, "https://ipinfo.io/json");
        // The call blocks, which is fine on this worker thread; try-with-resources closes the
        // response.
        try (Response response = OkGo.getInstance().execute(new Request.Builder().url(url).build())) {
            JSONObject json = new JSONObject(response.body().string());
            ConnectionManager.getInstance().setIpBean(new IPBean(json.optString("ip"), json.optString("country")));
            EventBus.getDefault().post(new IpInfoUpdateEvent());
        } catch (Exception e) {
            // Any failure, whether network, empty body or bad JSON, keeps the earlier IP info and
            // posts no event.
            Logger.i("IP info lookup failed: " + e);
        }
    }
}
