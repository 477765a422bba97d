/*
 * Groups the servers of one country under a single expandable row. The country code picks the
 * flag, while name, ping time and load are set by whoever builds the row. getItemType tells the
 * list adapter to draw it as a country row, and its server sub-items show when it expands.
 */
package com.free.allconnect.bean;

import android.graphics.Bitmap;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tellerel.tktech.proxy.config.ServerListAdapter;

/**
 * A country row of the server list; expands to its servers.
 */
public class CountryBean extends AbstractExpandableItem<ServerBean> implements MultiItemEntity {

    private String country;
    private String countryName;
    private long pingTime;
    private int load;

    @Override
    public int getItemType() {
        return ServerListAdapter.TYPE_COUNTRY;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public long getPingTime() {
        return pingTime;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    public int getLoad() {
        return load;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    /**
     * Decoded from the assets on every call, with no caching. Null when the code is unset or has
     * no flag file.
     */
    public Bitmap getCountryFlag() {
        return ServerBean.decodeFlag(country);
    }
}
