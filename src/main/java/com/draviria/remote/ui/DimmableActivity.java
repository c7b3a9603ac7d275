package com.draviria.remote.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.smartbar.SmartBarController;
import com.draviria.remote.util.BlurHelper;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.permission.PermissionManager;
import com.draviria.remote.phone.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base activity that dims its content under an overlay showing a blurred image or a plain color.
 * It also sends the volume keys to the remote while the TV is connected.
 */
public abstract class DimmableActivity extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    protected RemoteController remoteService;
    protected SmartBarController smartBar;
    protected BlurHelper blurHelper;

    /** The view that is used for overlays.  */
    protected View dimOverlay;
    /** The content view to dim.  */
    protected View contentView;

    /** Whether the screen is in a dimmed state. */
    private AtomicBoolean dimmed = new AtomicBoolean();

    /**
     * Fades the overlay from transparent to opaque over duration ms. If clearDim runs before the
     * end, the end clears again instead of finishing the dim.
     */
    private void fadeInDimOverlay(int duration) {
        // Always check if the dimmed state was changed before attempting to do anything.
        if (dimmed.get()) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(duration);

            dimOverlay.setVisibility(View.VISIBLE);
            dimOverlay.startAnimation(alphaAnimation);

            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (!dimmed.get()) {
                        // The dim was cleared, abort the dim animation.
                        animation.cancel();
                        clearDim();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Always check if the dimmed state has been changed before attempting
                    // to do anything.
                    if (dimmed.get()) {
                        // With blur on, the opaque overlay covers the content, so the content is
                        // hidden. Without blur, it stays visible.
                        if (blurHelper.isBlurEnabled()) {
                            contentView.setVisibility(View.GONE);
                        }
                        onDimFinished();
                    } else {
                        clearDim();
                    }
                }
            });
        }
    }

    /**
     * Called when the dim animation has finished playing.
     */
    protected abstract void onDimFinished();

    /**
     * getAndSet lets only the first call start a BlurTask; later calls do nothing until clearDim.
     * A null bitmap means a screenshot of contentView is blurred instead.
     */
    protected void applyDim(Bitmap bitmap) {
        // If the screen is already dimmed, then there is no reason to blur it again.
        if (!dimmed.getAndSet(true)) {
            new BlurTask(bitmap).execute(new Void[0]);
        }
    }

    /**
     * Sets the activity to dimmed state. The dimmed layout will animate in
     * over the main activity layout.
     */
    protected void dim() {
        applyDim(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed on both down and up, but only down sends a command, so one
        // press changes the volume once. Other keys, and all keys while no TV is connected, get
        // the default handling.
        if (remoteService.isConnected()) {
            int action = event.getAction();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        remoteService.volumeUp();
                    }

                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        remoteService.volumeDown();
                    }

                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the 'dimmed' state of the application. Returns all to normal.
     */
    protected void clearDim() {
        // Does nothing unless dimmed, so repeated calls have no effect.
        if (dimmed.get()) {
            dimmed.set(false);
            // Drops the blurred bitmap background.
            dimOverlay.setBackgroundResource(0);
            dimOverlay.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must be a RemoteApplication for the casts below.
        AppUtils.adjustOrientation(this);
        remoteService = ((RemoteApplication) getApplicationContext()).getService();
        smartBar = ((RemoteApplication) getApplicationContext()).getSmartBar();
        blurHelper = ((RemoteApplication) getApplicationContext()).getBlurHelper();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Results that PermissionManager handles stop here.
        if (PermissionManager.getInstance().onRequestPermissionsResult(requestCode,
                permissions, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Takes a screen shot and blurs it to be used for the drawable passed in
     * to this method. If passed a bitmap, it will blur the passed bitmap.
     */
    private class BlurTask extends BackgroundTask<Void, Void, Bitmap> {
        private Bitmap background;
        private boolean useCachedBitmap;

        public BlurTask(Bitmap bitmap) {
            background = bitmap;
            // A bitmap given up front is only blurred and faded in over 10 ms. Without one, a
            // screenshot is taken and faded in over 500 ms.
            useCachedBitmap = background != null;
        }

        @Override
        protected Bitmap doInBackground(Void... objects) {
            if (useCachedBitmap) {
                return blurHelper.blur(background);
            } else {
                // The drawing cache gets set during the onPreExecute() method.
                Bitmap screenShot = blurHelper.blurScreenshot(
                        DimmableActivity.this, background, contentView);
                background = null;
                return screenShot;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the drawing cache is read here
            // rather than on the worker.
            contentView.setBackgroundResource(R.drawable.background);
            if (background == null) {
                background = contentView.getDrawingCache();
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Bitmap result) {
            // A null blur result falls back to the plain dim color.
            if (result != null) {
                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                    dimOverlay.setBackground(new BitmapDrawable(
                            getResources(), result));
                } else {
                    dimOverlay.setBackgroundDrawable(new BitmapDrawable(
                            getResources(), result));
                }
            } else {
                dimOverlay.setBackgroundColor(
                        getResources().getColor(R.color.dim_background_color));
            }

            contentView.setBackgroundResource(0);

            int animationSpeed = useCachedBitmap ? 10 : 500;
            fadeInDimOverlay(animationSpeed);
        }
    }
}
