// Stands in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity whose support action bar is a Toolbar
// of its layout.
package androidx.appcompat.app;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        mActionBar = toolbar == null ? null : new ActionBar(this, toolbar);
    }

    public ActionBar getSupportActionBar() {
        return mActionBar;
    }

    /** Goes to the parent activity that the manifest names; false if it names none. */
    public boolean onSupportNavigateUp() {
        Intent upIntent = getParentActivityIntent();
        if (upIntent == null) return false;
        navigateUpTo(upIntent);
        return true;
    }
}
