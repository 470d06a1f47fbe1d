/*
 * Lists the apps being stopped, one row per AppBoostItem with its icon and name, backed by the
 * list given to the constructor. recycle swaps in an empty list and refreshes, after which
 * getCount is 0 and no rows are drawn.
 */
package com.belvilix.easynet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.AppBoostItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps being stopped: icon and name per row.
 */
public class CleanListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<AppBoostItem> apps;

    public CleanListAdapter(Context context, List<AppBoostItem> apps) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount and getView need no null checks.
        this.apps = apps != null ? apps : new ArrayList<AppBoostItem>();
    }

    /** Lets go of the apps (and their icons) when the screen goes away. */
    public void recycle() {
        apps = new ArrayList<AppBoostItem>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; icon and name are both set on every bind so no
        // stale values show.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_clean_list, parent, false);
        }
        AppBoostItem item = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.clean_icon)).setImageDrawable(item.icon);
        ((TextView) convertView.findViewById(R.id.clean_name)).setText(item.appName);
        return convertView;
    }
}
