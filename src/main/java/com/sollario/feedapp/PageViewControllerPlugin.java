/*
 * Registers a method channel and a platform view type under the same name, "PageViewController";
 * each view Flutter creates becomes a PageViewControllerView, given the messenger, view id,
 * creation params and registrar.
 */
package com.sollario.feedapp;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class PageViewControllerPlugin {
    private static final String CHANNEL_NAME = "PageViewController";

    /**
     * Replaced on every registerWith call, so it holds the latest channel.
     */
    public static MethodChannel channel;

    public static void registerWith(final PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        registrar.platformViewRegistry().registerViewFactory(CHANNEL_NAME, new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            public PlatformView create(Context context, int id, Object params) {
                return new PageViewControllerView(context, registrar.messenger(), id, params, registrar);
            }
        });
    }
}
