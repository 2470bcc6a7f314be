// Stands in for androidx.fragment.app.FragmentActivity: an activity that owns a FragmentManager and moves its
// fragments along its own lifecycle; back pops the fragment back stack first.
package androidx.fragment.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class FragmentActivity extends Activity implements LifecycleOwner {
    private final FragmentManager mFragments = new FragmentManager(this, null);
    private final LifecycleRegistry mLifecycle = new LifecycleRegistry(this);

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Fragments are not rebuilt from savedInstanceState here, unlike androidx, which restores
        // the saved fragments in onCreate.
        mFragments.dispatch(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatch(Fragment.ACTIVITY_CREATED);
        mFragments.executePendingTransactions();
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        mFragments.dispatch(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.executePendingTransactions();
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        mFragments.dispatch(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatch(Fragment.STARTED);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatch(Fragment.ACTIVITY_CREATED);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatch(Fragment.INITIALIZING);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popBackStackImmediate()) super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mFragments.forEach(fragment -> fragment.onConfigurationChanged(newConfig));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.forEach(Fragment::onLowMemory);
    }
}
