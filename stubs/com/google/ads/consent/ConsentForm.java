// Stand-in for Google's ad consent SDK ConsentForm, which cannot be had here. load() reports loaded on the main
// looper; show() reports opened, then closed with the choice a run or test set in `choice` (default
// NON_PERSONALIZED), which also becomes ConsentInformation's status.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    public static ConsentStatus choice = ConsentStatus.NON_PERSONALIZED;

    private final ConsentFormListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    /**
     * No form is displayed here: the listener hears opened and then closed with `choice` at once,
     * while the SDK waits for the user.
     */
    public void show() {
        final ConsentStatus chosen = choice;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormOpened();
                ConsentInformation.status = chosen;
                listener.onConsentFormClosed(chosen, false);
            }
        });
    }

    public static class Builder {
        private ConsentFormListener listener;

        /**
         * The context and privacy policy URL are ignored here, and the option calls below have no
         * effect.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
