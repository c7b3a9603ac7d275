// Stand-in for the Wear support library's WearableActivity (android.support.wearable.activity.WearableActivity),
// which cannot be had here. Holds the ambient state; the watch system's ambient callbacks come through
// dispatchEnterAmbient/dispatchExitAmbient, which change the state before they call the activity.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    private boolean ambientEnabled;
    private boolean ambient;

    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public final boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }

    /** The watch enters ambient mode (only an activity that enabled it follows). */
    public final void dispatchEnterAmbient() {
        if (ambientEnabled && !ambient) {
            ambient = true;
            // The Bundle is empty here; the library fills it with ambient details such as burn-in
            // protection and low-bit ambient flags.
            onEnterAmbient(new Bundle());
        }
    }

    /** The watch leaves ambient mode. */
    public final void dispatchExitAmbient() {
        if (ambient) {
            ambient = false;
            onExitAmbient();
        }
    }
}
