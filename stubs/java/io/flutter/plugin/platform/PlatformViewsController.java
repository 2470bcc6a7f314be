// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController: hands out the engine's view registry.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.dart.DartExecutor;

public class PlatformViewsController {
    public PlatformViewRegistry getRegistry() {
        return DartExecutor.getInstance().getPlatformViewRegistry();
    }
}
