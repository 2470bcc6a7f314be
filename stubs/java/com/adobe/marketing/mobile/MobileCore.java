// Stand-in for Adobe Experience Platform's MobileCore (a marketing service): keeps its settings, sends nothing.
package com.adobe.marketing.mobile;

import android.app.Application;

public final class MobileCore {
    private static Application application;
    private static LoggingMode logLevel;
    private static WrapperType wrapperType;
    private static String pushIdentifier;
    private static String appId;

    public static void setApplication(Application app) { application = app; }

    public static void setLogLevel(LoggingMode mode) { logLevel = mode; }

    public static void setWrapperType(WrapperType type) { wrapperType = type; }

    public static void setPushIdentifier(String token) { pushIdentifier = token; }

    public static void configureWithAppID(String id) { appId = id; }

    public static void start(AdobeCallback<Object> callback) throws InvalidInitException {
        if (callback != null) callback.call(null);
    }
}
