/*
 * Makes a ViewPagerViewer for each platform view Flutter asks for, passing the view id and
 * creation args along with the messenger and root view this factory was built with.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class ViewPagerFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final View rootView;

    public ViewPagerFactory(BinaryMessenger messenger, View rootView) {
        // Creation args arrive already decoded by the standard message codec.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.rootView = rootView;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        return new ViewPagerViewer(context, messenger, id, args, rootView);
    }
}
