// Stand-in for Adobe Experience Platform's MobileCore (a marketing service): keeps its settings and what it is asked
// to track or collect, sends nothing.
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MobileCore {
    private static Application application;
    private static LoggingMode logLevel;
    private static WrapperType wrapperType;
    private static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.UNKNOWN;
    private static String pushIdentifier;
    private static String appId;
    /** Tracked actions and states by name, with their context data. */
    public static final Map<String, Map<String, String>> actions = new LinkedHashMap<>();
    public static final Map<String, Map<String, String>> states = new LinkedHashMap<>();
    /** The personal data collected last. */
    public static Map<String, String> pii;

    public static void setApplication(Application app) { application = app; }

    public static void setLogLevel(LoggingMode mode) { logLevel = mode; }

    public static void setWrapperType(WrapperType type) { wrapperType = type; }

    public static void setPrivacyStatus(MobilePrivacyStatus status) { privacyStatus = status; }

    public static void setPushIdentifier(String token) { pushIdentifier = token; }

    public static String getPushIdentifier() { return pushIdentifier; }

    public static void configureWithAppID(String id) { appId = id; }

    public static String getAppId() { return appId; }

    public static void start(AdobeCallback<Object> callback) throws InvalidInitException {
        // In this stub the callback runs at once on the caller's thread, while the SDK calls it
        // later, once its extensions have started.
        if (callback != null) callback.call(null);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        actions.put(action, contextData == null ? new HashMap<>() : new HashMap<>(contextData));
    }

    public static void trackState(String state, Map<String, String> contextData) {
        states.put(state, contextData == null ? new HashMap<>() : new HashMap<>(contextData));
    }

    public static void collectPii(Map<String, String> data) {
        if (privacyStatus == MobilePrivacyStatus.OPT_IN) pii = new HashMap<>(data);
    }
}
