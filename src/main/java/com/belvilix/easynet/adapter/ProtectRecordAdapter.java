/*
 * Shows protect records held in the adapter's own list, filled by setData (replace) or addData
 * (append). Neither calls notifyDataSetChanged, so the caller must. Each row shows the name, a
 * detail line with short time, ip and mac, a blocked or new label and an unread dot. A day header
 * appears only when a record's day string differs from the row above.
 */
package com.belvilix.easynet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.ProtectRecord;
import com.belvilix.easynet.database.DeviceDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of device-protection records, newest first; the first row of each day carries the day.
 */
public class ProtectRecordAdapter extends BaseAdapter {
    private final Context context;
    private final List<ProtectRecord> records = new ArrayList<ProtectRecord>();

    public ProtectRecordAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<ProtectRecord> list) {
        records.clear();
        // A null list leaves the adapter empty here and is ignored by addData.
        if (list != null) {
            records.addAll(list);
        }
    }

    public void addData(List<ProtectRecord> list) {
        if (list != null) {
            records.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public ProtectRecord getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_protect_record, parent, false);
        }
        ProtectRecord record = getItem(position);
        TextView dayText = (TextView) convertView.findViewById(R.id.tv_record_day);
        // Compares with the row above, so headers are right only when one day's records are
        // adjacent: days A, A, B show headers on rows 0 and 2.
        boolean firstOfDay = position == 0
                || !record.getRecordDay().equals(getItem(position - 1).getRecordDay());
        // Visibility is set both ways because a recycled row may still carry a header from its old
        // position.
        dayText.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
        if (firstOfDay) {
            dayText.setText(formatDay(record.getRecordDay()));
        }
        ((TextView) convertView.findViewById(R.id.tv_record_name)).setText(record.getName());
        ((TextView) convertView.findViewById(R.id.tv_record_detail)).setText(context.getString(
                R.string.spy_protect_record_detail,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(record.getTime())),
                record.getIp(), record.getMac()));
        ((TextView) convertView.findViewById(R.id.tv_record_type)).setText(
                record.getType() == DeviceDatabase.RECORD_BLOCKED
                        ? R.string.spy_protect_record_blocked : R.string.spy_protect_record_new);
        // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
        convertView.findViewById(R.id.v_record_unread).setVisibility(record.isUnread() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private static String formatDay(String day) {
        try {
            Date date;
            // The shared DAY_FORMAT is parsed under its own lock so concurrent callers do not use
            // it at once.
            synchronized (ProtectRecord.DAY_FORMAT) {
                date = ProtectRecord.DAY_FORMAT.parse(day);
            }
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        } catch (ParseException e) {
            // An unparseable day string is shown as stored.
            return day;
        }
    }
}
