// Stand-in for the Wear support library's FragmentGridPagerAdapter
// (android.support.wearable.view.FragmentGridPagerAdapter), which cannot be had here. Asks for each page's fragment
// once and adds it to the pager.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    private final FragmentManager fragmentManager;
    Fragment[][] fragments;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int col);

    /**
     * Every page's fragment is created and added up front here, whereas the library's adapter
     * instantiates fragments lazily as pages come into view.
     */
    void addPages(GridViewPager pager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragments = new Fragment[getRowCount()][];
        for (int row = 0; row < fragments.length; row++) {
            fragments[row] = new Fragment[getColumnCount(row)];
            for (int col = 0; col < fragments[row].length; col++) {
                fragments[row][col] = getFragment(row, col);
                transaction.add(pager.getId(), fragments[row][col]);
            }
        }
        transaction.commitNow();
    }
}
