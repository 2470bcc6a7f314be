// Stand-in for Flutter's v1 io.flutter.plugin.common.PluginRegistry and its Registrar.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String key);

    interface Registrar {
        Activity activity();

        Context context();

        Context activeContext();

        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();

        View view();

        Registrar addActivityResultListener(ActivityResultListener listener);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
