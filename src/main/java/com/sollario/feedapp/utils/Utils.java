/*
 * Static helpers for screen, network and memory queries. They cover string checks and dp/px
 * conversion based on densityDpi relative to 160. Tablet detection is built from the screen-size
 * and conversion helpers, and memory size is read from /proc/meminfo and formatted for display.
 */
package com.sollario.feedapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import com.sollario.feedapp.models.Size;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Returns false at the first null or empty argument; with no arguments the loop never runs and
     * the result is true.
     */
    public static boolean isStringValid(String... strings) {
        for (String item : strings) {
            if ((item == null) || (item.equals(""))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as not connected.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
                .isConnected());
    }

    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi/160; at 320 dpi the factor is 2, so 10 dp gives 20 px.
        return (valueInDp * (metrics.densityDpi / 160f));
    }

    public static float pxToDp(Context context, float valueInPx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (valueInPx / (metrics.densityDpi / 160f));
    }

    public static boolean isTablet(Context context) {
        // Shortest screen side in dp must exceed 600
        Size size = getScreenSize(context);
        // Converts the shorter side to dp; e.g. 1200 px at 320 dpi gives 600 dp, which is not
        // above 600, so the result is false.
        float density = pxToDp(context, size.getShortestSide());
        return (density > 600);
    }


    public static Size getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Size(width, height);
    }

    public static String getMemorySizeHumanized() {
        //TODO: need to run all method in background async task
        DecimalFormat df = new DecimalFormat("#.##");

        int bytes = getMemorySizeInBytes();
        String size;
        double kb, mb, tb;
        // Each unit is the previous one divided by 1024; the branches test the largest first, so
        // the first value above 1 picks the label.
        kb = (double) bytes / 1024;
        mb = kb / 1024;
        tb = (double) bytes / (1024 * 1024 * 1024);
            if (tb > 1)
                size = df.format(tb).concat(" TB");
            else if (mb > 1)
                size = df.format(mb).concat(" GB");
            else if (kb > 1)
                size = df.format(kb).concat(" MB");
            else
                size = df.format(bytes).concat(" KB");
        return size;
    }

    public static int getMemorySizeInBytes() {
        int kb = 0;
        try {
            // Get the Memory stats and filter the String.
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Only the first line is read, and the loop keeps its last run of digits.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();
            kb = (int) Double.parseDouble(value);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return kb;
    }

    public static int gbToBytes(int gb){
        // Multiplies in double, then truncates to int; 2 gives 2097152.
        return (int) (gb * 1024.0 * 1024.0);
    }
}
