/*
 * Shows a single button as a Flutter platform view and holds a reader manager that can load a
 * publication. Tapping the button starts the Test activity in a new task. The companion channel,
 * named ReaderView, handles only loadUrl, which acknowledges without acting. setupComponents runs
 * a chain of callbacks: fetch the config, install the default item state and the config, request
 * publications, then load the first edition into the reader.
 */
package com.sollario.feedapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.listener.ReaderLoadListener
import com.sollario.reader_sdk.component.`object`.config.PSConfig
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser
import com.sollario.utilities.FileManipUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

class ReaderHolderView(context: Context, messenger: BinaryMessenger, id: Int, params: Any?, reg: PluginRegistry.Registrar) : PlatformView,
    MethodCallHandler {
    private val button: Button
    private val mHandler: Handler
    /**
     * Taken from ReaderManager.getInstance and used at every step of setupComponents.
     */
    internal val mReaderManager: ReaderManager
    /**
     * Kept so the nested listeners and the click handler can use the context after construction.
     */
    internal val contxt : Context


    override fun getView(): View {
        return button
    }

    /**
     * Any method other than loadUrl gets notImplemented.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "loadUrl" -> loadUrl(methodCall, result)
            else -> result.notImplemented()
        }
    }

    private fun loadUrl(methodCall: MethodCall, result: MethodChannel.Result) {
        val url = methodCall.arguments as String
        result.success(null)
    }

    override fun dispose() {}

    private fun setupComponents() {
        // Requests the config with key test. Every failure callback in this chain is empty, so an
        // error at any stage ends the chain without notice.
        mReaderManager.getContentManager().getConfig("test", object : IContentManager.IContentListener<PSConfig> {
            override fun deliverContent(content: PSConfig) {
                // Reads and parses the bundled defaultState.json asset. The result is installed
                // only if it is a PSConfigItemState; otherwise the existing default stays.
                val defaultConfigState = FileManipUtils.loadAssetTextAsString(contxt, "defaultState.json")
                val defaultItemState = mReaderManager.getParserManager().parse(ConfigItemStateParser(), defaultConfigState, null)
                if (defaultItemState is PSConfigItemState) {
                    mReaderManager.getConfigManager().setDefaultConfigItemState(defaultItemState)
                }
                mReaderManager.getConfigManager().setConfig(content)
                val publicationListener: IContentManager.IContentListener<ReaderPublication?> = object : IContentManager.IContentListener<ReaderPublication?> {
                    override fun deliverContent(content: ReaderPublication?) {
                        if (content != null) {
                            // Nothing loads unless the publication is non-null and has at least
                            // one edition. Only the first edition is used, and a null first entry
                            // also stops here.
                            if (content.editions != null && content.editions.size > 0) {
                                val edition = content.editions[0]
                                if (edition != null) {
                                    // Load outcomes are ignored, and the second argument is passed
                                    // as null.
                                    mReaderManager.loadReader(contxt, null, edition, object : ReaderLoadListener {
                                        override fun loaded() {}
                                        override fun failed(ex: ContentException) {}

                                    })
                                }
                            }
                        }
                    }

                    override fun failed(ex: ContentException) {}
                }
                // Read back from the config manager, so it relies on setConfig above having run
                // first.
                val uniqueId = mReaderManager.getConfigManager().getConfig().reader.getSettings().uniqueId
                val contentOptions = ContentOptions()
                contentOptions.uniqueId = uniqueId
                // The request is scoped by the config's uniqueId, with downloaded false and count
                // 100.
                contentOptions.downloaded = false
                contentOptions.count = 100
                mReaderManager.getContentManager().getPublication(contentOptions, publicationListener)
            }

            override fun failed(ex: ContentException) {}
        })
    }

    init {
        button = Button(context)
        button.setText("Text")
        contxt = context
        // Starts Test with FLAG_ACTIVITY_NEW_TASK, which lets it start from a context that need
        // not be an Activity.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(context, Test::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(contxt, intent, null)
            }

        })
        // Each construction replaces the shared channel and its handler, so calls reach the newest
        // instance.
        channel = MethodChannel(messenger, "ReaderView")
        channel.setMethodCallHandler(this)
        // Built with no looper argument, so it binds to the looper of the constructing thread.
        mHandler = Handler()
        mReaderManager = ReaderManager.getInstance()
    }

    companion object {
        lateinit var channel: MethodChannel
    }
}
