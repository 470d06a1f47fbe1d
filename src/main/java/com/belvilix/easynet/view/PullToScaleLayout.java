package com.belvilix.easynet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Holds a header and a list. A vertical drag tells the listener to shrink the header (drag up,
 * while the header is large) or to grow it back (drag down, while the list is scrolled to its top).
 * The touch still goes on to the list; the owner runs the animations and reports their state.
 */
public class PullToScaleLayout extends LinearLayout {

    public interface ScaleDragListener {
        void DragUp();

        void DragDown();
    }

    private View mHeader;
    private ListView mListView;
    private ScaleDragListener dragListener;
    /** true while the header is large, so the next drag up may shrink it */
    private boolean isDraggedUp = true;
    private boolean isUpAniRuning = false;
    private boolean isDownAniRuning = false;
    private final int touchSlop;
    private float downY;
    private boolean reported;

    public PullToScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setmHeader(View header) {
        mHeader = header;
    }

    public void setmListView(ListView listView) {
        mListView = listView;
    }

    public void setOnDragListener(ScaleDragListener listener) {
        dragListener = listener;
    }

    public void setIsDraggedUp(boolean draggedUp) {
        isDraggedUp = draggedUp;
    }

    public void setIsUpAniRuning(boolean running) {
        isUpAniRuning = running;
    }

    public void setIsDownAniRuning(boolean running) {
        isDownAniRuning = running;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                reported = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!reported && dragListener != null && Math.abs(dy) > touchSlop
                        && !isUpAniRuning && !isDownAniRuning
                        && mHeader != null && mHeader.getVisibility() == View.VISIBLE) {
                    if (dy < 0 && isDraggedUp) {
                        reported = true;
                        dragListener.DragUp();
                    } else if (dy > 0 && !isDraggedUp && isListAtTop()) {
                        reported = true;
                        dragListener.DragDown();
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isListAtTop() {
        if (mListView == null || mListView.getChildCount() == 0) {
            return true;
        }
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }
}
