// Stand-in for Flutter's v2 io.flutter.embedding.engine.FlutterEngine: the one engine of this process, its messenger
// and its platform views.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    public DartExecutor getDartExecutor() {
        // All engines share one DartExecutor here, unlike Flutter.
        return DartExecutor.getInstance();
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
