/*
 * Registers itself as its own scroll listener and calls onLoadMore from onScroll whenever the last
 * adapter row is inside the visible range and the list is not empty.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks its LoadListener for more rows whenever its last row is shown.
 */
public class SpyProtectListView extends ListView implements AbsListView.OnScrollListener {

    public interface LoadListener {
        void onLoadMore();
    }

    private LoadListener loadListener;

    public SpyProtectListView(Context context) {
        this(context, null);
    }

    public SpyProtectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // onScroll runs on every scroll step and layout pass, so onLoadMore can come several times
        // while the end stays visible, and the listener has to handle repeats.
        if (loadListener != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadListener.onLoadMore();
        }
    }
}
