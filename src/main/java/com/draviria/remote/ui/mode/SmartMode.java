/*
 * Drives the phone control screen. setup builds a three-page view pager of control fragments with
 * a title indicator, and show and hide swap between that pager and the quick menu panel. While the
 * menu list scrolls, the listener from getScrollListener posts one shared QuickMenuSlider on a
 * Handler. The slider moves the panel out after touch scrolling starts and back in after scrolling
 * stops. quickMenuVisible records the panel's last target state for the slider, and hide resets it
 * to true when it shows the panel directly.
 */
package com.draviria.remote.ui.mode;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.draviria.remote.phone.R;
import com.draviria.remote.ui.SmartPadPagerAdapter;
import com.draviria.remote.ui.fragments.MediaControlFragment;
import com.draviria.remote.ui.fragments.NumControlFragment;
import com.draviria.remote.ui.fragments.SmartControlFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

/**
 * Mode used on phones: shows the control pages in a view pager and slides the
 * quick menu panel in and out while the menu list is scrolled.
 */
class SmartMode extends ControlMode {

    private ViewPager viewPager;
    private LinearLayout quickMenuPanel;
    private View titlesPanel;
    private View shadowLeft;
    private View shadowTop;
    private NumControlFragment remoteFragment;

    /**
     * Holds the target state last applied to the panel; QuickMenuSlider skips any run that would
     * not change it.
     */
    private boolean quickMenuVisible = true;
    private final QuickMenuSlider quickMenuSlider = new QuickMenuSlider();
    /**
     * The Handler is created on the thread that constructs this mode, so posted slides run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    private SmartMode() {
    }

    static ControlMode create() {
        return new SmartMode();
    }

    @Override
    public void show(int modeIndex) {
        if (modeIndex >= 0) viewPager.setCurrentItem(modeIndex);
        // A slide still pending from the menu list must not bring the panel back over the pager.
        handler.removeCallbacks(quickMenuSlider);
        shadowLeft.setVisibility(View.INVISIBLE);
        shadowTop.setVisibility(View.INVISIBLE);
        quickMenuPanel.setVisibility(View.INVISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        titlesPanel.setVisibility(View.VISIBLE);
        // The number pad fragment refreshes its enabled state each time the pager is shown.
        if (remoteFragment != null) remoteFragment.updateEnabledState();
    }

    @Override
    public void setup(FragmentActivity activity) {
        View contentView = activity.findViewById(android.R.id.content);
        shadowTop = contentView.findViewById(R.id.shadow_top);
        shadowLeft = contentView.findViewById(R.id.shadow_left);
        quickMenuPanel = (LinearLayout) contentView.findViewById(R.id.quick_menu_panel);

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        // Pages are ordered number pad, smart, media, so setCurrentItem(1) below opens on the
        // smart page.
        remoteFragment = new NumControlFragment(activity.getApplicationContext());
        fragments.add(remoteFragment);

        SmartControlFragment smart = new SmartControlFragment(activity.getApplicationContext());
        fragments.add(smart);

        MediaControlFragment mediaSmart = new MediaControlFragment(activity.getApplicationContext());
        fragments.add(mediaSmart);


        SmartPadPagerAdapter adapter = new SmartPadPagerAdapter(activity.getSupportFragmentManager(), fragments, activity.getApplicationContext());
        viewPager = (ViewPager) contentView.findViewById(R.id.smart_view_pager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(1);

        TitlePageIndicator titlePageIndicator = (TitlePageIndicator) contentView.findViewById(R.id.titles);
        titlePageIndicator.setViewPager(viewPager);

        titlesPanel = contentView.findViewById(R.id.titles_panel);
    }

    @Override
    public void hide() {
        shadowLeft.setVisibility(View.VISIBLE);
        shadowTop.setVisibility(View.VISIBLE);
        quickMenuPanel.setVisibility(View.VISIBLE);
        // The panel is made visible directly here, so the flag must match; otherwise the next
        // slide-out would see no change and be skipped.
        quickMenuVisible = true;
        viewPager.setVisibility(View.GONE);
        titlesPanel.setVisibility(View.GONE);
    }

    @Override
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                // Each state change cancels the pending slide before posting a new one, so only
                // the latest target runs; other states, such as flinging, leave a pending slide
                // untouched.
                switch (state) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        handler.removeCallbacks(quickMenuSlider);
                        quickMenuSlider.setVisible(true);
                        // Idle waits 700 ms before sliding the panel back in, and a new touch
                        // scroll within that time cancels it.
                        handler.postDelayed(quickMenuSlider, 700L);
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        handler.removeCallbacks(quickMenuSlider);
                        quickMenuSlider.setVisible(false);
                        // Touch scrolling hides the panel after a short 200 ms delay.
                        handler.postDelayed(quickMenuSlider, 200L);
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean isSmartMode() {
        return true;
    }

    /**
     * One instance is reused for every post and setVisible overwrites its target, which is why
     * callers remove pending callbacks first.
     */
    private class QuickMenuSlider implements Runnable {

        private boolean visible;

        void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void run() {
            // Nothing happens when the panel is already in the requested state.
            if (quickMenuVisible == visible) {
                return;
            }
            Animation slide;
            if (visible) {
                // The panel is made visible before the slide-in so the animation can be seen; it
                // enters from one panel width to the right.
                quickMenuPanel.setVisibility(View.VISIBLE);
                slide = new TranslateAnimation(quickMenuPanel.getWidth(), 0, 0, 0);
            } else {
                slide = new TranslateAnimation(0, quickMenuPanel.getWidth(), 0, 0);
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A TranslateAnimation moves only the drawing, so the panel is hidden at
                        // the end to keep it off screen.
                        quickMenuPanel.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            // The state is updated when the animation starts, not when it ends.
            quickMenuVisible = visible;
            slide.setDuration(300L);
            slide.setInterpolator(new AccelerateInterpolator(1f));
            quickMenuPanel.startAnimation(slide);
        }

    }

}
