// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: carries method calls between Dart and Android.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Android side: the handler that receives Dart's calls on this channel (null removes it). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Android side: a call to the Dart side of this channel; its reply goes to callback, which may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
