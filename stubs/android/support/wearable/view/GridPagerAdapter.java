// Stand-in for the Wear support library's GridPagerAdapter (android.support.wearable.view.GridPagerAdapter), which
// cannot be had here. Supplies the rows, columns and page backgrounds of a GridViewPager.
package android.support.wearable.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public abstract class GridPagerAdapter {

    public static final Drawable BACKGROUND_NONE = new ColorDrawable(Color.TRANSPARENT);

    GridViewPager pager;

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    public Drawable getBackgroundForPage(int row, int column) {
        return BACKGROUND_NONE;
    }

    /** Makes the pager read its pages' backgrounds again. */
    public void notifyDataSetChanged() {
        // Only the background is refreshed here; the library's pager also rebuilds its pages.
        if (pager != null) {
            pager.showCurrentBackground();
        }
    }
}
