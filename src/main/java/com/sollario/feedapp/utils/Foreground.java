/*
 * init registers one instance on the application and get returns it; the instance counts resumed
 * activities, adding one on each resume and taking one away on each pause.
 */
package com.sollario.feedapp.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks from the activity lifecycle whether the app has an activity in the foreground.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;
    private static Application application;
    /**
     * Activities resumed before init are not counted.
     */
    private int resumed = 0;

    public static Foreground init(Application application) {
        // A call with a different Application builds and registers a fresh instance; repeat calls
        // with the same one return the existing instance.
        if (instance == null || Foreground.application != application) {
            instance = new Foreground();
            Foreground.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised: call init(Application) first");
        }
        return instance;
    }

    public boolean isBackground() {
        // During a switch between activities the old one pauses before the new one resumes, so
        // this is briefly true.
        return resumed == 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The floor at zero absorbs the pause of an activity whose resume came before init.
        if (resumed > 0) resumed--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
