/*
 * Holds shared constants: a preferences file name and key, plus a nested integer code for
 * subscription restore.
 */
package com.sollario.feedapp.utilities;

public class FlutterConsts {

    public static final String FLUTTER_PREFS = "flutter_prefs";
    public static final String PREF_KEY = "pref_key";

    public class InAppPurchase {
        public static final int SUBSCRIPTION_RESTORE = 52431;
    }
}
