// Stand-in for Flutter's v1 io.flutter.app.FlutterActivity: hosts the (absent) Dart UI in a plain view and is the
// PluginRegistry whose registrars hand plugins the engine's messenger, this activity and the platform view registry.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final Map<String, Object> plugins = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private FrameLayout flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain FrameLayout stands where the real activity creates a FlutterView and starts
        // Dart, so no Dart code runs here.
        flutterView = new FrameLayout(this);
        setContentView(flutterView);
        if (getApplication() instanceof FlutterApplication) {
            ((FlutterApplication) getApplication()).setCurrentActivity(this);
        }
    }

    public View getFlutterView() { return flutterView; }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (plugins.containsKey(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        plugins.put(pluginKey, null);
        return new Registrar() {
            public Activity activity() { return FlutterActivity.this; }
            public Context context() { return getApplicationContext(); }
            public Context activeContext() { return FlutterActivity.this; }
            // Every registrar hands out one shared DartExecutor, whereas the real v1 activity
            // gives the messenger of its own FlutterView.
            public BinaryMessenger messenger() { return DartExecutor.getInstance(); }
            public PlatformViewRegistry platformViewRegistry() { return DartExecutor.getInstance().getPlatformViewRegistry(); }
            public View view() { return flutterView; }
            public Registrar addActivityResultListener(ActivityResultListener listener) {
                resultListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    public boolean hasPlugin(String key) { return plugins.containsKey(key); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
