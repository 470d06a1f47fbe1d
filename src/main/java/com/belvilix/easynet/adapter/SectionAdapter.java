/*
 * Base adapter for sectioned lists: subclasses supply section counts, items and views, and this
 * class lays out each section as one header row plus its items. Flat positions are mapped by
 * walking the sections from the start. Headers are a separate view type, disabled for clicks, with
 * a null item and id -1. getView also wires an optional sub-view in each item row to the
 * subclass's listener with that row's section and in-section position.
 */
package com.belvilix.easynet.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvilix.easynet.view.PinnedHeaderListView;

/**
 * A list made of sections: each section is one header row followed by its item rows. Subclasses
 * give the sections; this class maps list positions to (section, position in section).
 */
public abstract class SectionAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    /** Id of a view in each item row whose clicks go to getOnSubViewClickListener; 0 for none. */
    public abstract int getClickSubViewResId();

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public abstract PinnedHeaderListView.OnSubViewClickListener getOnSubViewClickListener();

    @Override
    public int getCount() {
        int count = 0;
        // Each section adds its header row: counts 2 and 3 give 3 + 4 = 7 rows.
        for (int s = 0; s < getSectionCount(); s++) {
            count += 1 + getCountForSection(s);
        }
        return count;
    }

    /**
     * A linear walk on each call; with counts 2 and 3, rows 0 to 2 are section 0, rows 3 to 6
     * section 1, and anything past the end gives -1.
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            int end = start + 1 + getCountForSection(s);
            if (position < end) {
                return s;
            }
            start = end;
        }
        return -1;
    }

    /** Position within its section, or -1 for the section's header row. */
    public int getPositionInSection(int position) {
        int start = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            int end = start + 1 + getCountForSection(s);
            if (position < end) {
                // start is the header row, so the first item is 0: with counts 2 and 3, row 4
                // gives 4 - 3 - 1 = 0. Positions past the end also give -1 and so count as
                // headers.
                return position - start - 1;
            }
            start = end;
        }
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return getPositionInSection(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSection(position);
        return inSection < 0 ? null : getItem(section, inSection);
    }

    @Override
    public long getItemId(int position) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSection(position);
        return inSection < 0 ? -1 : getItemId(section, inSection);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int section = getSectionForPosition(position);
        final int inSection = getPositionInSection(position);
        // Header rows skip the sub-view wiring.
        if (inSection < 0) {
            return getSectionHeaderView(section, convertView, parent);
        }
        View view = getItemView(section, inSection, convertView, parent);
        final PinnedHeaderListView.OnSubViewClickListener listener = getOnSubViewClickListener();
        // Both a non-zero id and a listener are required, and an item row without that view is
        // left unwired.
        if (getClickSubViewResId() != 0 && listener != null) {
            View sub = view.findViewById(getClickSubViewResId());
            if (sub != null) {
                // The listener is reset on every bind with this row's section and position, so a
                // recycled view reports its current item.
                sub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSubViewClick(v, section, inSection);
                    }
                });
            }
        }
        return view;
    }
}
