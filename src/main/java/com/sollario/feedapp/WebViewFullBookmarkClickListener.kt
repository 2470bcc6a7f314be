package com.sollario.feedapp

import android.view.View
import android.widget.ImageView
import com.sollario.feedapp.utilities.IconHandler

internal class WebViewFullBookmarkClickListener(private var imageView: ImageView, private var activity: WebViewFull, private var index: Int, var toolBarColor: String?, var toolBarIconColor: String?):View.OnClickListener {
    override fun onClick(v: View?) {
        var iconName = "bookmarkinactive"
        var icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)
        // Save Bookmark is Selected
        val callbackMethod: String
        val buttonDescription: String
        if (!activity.isSaved) {
            iconName = "bookmarkactive"
            icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)

            callbackMethod = "saveArticle"
            buttonDescription = "Remove Bookmark Button"
        } else {
            // Remove Bookmark from stack Selected
            callbackMethod = "removeArticle"
            buttonDescription = "Add Bookmark Button"
        }
        ArticleSDKLauncher.channel?.invokeMethod(callbackMethod, index.toString())

        if (toolBarColor != null && toolBarIconColor != null) {
            imageView.setImageDrawable((if (icon != null) activity.getDrawableCompat(icon) else null))
            activity.setDrawableTint(toolBarIconColor!!, activity.findViewById(R.id.bookmark))
        }

        val view = activity.findViewById<ImageView>(R.id.bookmark)
        view.contentDescription = buttonDescription
        activity.isSaved = !activity.isSaved
    }
}
