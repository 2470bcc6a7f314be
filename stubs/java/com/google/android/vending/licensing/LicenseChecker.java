// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing): LicenseChecker. There is no licence
// server here: every check is answered NOT_LICENSED (without user data), which the policy records.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        final Policy policy = mPolicy;
        // Answers on the main thread, not the real checker's background thread.
        mHandler.post(() -> {
            policy.processServerResponse(Policy.NOT_LICENSED, null);
            if (policy.allowAccess()) {
                callback.allow(Policy.LICENSED);
            } else {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        mPolicy = null;
    }
}
