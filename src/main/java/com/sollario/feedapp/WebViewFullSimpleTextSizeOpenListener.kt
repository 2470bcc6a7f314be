package com.sollario.feedapp

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

internal class WebViewFullSimpleTextSizeOpenListener(val imageView: ImageView, val webViewFullSimple: WebViewFullSimple):View.OnClickListener {
    override fun onClick(v: View?) {
        // Toggle TTS if Opened
        if (webViewFullSimple.isTextToSpeechPanelOpen()) {
            webViewFullSimple.toggleTextToSpeechPanel()
        }
        webViewFullSimple.slide(imageView.rootView.findViewById<LinearLayout>(R.id.view_textsize))
    }
}
