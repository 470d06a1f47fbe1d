/*
 * Feeds a ListView two kinds of rows from one shared list of WifiBean: label rows carrying a
 * section heading, and network rows showing SSID, a state text and a signal percentage.
 * getItemViewType splits the list by getIsLabel, so each row is only handed a recycled view of its
 * own layout, and isEnabled keeps label rows from being clicked. Network rows that are saved (type
 * 1) or connected (status 4) show a More button whose click fills and shows the fragment's
 * OperationListDialog; other rows hide the button and drop its listener. The caller's list is kept
 * as given, not copied.
 */
package com.belvilix.easynet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.WifiBean;
import com.belvilix.easynet.dataplan.WifiConnectFragment;
import com.belvilix.easynet.dialog.OperationListDialog;
import com.belvilix.easynet.utils.FormatUtils;

import java.util.List;

/**
 * The Wi-Fi tab's network list: section labels and network rows (name, state, signal). Saved and
 * connected networks get a "More" button that opens the fragment's operation list.
 */
public final class WifiListAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType. They must stay within 0 to getViewTypeCount()
     * minus 1, so 0 and 1 fit the count of 2.
     */
    private static final int VIEW_LABEL = 0;
    private static final int VIEW_WIFI = 1;

    private final List<WifiBean> wifiBeans;
    private final Context context;
    private final WifiConnectFragment fragment;
    private final LayoutInflater inflater;

    public WifiListAdapter(List<WifiBean> wifiBeans, Context context, WifiConnectFragment fragment) {
        this.wifiBeans = wifiBeans;
        this.context = context;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return wifiBeans.size();
    }

    @Override
    public WifiBean getItem(int position) {
        return wifiBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a different row once the list is reordered.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with the two values getItemViewType can return, or a recycled view of the
        // wrong layout could be passed in.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getIsLabel() ? VIEW_LABEL : VIEW_WIFI;
    }

    @Override
    public boolean isEnabled(int position) {
        // Label rows can't be clicked or selected; only network rows react.
        return !getItem(position).getIsLabel();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final WifiBean bean = getItem(position);
        if (bean.getIsLabel()) {
            // A non-null convertView here is always a label layout, because the view type keeps
            // the two kinds apart.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wifi_label, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.wifi_label_text)).setText(bean.getLabelText());
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_wifi, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.wifi_item_ssid)).setText(bean.getSsid());
        ((TextView) convertView.findViewById(R.id.wifi_item_state)).setText(getStateText(bean));
        ((TextView) convertView.findViewById(R.id.wifi_item_signal)).setText(
                context.getString(R.string.wifi_item_signal, FormatUtils.levelPercent(bean.getLevel())));
        View more = convertView.findViewById(R.id.wifi_item_more);
        // Only saved networks have operations (they all need the saved configuration).
        if (bean.getType() == 1 || bean.getStatus() == 4) {
            more.setVisibility(View.VISIBLE);
            // A fresh listener on each bind captures this row's bean and replaces any listener the
            // recycled view had for an earlier row.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OperationListDialog dialog = fragment.getOperationListDialog();
                    // The dialog may not exist yet, and the fragment may be detached (getActivity
                    // null) or its activity finishing. Showing a dialog then could fail, so the
                    // click does nothing.
                    if (dialog != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                        dialog.setData(fragment.getActivity(), bean);
                        dialog.show();
                    }
                }
            });
        } else {
            more.setVisibility(View.GONE);
            // Clearing the listener keeps a recycled view from carrying a click handler bound to
            // an earlier row's bean.
            more.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Status wins over type: connecting (5) or connected (4) shows that state. Otherwise type
     * picks saved (1) or open (2), and any other type, e.g. 3, falls to the password-needed text.
     */
    private String getStateText(WifiBean bean) {
        switch (bean.getStatus()) {
            case 5:
                return context.getString(R.string.tools_bar_wifi_connecting);
            case 4:
                return context.getString(R.string.connected);
            default:
                break;
        }
        switch (bean.getType()) {
            case 1:
                return context.getString(R.string.wifi_item_saved);
            case 2:
                return context.getString(R.string.wifi_item_open);
            default:
                return context.getString(R.string.password_needed);
        }
    }
}
