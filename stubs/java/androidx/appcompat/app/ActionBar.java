// Stands in for androidx.appcompat.app.ActionBar as a Toolbar provides it: title, background, and the up button
// that calls the activity's onSupportNavigateUp.
package androidx.appcompat.app;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;

public class ActionBar {
    private final AppCompatActivity mActivity;
    private final Toolbar mToolbar;

    ActionBar(AppCompatActivity activity, Toolbar toolbar) {
        mActivity = activity;
        mToolbar = toolbar;
        toolbar.setTitle(activity.getTitle());
    }

    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    public CharSequence getTitle() {
        return mToolbar.getTitle();
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mToolbar.setBackground(drawable);
    }

    /** A Toolbar's action bar has no home icon of its own to show or hide. */
    public void setDisplayShowHomeEnabled(boolean showHome) {
    }

    /** A Toolbar's navigation button is enabled whenever it is shown. */
    public void setHomeButtonEnabled(boolean enabled) {
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (!showHomeAsUp) {
            mToolbar.setNavigationIcon(null);
            return;
        }
        TypedArray a = mActivity.obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        mToolbar.setNavigationIcon(a.getDrawable(0));
        a.recycle();
        mToolbar.setNavigationOnClickListener(v -> mActivity.onSupportNavigateUp());
    }
}
