package com.draviria.remote.ui.mode;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;

import com.draviria.remote.util.AppUtils;

/**
 * Base class used by activities to differentiate UI changes that occur
 * depending on what type of control mode is being used.
 */
public abstract class ControlMode {

    /**
     * There is one mode per process. The first context passed decides phone or tablet. Later calls
     * ignore their context and return the same object, which setup() then rebinds to the calling
     * activity.
     */
    private static ControlMode instance;

    /**
     * Creates a ControlMode instance based on whether we are on a phone or tablet.
     */
    public static ControlMode getInstance(Context context) {
        // Callers must run setup() on the returned mode before show() or hide(), because those use
        // the views that setup() finds.
        if (instance == null) {
            instance = AppUtils.isTablet(context) ? RemoteMode.create() : SmartMode
                    .create();
        }
        return instance;
    }

    /**
     * Sets up references to the UI elements of the given activity.
     */
    public abstract void setup(FragmentActivity activity);

    /**
     * Shows the control UI of this mode.
     *
     * @param modeIndex The page to select in smart mode; negative values keep the
     *                  current page. Not used in remote mode.
     */
    public abstract void show(int modeIndex);

    /**
     * Hides the control UI of this mode.
     */
    public abstract void hide();

    /**
     * Returns a listener for scroll state changes of a list, or null if this mode
     * does not need one.
     */
    public abstract AbsListView.OnScrollListener getScrollListener();

    /**
     * @return whether this instance of the app is controlling in smart mode
     */
    public abstract boolean isSmartMode();

}
