package com.sollario.reader_sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;

/**
 * Small helpers of the reader SDK.
 */
public class PSUtils {

    /**
     * Whether the reader runs in debug mode (Consts.isDebug, set from the config; off until set).
     */
    public static boolean isDebug() {
        return Boolean.TRUE.equals(Consts.isDebug);
    }

    /**
     * The options for a publication's editions (up to 100), as they are known.
     */
    public static ContentOptions createDefaultPublicationContentOptions(String uniqueId) {
        ContentOptions options = new ContentOptions();
        options.uniqueId = uniqueId;
        options.count = 100;
        return options;
    }

    public static void displayToast(Context context, String message) {
        displayToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void displayToast(Context context, String message, int duration) {
        if (context != null && message != null) {
            // Shown on the main thread, whichever thread asks
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, duration).show());
        }
    }

    /**
     * @return the View layout direction for the config's right-to-left setting
     */
    public static int getLayoutDirectionFromConfigSetting(boolean isRightToLeft) {
        return isRightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    /**
     * Asks which page of a spread is meant (e.g. to share it): a dialog with a left and a right button.
     */
    public static void showSelectPageDialog(Activity activity, String message, String left, String right,
                                            PageSelectedListener listener, ViewGroup parent) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(left, (dialog, which) -> listener.leftPageSelected())
                .setPositiveButton(right, (dialog, which) -> listener.rightPageSelected())
                .show();
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Whether the context is (or wraps) an activity that is finishing or destroyed.
     */
    public static boolean isDestroyed(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }
}
