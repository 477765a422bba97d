/*
 * One server parsed from a config entry. Every field except the ping time is fixed at
 * construction; a ping pass fills in the ping time later. As a list item it is drawn as a server
 * row under its country. Its flag comes from the shared decodeFlag lookup, which CountryBean also
 * uses.
 */
package com.free.allconnect.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blankj.utilcode.util.Utils;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tellerel.tktech.proxy.config.ServerListAdapter;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One server of the server config.
 */
public class ServerBean implements MultiItemEntity {

    private final String host;
    private final int port;
    private final String country;
    private final String countryName;
    private final String aliaName;
    private final int load;
    private final boolean vip;
    /**
     * 0 until a ping pass sets it. A server that did not answer holds PingTask.NO_ANSWER.
     */
    private long pingTime;

    /**
     * The opt getters give an empty string, 0 or false for a missing key instead of throwing, so
     * an entry without "vip" ends up in the free list.
     */
    public ServerBean(JSONObject json) {
        host = json.optString("host");
        port = json.optInt("port");
        country = json.optString("country");
        countryName = json.optString("country_name");
        aliaName = json.optString("alias");
        load = json.optInt("load");
        vip = json.optBoolean("vip");
    }

    /**
     * The flag of a country from the assets, or null when there is none.
     */
    public static Bitmap decodeFlag(String country) {
        // Lowercased with a fixed locale so that "US" maps to flags/us.png under any device
        // language. A null code or a missing file ends in the catch and returns null.
        try (InputStream in = Utils.getApp().getAssets().open("flags/" + country.toLowerCase(Locale.ENGLISH) + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getItemType() {
        return ServerListAdapter.TYPE_CITY;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getAliaName() {
        return aliaName;
    }

    public int getLoad() {
        return load;
    }

    public boolean isVip() {
        return vip;
    }

    public long getPingTime() {
        return pingTime;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    public Bitmap getCountryFlag() {
        return decodeFlag(country);
    }

    @Override
    public String toString() {
        // For example, alias A, host h and port 443 give "A h:443".
        return aliaName + " " + host + ":" + port;
    }
}
