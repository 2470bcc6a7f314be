// Stands in for androidx.fragment.app.Fragment: a part of a screen that a FragmentManager attaches to its host
// activity; its view goes into its container and its lifecycle follows the host's (or its parent fragment's).
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class Fragment implements LifecycleOwner {
    static final int INITIALIZING = 0, ATTACHED = 1, CREATED = 2, ACTIVITY_CREATED = 3, STARTED = 4, RESUMED = 5;

    int mState = INITIALIZING;
    int mMaxState = RESUMED;
    boolean mAdded, mRemoving, mInBackStack;
    int mContainerId;
    String mTag;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    View mView;
    private Bundle mArguments;
    private boolean mUserVisibleHint = true;
    private final LifecycleRegistry mLifecycle = new LifecycleRegistry(this);
    private ViewLifecycleOwner mViewLifecycleOwner;

    private static class ViewLifecycleOwner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    public Fragment() {
    }

    /**
     * Arguments can be replaced at any time here, while androidx throws IllegalStateException once
     * the fragment is added and its state saved.
     */
    public void setArguments(Bundle args) { mArguments = args; }

    public final Bundle getArguments() { return mArguments; }

    public final FragmentActivity getActivity() { return mHost; }

    public Context getContext() { return mHost; }

    public final FragmentActivity requireActivity() {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return mHost;
    }

    public final Context requireContext() { return requireActivity(); }

    public final Resources getResources() { return requireContext().getResources(); }

    public final String getString(int resId) { return getResources().getString(resId); }

    public final String getString(int resId, Object... formatArgs) { return getResources().getString(resId, formatArgs); }

    public final LayoutInflater getLayoutInflater() { return requireActivity().getLayoutInflater(); }

    public View getView() { return mView; }

    public final int getId() { return mContainerId; }

    public final String getTag() { return mTag; }

    public final boolean isAdded() { return mHost != null && mAdded; }

    public final boolean isRemoving() { return mRemoving; }

    public final boolean isResumed() { return mState >= RESUMED; }

    public final boolean isStateSaved() { return mFragmentManager != null && mFragmentManager.isStateSaved(); }

    /**
     * Only the flag is stored, while androidx also defers the start of a fragment hidden this way
     * until the hint turns true.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) { mUserVisibleHint = isVisibleToUser; }

    public boolean getUserVisibleHint() { return mUserVisibleHint; }

    public void startActivity(Intent intent) { requireActivity().startActivity(intent); }

    public final FragmentManager getParentFragmentManager() {
        if (mFragmentManager == null) throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            if (mHost == null) throw new IllegalStateException("Fragment " + this + " has not been attached yet.");
            mChildFragmentManager = new FragmentManager(null, this);
            mChildFragmentManager.dispatch(mState);
        }
        return mChildFragmentManager;
    }

    @Override
    public Lifecycle getLifecycle() { return mLifecycle; }

    public LifecycleOwner getViewLifecycleOwner() {
        if (mViewLifecycleOwner == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null");
        }
        return mViewLifecycleOwner;
    }

    public void onAttach(Context context) {}

    public void onCreate(Bundle savedInstanceState) {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }

    public void onViewCreated(View view, Bundle savedInstanceState) {}

    public void onActivityCreated(Bundle savedInstanceState) {}

    public void onViewStateRestored(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroyView() {}

    public void onDestroy() {}

    public void onDetach() {}

    public void onLowMemory() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    /** Puts the created view on screen: into its container. */
    void placeView(ViewGroup container) {
        if (mView != null && container != null) container.addView(mView);
    }

    /** Takes the view off screen. */
    void removeView() {
        if (mView != null && mView.getParent() instanceof ViewGroup) ((ViewGroup) mView.getParent()).removeView(mView);
    }

    private void event(Lifecycle.Event event) {
        boolean down = event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP;
        if (!down) mLifecycle.handleLifecycleEvent(event);
        if (mViewLifecycleOwner != null) mViewLifecycleOwner.registry.handleLifecycleEvent(event);
        if (down) mLifecycle.handleLifecycleEvent(event);
    }

    /** Steps this fragment up or down to the given state, calling its lifecycle methods and then its children's. */
    void moveTo(int target) {
        while (mState < target) {
            switch (mState) {
                case INITIALIZING:
                    mHost = mFragmentManager.host();
                    onAttach(mHost);
                    break;
                case ATTACHED:
                    // Every callback here gets a null Bundle, so state saved before a recreation
                    // never comes back, unlike androidx, which passes the saved state.
                    onCreate(null);
                    mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
                    break;
                case CREATED:
                    ViewGroup container = mContainerId != 0 ? mFragmentManager.findContainer(mContainerId, this) : null;
                    mView = onCreateView(getLayoutInflater(), container, null);
                    if (mView != null) mViewLifecycleOwner = new ViewLifecycleOwner();
                    placeView(container);
                    if (mView != null) onViewCreated(mView, null);
                    onActivityCreated(null);
                    onViewStateRestored(null);
                    if (mViewLifecycleOwner != null) mViewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
                    break;
                case ACTIVITY_CREATED:
                    onStart();
                    event(Lifecycle.Event.ON_START);
                    break;
                case STARTED:
                    onResume();
                    event(Lifecycle.Event.ON_RESUME);
                    break;
            }
            mState++;
            if (mChildFragmentManager != null) mChildFragmentManager.dispatch(mState);
        }
        while (mState > target) {
            int next = mState - 1;
            if (mChildFragmentManager != null) mChildFragmentManager.dispatch(next == ATTACHED ? INITIALIZING : next);
            switch (mState) {
                case RESUMED:
                    event(Lifecycle.Event.ON_PAUSE);
                    onPause();
                    break;
                case STARTED:
                    event(Lifecycle.Event.ON_STOP);
                    onStop();
                    break;
                case ACTIVITY_CREATED:
                    if (mViewLifecycleOwner != null) mViewLifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                    onDestroyView();
                    removeView();
                    mView = null;
                    mViewLifecycleOwner = null;
                    break;
                case CREATED:
                    mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                    onDestroy();
                    break;
                case ATTACHED:
                    onDetach();
                    mHost = null;
                    mChildFragmentManager = null;
                    break;
            }
            mState = next;
        }
    }
}
