package com.draviria.remote.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pager to host a list of fragments.
 */
public class FragmentListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private List<Fragment> fragments;

    /**
     * Instantiate the adapter with a list of fragments.
     *
     * @param fm
     *        the fragment manager
     * @param fragments
     *        the list of fragments
     */
    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);

        // The caller's list is kept by reference, not copied, so the caller's later changes to it
        // change the pages.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count always equals the current list size.
        return fragments.size();
    }
}
