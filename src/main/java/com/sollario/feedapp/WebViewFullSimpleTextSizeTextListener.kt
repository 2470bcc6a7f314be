package com.sollario.feedapp

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class WebViewFullSimpleTextSizeTextListener(val textView: TextView, val webViewFullSimple: WebViewFullSimple):View.OnClickListener {
    override fun onClick(v: View?) {
        webViewFullSimple.slide(textView.rootView.findViewById<LinearLayout>(R.id.view_textsize))
    }
}
