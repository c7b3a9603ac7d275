// Stand-in for Google Mobile Ads' AdView (a banner), which cannot be had here. An inflatable frame that shows a
// plain placeholder bar once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Nothing is requested here: a local bar 50 dp high (100 px at densityDpi 320) appears at
     * once, and pause and resume do nothing, unlike the SDK.
     */
    public void loadAd(AdRequest request) {
        if (getChildCount() == 0) {
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, 50 * getResources().getDisplayMetrics().densityDpi / 160));
        }
    }

    public void pause() {

    }

    public void resume() {

    }

    public void destroy() {
        removeAllViews();
    }
}
