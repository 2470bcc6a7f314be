// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    /** Turns a value into the form the other side receives. */
    T decodeMessage(Object message);
}
