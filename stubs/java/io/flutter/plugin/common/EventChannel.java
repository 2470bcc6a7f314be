// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: only the sink type that the code declares.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
