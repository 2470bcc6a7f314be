// Stands in for androidx.fragment.app.FragmentManager: keeps an activity's (or a parent fragment's) fragments, runs
// their transactions on the main thread, keeps the back stack, and moves the fragments through the host's lifecycle.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final Fragment mParent;
    final List<Fragment> mAdded = new ArrayList<>();
    private final List<Fragment> mActive = new ArrayList<>();
    final List<FragmentTransaction> mBackStack = new ArrayList<>();
    private final List<FragmentTransaction> mPending = new ArrayList<>();
    private int mCurState = Fragment.INITIALIZING;
    private boolean mStopped;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * Only each fragment's container id is matched, unlike androidx, which also finds a fragment
     * by the id it was given when inflated from a layout's fragment tag.
     */
    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mContainerId == id) return mAdded.get(i);
        }
        for (Fragment f : mActive) {
            if (f.mContainerId == id) return f;
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(mAdded.get(i).mTag)) return mAdded.get(i);
        }
        for (Fragment f : mActive) {
            if (tag != null && tag.equals(f.mTag)) return f;
        }
        return null;
    }

    /** Undoes the last transaction that was added to the back stack; false if there is none. */
    public boolean popBackStackImmediate() {
        // No state-loss check is made here, unlike androidx, which throws IllegalStateException
        // when this is called after the host's state has been saved.
        executePendingTransactions();
        if (mBackStack.isEmpty()) return false;
        mBackStack.remove(mBackStack.size() - 1).undo();
        return true;
    }

    public boolean executePendingTransactions() {
        boolean ran = false;
        while (!mPending.isEmpty()) {
            mPending.remove(0).run();
            ran = true;
        }
        return ran;
    }

    public boolean isStateSaved() {
        return mStopped;
    }

    FragmentActivity host() {
        return mParent != null ? mParent.mHost : mActivity;
    }

    void enqueue(FragmentTransaction transaction) {
        mPending.add(transaction);
        if (mPending.size() == 1) new Handler(Looper.getMainLooper()).post(this::executePendingTransactions);
    }

    ViewGroup findContainer(int id, Fragment fragment) {
        View view = mParent != null ? (mParent.mView != null ? mParent.mView.findViewById(id) : null) : mActivity.findViewById(id);
        if (!(view instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id) + " for fragment " + fragment);
        }
        return (ViewGroup) view;
    }

    void add(Fragment fragment) {
        fragment.mFragmentManager = this;
        fragment.mAdded = true;
        fragment.mRemoving = false;
        fragment.mInBackStack = false;
        if (!mAdded.contains(fragment)) mAdded.add(fragment);
        if (!mActive.contains(fragment)) mActive.add(fragment);
    }

    void remove(Fragment fragment, boolean inBackStack) {
        if (!mAdded.remove(fragment)) return;
        fragment.mAdded = false;
        fragment.mRemoving = true;
        fragment.mInBackStack = inBackStack;
    }

    /** Brings a fragment to the state its host allows: the host's if added, created if kept by the back stack. */
    void moveToExpectedState(Fragment fragment) {
        if (fragment.mFragmentManager != this) return;
        int state = fragment.mAdded ? mCurState
                : fragment.mInBackStack ? Math.min(mCurState, Fragment.CREATED) : Fragment.INITIALIZING;
        fragment.moveTo(Math.min(state, fragment.mMaxState));
        if (fragment.mState == Fragment.INITIALIZING && !fragment.mAdded && !fragment.mInBackStack) {
            mActive.remove(fragment);
            fragment.mFragmentManager = null;
        }
    }

    void dispatch(int state) {
        if (state < mCurState && state <= Fragment.ACTIVITY_CREATED) mStopped = true;
        else if (state >= Fragment.STARTED) mStopped = false;
        mCurState = state;
        for (Fragment fragment : new ArrayList<>(mActive)) moveToExpectedState(fragment);
    }

    void forEach(Consumer<Fragment> action) {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            action.accept(fragment);
            if (fragment.mChildFragmentManager != null) fragment.mChildFragmentManager.forEach(action);
        }
    }
}
