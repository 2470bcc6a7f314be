package com.lansano.otpublisherssdk.Logger;

import android.util.Log;

public class OTLogger {

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    public static void a(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    public static void c(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message) {
        Log.i(tag, message);
    }

    public static void g(String tag, String message) {
        Log.w(tag, message);
    }
}
