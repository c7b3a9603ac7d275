/*
 * Feeds a ViewPager from fragments made in advance: getItem returns the list entry at the
 * position, and getCount returns the list size.
 */
package com.draviria.remote.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentListStatePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The caller's list is kept by reference, so the adapter sees later changes to it; the pager
     * learns of them only through notifyDataSetChanged.
     */
    private List<Fragment> fragments;

    public FragmentListStatePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives 0 here instead of throwing; getItem() has no such guard.
        return fragments == null ? 0 : fragments.size();
    }
}
