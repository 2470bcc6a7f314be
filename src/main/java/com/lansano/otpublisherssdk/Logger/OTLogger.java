/*
 * Static pass-throughs to android.util.Log: each method writes the tag and message at its named
 * priority, and println takes the priority as a number.
 */
package com.lansano.otpublisherssdk.Logger;

import android.util.Log;

public class OTLogger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void println(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
