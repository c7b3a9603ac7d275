package com.draviria.remote.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.p;

import java.util.List;

public class FragmentListPagerAdapter2 extends p {

    private List<Fragment> fragments;

    public FragmentListPagerAdapter2(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment a(int i) {
        return fragments.get(i);
    }

    @Override
    public int b() {
        // A null list gives 0 here instead of throwing; a() has no such guard.
        return fragments == null ? 0 : fragments.size();
    }
}
