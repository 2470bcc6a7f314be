/*
 * Registers a platform view factory for the view type "ReaderView", passing the registrar and its
 * messenger.
 */
package com.sollario.feedapp

import io.flutter.plugin.common.PluginRegistry

object ReaderPlugIn {
    fun registerWith(registrar: PluginRegistry.Registrar) {
        registrar.platformViewRegistry().registerViewFactory("ReaderView", ReadeerPlugInFactory(registrar.messenger(), registrar))
    }
}
