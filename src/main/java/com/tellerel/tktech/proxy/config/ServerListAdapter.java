/*
 * RecyclerView adapter for a two-level server list, built on the item-type mechanism of
 * BaseMultiItemQuickAdapter: country rows expand to show their city servers. Each bind reads the
 * current server from ConnectionManager, using the VIP one when isVipAdapter is set, and checks
 * the radio button of the matching country or host. Load and ping values are coloured in three
 * bands. A tap on a country row expands or collapses it, and a tap on any radio button goes to the
 * ServerCallback when one is set.
 */
package com.tellerel.tktech.proxy.config;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tellerel.tktech.proxy.R;
import com.free.allconnect.ConnectionManager;
import com.free.allconnect.bean.CountryBean;
import com.free.allconnect.bean.ServerBean;

import java.util.List;

public class ServerListAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /**
     * View types registered with addItemType; each item must report one of them, because convert
     * casts it to CountryBean or ServerBean by this value.
     */
    public static final int TYPE_COUNTRY = 0;
    public static final int TYPE_CITY = 1;

    private ServerCallback serverCallback;
    /**
     * Chooses whether the VIP or the regular current server marks the checked row.
     */
    private boolean isVipAdapter;

    public interface ServerCallback {
        void onSelectCountry(CountryBean countryBean);

        void onSelectServer(ServerBean serverBean);
    }

    public ServerListAdapter(List<MultiItemEntity> groups, boolean isVipAdapter) {
        super(groups);
        this.isVipAdapter = isVipAdapter;
        addItemType(TYPE_COUNTRY, R.layout.server_item);
        addItemType(TYPE_CITY, R.layout.server_sub_item);
    }

    /**
     * Load percent falls into three bands: 0–30 best, 31–60 good, above 60 bad; a load of 45 gives
     * the good colour.
     */
    private int calcUsageTextColor(int load) {
        int color;
        if (load <= 30) {
            color = Utils.getApp().getResources().getColor(R.color.color_best);
        } else if (load <= 60) {
            color = Utils.getApp().getResources().getColor(R.color.color_good);
        } else {
            color = Utils.getApp().getResources().getColor(R.color.color_bad);
        }
        return color;
    }

    /**
     * Ping in milliseconds, banded like load: up to 200 best, up to 400 good, anything above bad;
     * 250 ms gives the good colour.
     */
    private int calcPingTimeTextColor(long ping) {
        int color;
        if (ping <= 200) {
            color = Utils.getApp().getResources().getColor(R.color.color_best);
        } else if (ping <= 400) {
            color = Utils.getApp().getResources().getColor(R.color.color_good);
        } else {
            color = Utils.getApp().getResources().getColor(R.color.color_bad);
        }
        return color;
    }

    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity item) {
        // Read on every bind, so rows show the current server after a rebind; a null server leaves
        // every row unchecked.
        final ServerBean connServer = isVipAdapter ? ConnectionManager.getInstance().getCurrentVipServer() : ConnectionManager.getInstance().getCurrentServer();
        switch (holder.getItemViewType()) {
            case TYPE_COUNTRY:
                final CountryBean country = (CountryBean) item;
                // The title is formatted with the country name and the number of its sub-items,
                // that is, its servers.
                holder.setText(R.id.item_country_name, Utils.getApp().getString(R.string.country_item_title, country.getCountryName(), country.getSubItems().size()));

                holder.setText(R.id.item_server_load, country.getLoad() + "%");
                holder.setTextColor(R.id.item_server_load, calcUsageTextColor(country.getLoad()));

                long pingTime = country.getPingTime();
                holder.setText(R.id.item_ping_time, pingTime + "ms");
                holder.setTextColor(R.id.item_ping_time, calcPingTimeTextColor(pingTime));
                holder.setImageBitmap(R.id.item_regionFlag, country.getCountryFlag());
                TextView tv = holder.getView(R.id.item_country_name);
                // The arrow shows the state: up while expanded, down while collapsed.
                Drawable drawable = ContextCompat.getDrawable(Utils.getApp(), country.isExpanded() ? R.drawable.arrow_up : R.drawable.arrow_down);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//必须设置图片大小，否则不显示
                tv.setCompoundDrawables(null, null, drawable, null);

                // A country is checked when the current server's country name equals its own;
                // TextUtils.equals also counts two nulls as equal.
                if (connServer != null && TextUtils.equals(connServer.getCountryName(), country.getCountryName())) {
                    holder.setChecked(R.id.item_radio_button, true);
                } else {
                    holder.setChecked(R.id.item_radio_button, false);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The position is read at click time rather than bind time, because
                            // rows shift as groups expand; a negative position is ignored, and
                            // exceptions from expand or collapse are caught and printed.
                            int pos = holder.getAdapterPosition();
                            if (pos >= 0 && country.isExpanded()) {
                                ServerListAdapter.this.collapse(pos);
                            } else if (pos >= 0) {
                                ServerListAdapter.this.expand(pos);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Only the radio button selects a country; the row click above only toggles
                // expansion.
                holder.getView(R.id.item_radio_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (serverCallback != null) {
                            serverCallback.onSelectCountry(country);
                        }
                    }
                });
                break;
            case TYPE_CITY:
                final ServerBean serverItem = (ServerBean) item;
                holder.setText(R.id.item_country_name, serverItem.getAliaName());
                holder.setText(R.id.item_server_load, serverItem.getLoad() + "%");
                holder.setTextColor(R.id.item_server_load, calcUsageTextColor(serverItem.getLoad()));
                holder.setText(R.id.item_ping_time, serverItem.getPingTime() + "ms");
                holder.setTextColor(R.id.item_ping_time, calcPingTimeTextColor(serverItem.getPingTime()));
                holder.setImageBitmap(R.id.item_regionFlag, serverItem.getCountryFlag());
                // City rows match on host, so of several servers in one country only the one in
                // use is checked.
                if (connServer != null && TextUtils.equals(connServer.getHost(), serverItem.getHost())) {
                    holder.setChecked(R.id.item_radio_button, true);
                } else {
                    holder.setChecked(R.id.item_radio_button, false);
                }

                holder.getView(R.id.item_radio_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (serverCallback != null) {
                            serverCallback.onSelectServer(serverItem);
                        }
                    }
                });
                break;
        }
    }

    /**
     * May be left unset; the click handlers check for null and then do nothing.
     */
    public void setServerCallback(ServerCallback serverCallback) {
        this.serverCallback = serverCallback;
    }
}
