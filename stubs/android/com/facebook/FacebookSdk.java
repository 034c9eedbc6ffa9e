/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here: there is
 * nothing to set up, so initialising calls back at once.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
