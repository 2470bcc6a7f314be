package com.sollario.feedapp

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

internal class WebViewFullSimpleTextSizeToggleListener(val imageView: ImageView, val webViewFullSimple: WebViewFullSimple):View.OnClickListener {
    override fun onClick(v: View?) {
        // Toggle TextSize if Opened
        if (webViewFullSimple.isTextSizePanelOpen()) {
            webViewFullSimple.slide(imageView.rootView.findViewById<LinearLayout>(R.id.view_textsize))
        }
        webViewFullSimple.toggleTextToSpeechPanel()
    }
}
