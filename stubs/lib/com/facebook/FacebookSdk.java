// Stands in for the Facebook SDK's entry point (com.facebook.FacebookSdk). sdkInitialize keeps the
// request code offset: a result for that request code is the login result that
// CallbackManager.onActivityResult answers. The optional callback is told at once.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile int callbackRequestCodeOffset;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        sdkInitialize(context, callbackRequestCodeOffset, null);
    }

    public static void sdkInitialize(Context context, int callbackRequestCodeOffset, InitializeCallback callback) {
        FacebookSdk.callbackRequestCodeOffset = callbackRequestCodeOffset;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }
}
