/*
 * Pager adapter over a fixed list of framework fragments that batches add, attach and detach into
 * one FragmentTransaction. instantiateItem or destroyItem opens it on demand, and finishUpdate
 * commits it. primaryItem tracks the current page, the only one given menu and user-visible hint
 * true. Detached pages keep their fragment instance, so a page re-entering the range is
 * re-attached rather than re-added.
 */
package com.belvilix.easynet.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the main screen: the given framework fragments, each added once to the pager and
 * detached/attached as it leaves and re-enters the kept range. The context is not needed.
 */
public class MainPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments;
    /**
     * Open transaction for the current pager update; null between finishUpdate calls.
     */
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public MainPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, Context context) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    private static String makeTag(int containerId, int position) {
        return "main:page:" + containerId + ":" + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = fragments.get(position);
        // Only the first visit adds the fragment, under a tag from container id and position, e.g.
        // container 7, position 2 gives main:page:7:2; later visits re-attach it.
        if (fragment.isAdded()) {
            transaction.attach(fragment);
        } else {
            transaction.add(container.getId(), fragment, makeTag(container.getId(), position));
        }
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss lets the pager update after state is saved;
            // executePendingTransactions then runs it at once so page views exist for
            // isViewFromObject.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
