// Stand-in for the Wear support library's WearableListView (android.support.wearable.view.WearableListView), which
// cannot be had here. A vertical RecyclerView: a tap on a row goes to the ClickListener, and after each layout or
// scroll the row nearest the middle is told it is centred (OnCenterProximityListener), the others that they are not.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableListView extends RecyclerView {

    private ClickListener clickListener;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Does nothing here, unlike the library, where it changes how the list claims touch gestures.
     */
    public void setGreedyTouchMode(boolean greedy) {
    }

    /**
     * onTopEmptyRegionClick is never sent here.
     */
    @Override
    public void onChildAttachedToWindow(View child) {
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View row) {
                if (clickListener != null) {
                    clickListener.onClick((ViewHolder) getChildViewHolder(row));
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifyCenter();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        notifyCenter();
    }

    private void notifyCenter() {
        View center = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        if (center == null && getChildCount() > 0) {
            center = getChildAt(0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                // The animate flag is always false here, and rows never snap to the centre, unlike
                // the library's list.
                if (child == center) {
                    ((OnCenterProximityListener) child).onCenterPosition(false);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(false);
                }
            }
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<WearableListView.ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
