// Stand-in for Google's ad consent SDK ConsentInformation, which cannot be had here. An update reports the
// status a run or test set (or fails with `failure`) on the main looper; the location counts as in the EEA
// unless set otherwise.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentStatus status = ConsentStatus.UNKNOWN;
    /** When set, updates fail with this reason. */
    public static String failure;
    public static boolean inEeaOrUnknown = true;

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Publisher ids are ignored and nothing is fetched here; the SDK asks its server for the
     * status.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus reported = status;
        final String reason = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (reason != null) {
                    listener.onFailedToUpdateConsentInfo(reason);
                } else {
                    listener.onConsentInfoUpdated(reported);
                }
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }
}
