package com.sollario.subscriptionservice.subscription.object.config;

import java.util.HashMap;

public class AppConfig_SubscriptionModule {
    /** The service this module uses, e.g. SubscriptionsHelper.SERVICE_SOLLARIO. */
    public String mType;
    /** What a login unlocks, keyed in lower case ("reader", "app", "comments", "pub:guid", ...). */
    public HashMap<String, Object> mUnlocks;
    public boolean mPasswordEnabled;
    public String mEnvironment;
}
