/*
 * Reads the privacy policy URL from the application's settings, using a config key taken from a
 * string resource.
 */
package com.draviria.remote.privacy;

import android.content.Context;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;

public class PrivacyPolicy {

    public static String getPrivacyPolicyUrl(Context context) {
        String id = context.getString(R.string.privacy_policy_backend_constant);
        return ((BaseApplication)context.getApplicationContext()).getSettings().getConfigString(id);
    }

}
