/*
 * Static device helpers: the screen size class, whether the maker is Amazon, the display's pixel
 * size, and a stable id hashed from ANDROID_ID and a user.
 */
package com.sollario.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceUtils {

    private static int screenLayoutSize(Context context) {
        // screenLayout packs several fields; the mask keeps only the size bits, giving UNDEFINED,
        // SMALL, NORMAL, LARGE or XLARGE.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isPhone(Context context) {
        // Undefined, small and normal sizes all count as a phone.
        return screenLayoutSize(context) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeTablet(Context context) {
        return screenLayoutSize(context) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** True on Google Play devices, false on Amazon (Kindle) ones. */
    public static boolean isGoogle() {
        return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A stable id for this device and user. */
    public static String generateUdid(Context context, String user) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes hashes the text with MD5, so the same Android id and user always give
        // the same UUID; a null user becomes the text "null".
        return UUID.nameUUIDFromBytes((androidId + ":" + user).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** {width, height} in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
