package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belvilix.easynet.adapter.SectionAdapter;

/**
 * A ListView over a SectionAdapter that keeps the header of the section at the top of the list
 * drawn over the rows while they scroll; the next section's header pushes it out.
 */
public class PinnedHeaderListView extends ListView {

    /** Clicks on the sub view (SectionAdapter.getClickSubViewResId) of a row. */
    public interface OnSubViewClickListener {
        void onSubViewClick(View view, int section, int position);
    }

    private View pinnedHeader;
    private int pinnedSection = -1;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SectionAdapter getSectionAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionAdapter ? (SectionAdapter) adapter : null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        SectionAdapter adapter = getSectionAdapter();
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (adapter == null || position < 0 || position >= adapter.getCount() || getChildCount() == 0) {
            return;
        }
        // the row at the top is its own section header and still fully shown: nothing to pin
        View first = getChildAt(0);
        if (adapter.isSectionHeader(position) && first.getTop() >= 0) {
            return;
        }
        int section = adapter.getSectionForPosition(position);
        if (pinnedHeader == null || section != pinnedSection) {
            pinnedHeader = adapter.getSectionHeaderView(section, pinnedHeader, this);
            pinnedSection = section;
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedHeader.measure(widthSpec, heightSpec);
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());

        // the next section's header pushes the pinned one up
        int offset = 0;
        if (getChildCount() > 1 && position + 1 < adapter.getCount() && adapter.isSectionHeader(position + 1)) {
            int nextTop = getChildAt(1).getTop();
            if (nextTop < pinnedHeader.getMeasuredHeight()) {
                offset = nextTop - pinnedHeader.getMeasuredHeight();
            }
        }
        int saved = canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        pinnedHeader.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
