/*
 * Config holder for the list of subscription module settings.
 */
package com.sollario.subscriptionservice.subscription.object.config;

import java.util.ArrayList;

public class AppConfig_Subscriptions {
    public ArrayList<AppConfig_SubscriptionModule> mModules;
}
