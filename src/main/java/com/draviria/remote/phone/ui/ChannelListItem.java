/*
 * Fades and slides a list row according to whether a wearable list reports it at the centre: the
 * centred row becomes fully opaque and its channel information child moves 30 pixels left, while
 * other rows drop to 30 percent opacity with no shift. The child is looked up once inflation
 * finishes, so both proximity callbacks expect the view to come from a layout that holds that ID.
 * Each callback either animates the change or applies it at once, depending on its flag.
 */
package com.draviria.remote.phone.ui;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.draviria.remote.phone.R;

public class ChannelListItem extends RelativeLayout implements
        WearableListView.OnCenterProximityListener {

    /**
     * Negative, so the centred row's text moves left by 30 pixels.
     */
    private static final float WEAR_CHANNEL_TEXT_OFFSET_X = -30f;
    private static final float UNSELECTED_ALPHA = 0.3f;
    private static final float SELECTED_ALPHA = 1f;
    private static final float UNSELECTED_X_TRANSLATION = 0f;

    // The child view that is shifted horizontally when the item is centered.
    private View mChannelName;

    public ChannelListItem(Context context) {
        this(context, null);
    }

    public ChannelListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mChannelName = findViewById(R.id.channel_information);
    }

    @Override
    public void onCenterPosition(boolean animate) {
        if (animate) {
            animate().alpha(SELECTED_ALPHA).start();
            // Only the slide gets a decelerating interpolator; the fade keeps the animator's
            // default.
            mChannelName.animate().translationX(WEAR_CHANNEL_TEXT_OFFSET_X).setInterpolator(new DecelerateInterpolator()).start();
        } else {
            setAlpha(SELECTED_ALPHA);
            mChannelName.setTranslationX(WEAR_CHANNEL_TEXT_OFFSET_X);
        }
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        if (animate) {
            animate().alpha(UNSELECTED_ALPHA).start();
            mChannelName.animate().translationX(UNSELECTED_X_TRANSLATION).start();
        } else {
            setAlpha(UNSELECTED_ALPHA);
            mChannelName.setTranslationX(UNSELECTED_X_TRANSLATION);
        }
    }
}
