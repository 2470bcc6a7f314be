/*
 * Creates the native view for this factory's view type. Every request yields a ReaderView built
 * from the context, messenger and id; the creation params and registrar go unused.
 */
package com.sollario.feedapp

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ReadeerPlugInFactory(private val messenger: BinaryMessenger, private val reg: PluginRegistry.Registrar) : PlatformViewFactory(
    StandardMessageCodec.INSTANCE
) {
    override fun create(context: Context, id: Int, params: Any?): PlatformView {
        return ReaderView(context, messenger, id)
    }
}
