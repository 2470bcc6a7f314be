/*
 * Registers a platform view factory under the view type "ViewPager", either through the older
 * registrar path or through the embedding's plugin binding, so Dart widgets that ask for that view
 * type get views built by ViewPagerFactory.
 */
package com.sollario.feedapp;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class ViewPagerPlugin implements FlutterPlugin {


    public static void registerWith(PluginRegistry.Registrar registrar) {
        registrar.platformViewRegistry().registerViewFactory("ViewPager", new ViewPagerFactory(registrar.messenger(), registrar.view()));
    }


    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        final DartExecutor executor = binding.getFlutterEngine().getDartExecutor();
        PlatformViewRegistry mRegistry = binding.getFlutterEngine().getPlatformViewsController().getRegistry();
        // The Dart executor serves as the factory's messenger here, and no view is passed on this
        // path.
        mRegistry.registerViewFactory("ViewPager", new ViewPagerFactory(executor, null));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
