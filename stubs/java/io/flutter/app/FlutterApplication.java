// Stand-in for Flutter's v1 io.flutter.app.FlutterApplication: an Application that knows its current activity.
package io.flutter.app;

import android.app.Activity;
import android.app.Application;

public class FlutterApplication extends Application {
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public Activity getCurrentActivity() { return currentActivity; }

    public void setCurrentActivity(Activity activity) { currentActivity = activity; }
}
