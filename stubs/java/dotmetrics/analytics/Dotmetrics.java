// Stand-in for the Dotmetrics analytics SDK (an analytics service): keeps what it is given and sends nothing.
package dotmetrics.analytics;

import android.app.Application;

public final class Dotmetrics {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }
}
