/*
 * Base for the round-control pages. It holds the control and background views that subclasses
 * assign after their layout inflates. It plays a staged entry animation on start, resets it on
 * stop and sends button commands on the "/tv_command" path. On start, the background fade and the
 * delayed inner-circle growth begin together. When the inner circle ends, the outer circle's
 * progress runs, and when that ends the button content fades in. isAnimationStopped and
 * animatorList are shared by these stages so that onFragmentStop can halt the chain at any point.
 */
package com.draviria.remote.phone.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.draviria.remote.phone.ui.SmartRemoteBaseControl;
import com.draviria.remote.phone.wear.SmartWearManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SmartRoundControlBaseFragment extends Fragment implements BaseWearFragment {
    /**
     * Durations in milliseconds. Traced from start: blur 0 to 1000, inner circle 200 to 500, outer
     * circle 500 to 1000, button content 1000 to 2400.
     */
    private static final int ANIMATION_BUTTON_CONTENT = 1400;
    private static final int ANIMATION_OUTER_CIRCLE = 500;
    private static final int ANIMATION_INNER_CIRCLE_DELAY = 200;
    private static final int ANIMATION_INNER_CIRCLE = 300;
    public static final int ANIMATION_BLUR_BACKGROUND = 1000;

    protected SmartRemoteBaseControl smartControl;
    protected View blurredBackgound;
    protected View fragmentPanel;

    /**
     * Set to true by onFragmentStop so that end callbacks fired by a cancel don't start the next
     * stage.
     */
    private AtomicBoolean isAnimationStopped = new AtomicBoolean();

    /**
     * Holds each animator of the current chain, including stages added later from callbacks, so
     * stop can cancel whichever is running.
     */
    private List<Animator> animatorList = new ArrayList<>();

    @Override
    public void onFragmentStart() {
        // Cleared before the chain starts so that the end callbacks will go on to the next stage.
        isAnimationStopped.set(false);
        // smartControl is null until the subclass's layout inflates, and then no animation runs;
        // blurredBackgound is assumed to be assigned along with it.
        if (smartControl != null) {
            smartControl.setVisibility(View.VISIBLE);
            blurredBackgound.setVisibility(View.VISIBLE);

            startControlAnimation();
        }
    }

    protected abstract int getBackgroundDrawable();

    protected void setBackgroundImage() {
        // Requires fragmentPanel to be assigned already, which the subclasses do just before
        // calling this.
        fragmentPanel.setBackgroundResource(getBackgroundDrawable());
    }

    private void startControlAnimation() {
        final ValueAnimator blurAnim = ObjectAnimator.ofFloat(blurredBackgound, "alpha", 0.0f, 1.0f);
        animatorList.add(blurAnim);
        blurAnim.setDuration(ANIMATION_BLUR_BACKGROUND);

        // ObjectAnimator drives the control's innerButtonRadius setter, the same one
        // onFragmentStop uses to reset it to 0.
        final ValueAnimator innerCircleAnim = ObjectAnimator.ofFloat(smartControl, "innerButtonRadius", 0.0f, smartControl.getMaxInnerButtonRadius());
        animatorList.add(innerCircleAnim);
        innerCircleAnim.setDuration(ANIMATION_INNER_CIRCLE);
        innerCircleAnim.setStartDelay(ANIMATION_INNER_CIRCLE_DELAY);
        innerCircleAnim.setInterpolator(new OvershootInterpolator());

        innerCircleAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!isAnimationStopped.get()) {
                    // The second stage starts only if stop has not been called, and sweeps
                    // circleProgress from 0 to 360.
                    ValueAnimator outerCircleAnim = ObjectAnimator.ofFloat(smartControl, "circleProgress", 0.0f, 360.0f);
                    animatorList.add(outerCircleAnim);
                    outerCircleAnim.setDuration(ANIMATION_OUTER_CIRCLE);
                    outerCircleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                    outerCircleAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (!isAnimationStopped.get()) {
                                ValueAnimator buttonAlphaAnim = ObjectAnimator.ofFloat(smartControl, "buttonAlpha", 0.0f, 100.0f);
                                animatorList.add(buttonAlphaAnim);
                                buttonAlphaAnim.setDuration(ANIMATION_BUTTON_CONTENT);
                                buttonAlphaAnim.start();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    outerCircleAnim.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Both start now; the inner circle waits its 200 ms delay while the blur is already
        // running.
        innerCircleAnim.start();
        blurAnim.start();
    }

    @Override
    public void onFragmentStop() {
        // Set before the cancels below, because Animator.cancel also calls onAnimationEnd. Without
        // the flag that callback would start and add a new stage while the list is being looped
        // over.
        isAnimationStopped.set(true);
        // Puts every animated property back to its starting value so the next start animates from
        // zero.
        if (smartControl != null) {
            smartControl.setInnerButtonRadius(0.0f);
            smartControl.setCircleProgress(0.0f);
            smartControl.setButtonAlpha(0.0f);
            smartControl.setVisibility(View.INVISIBLE);
            blurredBackgound.setAlpha(0.0f);
        }

        if (animatorList != null) {
            for (Animator animator : animatorList) {
                animator.cancel();
            }
            // Emptied so a later stop won't cancel animators from an earlier run.
            animatorList.clear();
        }
    }

    @Override
    public boolean onEnterAmbient() {
        // Returns false, changing nothing, while the control is not yet inflated.
        if (smartControl != null) {
            smartControl.setAmbientMode(true);
            blurredBackgound.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onUpdateAmbient() {

    }

    @Override
    public boolean onExitAmbient() {
        if (smartControl != null) {
            smartControl.setAmbientMode(false);
            blurredBackgound.setVisibility(View.VISIBLE);
            return true;
        }

        return false;

    }

    protected void sendCommand(String command) {
        // Each button command is a plain string sent on the "/tv_command" path.
        SmartWearManager.getInstance(getActivity()).sendMessage("/tv_command", command);
    }
}
