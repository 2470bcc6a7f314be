// Stand-in for the Dotmetrics analytics SDK (an analytics service): keeps what it is given and sends nothing.
package dotmetrics.analytics;

import android.app.Application;

public final class Dotmetrics {
    private static Application application;
    private static String endpoint;

    public static void init(Application app) {
        application = app;
    }

    public static void switchToNewEndpointWithApiKey(String url, Application app) {
        endpoint = url;
        application = app;
    }

    public static String getEndpoint() {
        return endpoint;
    }
}
