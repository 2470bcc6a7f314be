/*
 * Declares a callback for loading a URL paired with an integer index.
 */
package com.sollario.feedapp

interface UrlHandler {
    fun loadUrl(url: String, index: Int)
}
