package com.belvilix.easynet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.CheckItem;

import java.util.List;

/**
 * The step rows of the check screen: the step's name, a spinner while it runs, then a tick for a
 * result code above 0 (or a warning mark for 0). Rows after the last one reached show neither.
 */
public class InfoListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<CheckItem> items;

    public InfoListAdapter(Context context, List<CheckItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row is reached when it or a row after it is running or has a result code other than 0.
     */
    private boolean isReached(int position) {
        for (int i = items.size() - 1; i >= position; i--) {
            CheckItem item = items.get(i);
            if (item.getIsTesting() || item.getIsFinish() != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_check_info, parent, false);
        }
        CheckItem item = items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.check_item_name);
        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.check_item_progress);
        TextView result = (TextView) convertView.findViewById(R.id.check_item_result);
        name.setText(item.getName());
        if (item.getIsTesting()) {
            progress.setVisibility(View.VISIBLE);
            result.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            if (isReached(position)) {
                result.setVisibility(View.VISIBLE);
                if (item.getIsFinish() > 0) {
                    result.setText(R.string.check_item_safe);
                    result.setTextColor(0xFF2FC00B);
                } else {
                    result.setText(R.string.check_item_risk);
                    result.setTextColor(0xFFFF9800);
                }
            } else {
                result.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
}
