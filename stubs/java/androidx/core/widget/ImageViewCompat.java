// Stands in for androidx.core.widget.ImageViewCompat: ImageView tints its image itself on this API level.
package androidx.core.widget;

import android.content.res.ColorStateList;
import android.widget.ImageView;

public class ImageViewCompat {
    public static void setImageTintList(ImageView view, ColorStateList tintList) {
        view.setImageTintList(tintList);
    }
}
