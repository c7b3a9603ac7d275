/*
 * Supplies a view pager with a fixed list of fragments, and titles each page from the
 * smart_pad_names string array at the same index.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.draviria.remote.phone.R;

import java.util.ArrayList;

/**
 * Smart pad pager adapter to be used with the smart pad view pager.
 */
public class SmartPadPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;
    private final String[] pageNames;

    public SmartPadPagerAdapter(FragmentManager fm,
            ArrayList<Fragment> fragments, Context context) {
        super(fm);
        // The list is kept, not copied, so getCount reads its current size on every call.
        this.fragments = fragments;
        // Titles are read once here. The array needs an entry for each fragment position, or
        // getPageTitle throws ArrayIndexOutOfBoundsException for the pages beyond it.
        this.pageNames = context.getResources()
                .getStringArray(R.array.smart_pad_names);
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageNames[position];
    }
}
