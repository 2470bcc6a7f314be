package com.sollario.feedapp

import android.webkit.ValueCallback

internal object WebViewFullUpdateTextSizeCallback: ValueCallback<String> {
    override fun onReceiveValue(s: String?) {
    }
}
