package com.sollario.feedapp

import android.webkit.ValueCallback

internal object WebViewFullStopMediaCallback: ValueCallback<String> {
    override fun onReceiveValue(s: String?) {
    }
}
