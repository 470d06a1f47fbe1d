/*
 * Supplies a ListView with exactly one disabled row, built from item_wifi_status. The row shows
 * two data sizes read from the fragment (getUsedDataSize and geTotalMonthFlow), formatted by
 * FileSizeUtils, and a button that calls the fragment's openWifi. The values are read anew on
 * every getView, so the figures only refresh when the list redraws the row.
 */
package com.belvilix.easynet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.dataplan.WifiConnectFragment;
import com.belvilix.easynet.utils.FileSizeUtils;

/**
 * What the Wi-Fi tab lists while Wi-Fi is off: one row saying so, with the mobile data used today
 * and this month, and a button that turns Wi-Fi on.
 */
public final class WifiStatusAdapter extends BaseAdapter {

    private final Context context;
    private final WifiConnectFragment fragment;

    public WifiStatusAdapter(Context context, WifiConnectFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // No item object backs the single row; getView builds it from the fragment instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The row as a whole takes no clicks; only the open button inside it reacts.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_status, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.wifi_status_today)).setText(context.getString(
                R.string.wifi_status_today, FileSizeUtils.formatFileSize(context, fragment.getUsedDataSize())));
        ((TextView) convertView.findViewById(R.id.wifi_status_month)).setText(context.getString(
                R.string.wifi_status_month, FileSizeUtils.formatFileSize(context, fragment.geTotalMonthFlow())));
        // Set on every bind, so the new listener replaces the old one on a recycled view.
        convertView.findViewById(R.id.wifi_status_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openWifi();
            }
        });
        return convertView;
    }
}
