// Stand-in for Airship's UAirship (a push service): takes off with the app's options; registers nothing anywhere.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship shared;
    private final Application application;
    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application, AirshipConfigOptions options) {
        this.application = application;
        this.options = options;
    }

    /**
     * This stub accepts a null application, which Airship's takeOff rejects with an
     * IllegalArgumentException.
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        if (shared == null) shared = new UAirship(application, options);
    }

    public static synchronized UAirship shared() {
        if (shared == null) throw new IllegalStateException("Take off must be called before shared()");
        return shared;
    }

    public static boolean isFlying() { return shared != null; }

    public static Application getApplicationContext() { return shared().application; }

    public AirshipConfigOptions getAirshipConfigOptions() { return options; }

    public PushManager getPushManager() { return pushManager; }
}
