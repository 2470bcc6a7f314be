package com.sollario.feedapp

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class WebViewFullMyPagerAdapterReference(receiver: WebViewFull?): MutablePropertyReference0Impl(receiver, WebViewFull::class.java,
        "myPagerAdapter", "getMyPagerAdapter()Lcom/sollario/feedapp/MyPagerAdapter;", 0) {
    override fun get(): Any {
        return (receiver as WebViewFull).myPagerAdapter
    }
    override fun set(value: Any?) {
        (receiver as WebViewFull).myPagerAdapter = value as MyPagerAdapter
    }
}
