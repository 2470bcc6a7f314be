// Stand-in for Flutter's engine messenger (io.flutter.embedding.engine.dart.DartExecutor): the one engine of this
// process. It routes Dart's calls to the handler set on a channel, the replies back, and each call from Android to
// whatever plays the Dart side (the host runner); it also keeps the registered platform view factories.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives Android's calls and answers them. */
    public interface DartSide {
        void onCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private static final DartExecutor INSTANCE = new DartExecutor();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private DartSide dartSide;

    public static DartExecutor getInstance() { return INSTANCE; }

    public void setDartSide(DartSide side) { dartSide = side; }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(final String channel, final MethodCall call, final MethodChannel.Result callback) {
        final MethodCall delivered = new MethodCall(call.method, StandardMessageCodec.INSTANCE.decodeMessage(call.arguments));
        final DartSide side = dartSide;
        Runnable deliver = () -> {
            if (side != null) {
                side.onCall(channel, delivered, callback != null ? callback : IGNORED);
            } else if (callback != null) {
                callback.notImplemented();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run();
        else new Handler(Looper.getMainLooper()).post(deliver);
    }

    /** A call from Dart: reaches the channel's handler on the main thread; an unknown channel is not implemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(call.method, StandardMessageCodec.INSTANCE.decodeMessage(call.arguments)), reply);
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return (viewTypeId, factory) -> {
            if (factories.containsKey(viewTypeId)) return false;
            factories.put(viewTypeId, factory);
            return true;
        };
    }

    public PlatformViewFactory getPlatformViewFactory(String viewTypeId) { return factories.get(viewTypeId); }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        public void success(Object result) { }
        public void error(String errorCode, String errorMessage, Object errorDetails) { }
        public void notImplemented() { }
    };
}
