package com.sollario.feedapp

import android.view.View
import android.widget.ImageView
import com.sollario.feedapp.utilities.IconHandler

internal class WebViewFullSimpleBookmarkClickListener(private var imageView: ImageView, private var activity: WebViewFullSimple, private var index: Int, var toolBarColor: String?, var toolBarIconColor: String?):View.OnClickListener {
    override fun onClick(v: View?) {
        var iconName = "bookmarkinactive"
        var icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)
        // Save Bookmark is Selected
        val callbackMethod: String
        if (!activity.isCurrentItemSaved()) {
            iconName = "bookmarkactive"
            icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)

            callbackMethod = "saveArticle"
        } else {
            // Remove Bookmark from stack Selected
            callbackMethod = "removeArticle"
        }
        ArticleSDKLauncher.channel?.invokeMethod(callbackMethod, index.toString())

        if (toolBarColor != null && toolBarIconColor != null) {
            imageView.setImageDrawable((if (icon != null) activity.getDrawableCompat(icon) else null))
            activity.setDrawableTint(toolBarIconColor!!, imageView.findViewById(R.id.bookmark))
        }

        activity.setCurrentItemSaved(!activity.isCurrentItemSaved())
    }
}
