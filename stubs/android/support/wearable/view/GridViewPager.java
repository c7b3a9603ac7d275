// Stand-in for the Wear support library's GridViewPager (android.support.wearable.view.GridViewPager), which cannot
// be had here. Lays its adapter's pages out as a grid of screen-sized cells, shows the current one and the
// adapter's background for it; setCurrentItem moves to a page and tells the listener.
package android.support.wearable.view;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

    private FragmentGridPagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentRow;
    private int currentCol;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(GridPagerAdapter adapter) {
        // Any adapter that is not a FragmentGridPagerAdapter fails this cast here, while the
        // library accepts every GridPagerAdapter.
        this.adapter = (FragmentGridPagerAdapter) adapter;
        adapter.pager = this;
        this.adapter.addPages(this);
        showCurrentBackground();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The page changes at once here, with no smooth scroll, and no other listener callback is ever
     * sent; the library animates the move.
     */
    public void setCurrentItem(int row, int col) {
        currentRow = row;
        currentCol = col;
        showCurrentBackground();
        requestLayout();
        if (listener != null) {
            listener.onPageSelected(row, col);
        }
    }

    void showCurrentBackground() {
        setBackground(adapter.getBackgroundForPage(currentRow, currentCol));
    }

    /**
     * No touch handling exists here, so pages change only through setCurrentItem, unlike the
     * library's swipeable grid.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int row = 0; row < adapter.fragments.length; row++) {
            for (int col = 0; col < adapter.fragments[row].length; col++) {
                Fragment fragment = adapter.fragments[row][col];
                View page = fragment.getView();
                if (page != null && page.getParent() == this) {
                    page.layout(col * width, row * height, (col + 1) * width, (row + 1) * height);
                }
            }
        }
        scrollTo(currentCol * width, currentRow * height);
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float colOffset, int rowOffsetPixels, int colOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }
}
