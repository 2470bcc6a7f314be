// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing): ServerManagedPolicy, which allows
// access while the last server answer was LICENSED.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int mLastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        // Unlike the real policy, RETRY never allows access here.
        return mLastResponse == LICENSED;
    }
}
