// Stands in for androidx.fragment.app.FragmentTransaction: fragment operations that its FragmentManager carries out
// on the main thread (or at once with commitNow), undone when the transaction is popped from the back stack.
package androidx.fragment.app;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FragmentTransaction {
    private static final int ADD = 1, REPLACE = 2, REMOVE = 3, MAX_LIFECYCLE = 4;
    private final FragmentManager mManager;
    private final List<Op> mOps = new ArrayList<>();
    private boolean mAddToBackStack, mCommitted;

    private static class Op {
        int cmd, containerId, state, oldState;
        Fragment fragment;
        String tag;
        final List<Fragment> removed = new ArrayList<>();
    }

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment, String tag) {
        Op op = new Op();
        op.cmd = cmd;
        op.containerId = containerId;
        op.fragment = fragment;
        op.tag = tag;
        mOps.add(op);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(ADD, containerViewId, fragment, null);
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return op(ADD, 0, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) throw new IllegalArgumentException("Must use non-zero containerViewId");
        return op(REPLACE, containerViewId, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(REMOVE, 0, fragment, null);
    }

    public FragmentTransaction setMaxLifecycle(Fragment fragment, Lifecycle.State state) {
        op(MAX_LIFECYCLE, 0, fragment, null);
        // In this stub any state other than RESUMED or STARTED becomes CREATED, DESTROYED
        // included, while the library rejects DESTROYED with an exception.
        mOps.get(mOps.size() - 1).state = state == Lifecycle.State.RESUMED ? Fragment.RESUMED
                : state == Lifecycle.State.STARTED ? Fragment.STARTED : Fragment.CREATED;
        return this;
    }

    /** No animations here: fragments change at once. */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        return this;
    }

    /**
     * There is no saved-state check in this stub, while the library's commit throws
     * IllegalStateException once its manager has saved its state.
     */
    public int commit() {
        markCommitted();
        mManager.enqueue(this);
        return mAddToBackStack ? mManager.mBackStack.size() : -1;
    }

    public void commitNow() {
        if (mAddToBackStack) throw new IllegalStateException("This transaction is already being added to the back stack");
        markCommitted();
        run();
    }

    private void markCommitted() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
    }

    void run() {
        Set<Fragment> touched = new LinkedHashSet<>();
        for (Op op : mOps) {
            switch (op.cmd) {
                case REPLACE:
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old.mContainerId == op.containerId && old != op.fragment) {
                            op.removed.add(old);
                            mManager.remove(old, mAddToBackStack);
                            touched.add(old);
                        }
                    }
                    // fall through: then add the new one
                case ADD:
                    op.fragment.mContainerId = op.containerId;
                    if (op.tag != null) op.fragment.mTag = op.tag;
                    mManager.add(op.fragment);
                    break;
                case REMOVE:
                    mManager.remove(op.fragment, mAddToBackStack);
                    break;
                case MAX_LIFECYCLE:
                    op.oldState = op.fragment.mMaxState;
                    op.fragment.mMaxState = op.state;
                    break;
            }
            touched.add(op.fragment);
        }
        if (mAddToBackStack) mManager.mBackStack.add(this);
        for (Fragment fragment : touched) mManager.moveToExpectedState(fragment);
    }

    void undo() {
        Set<Fragment> touched = new LinkedHashSet<>();
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            touched.add(op.fragment);
            switch (op.cmd) {
                case ADD:
                case REPLACE:
                    mManager.remove(op.fragment, false);
                    for (Fragment old : op.removed) {
                        mManager.add(old);
                        touched.add(old);
                    }
                    break;
                case REMOVE:
                    mManager.add(op.fragment);
                    break;
                case MAX_LIFECYCLE:
                    op.fragment.mMaxState = op.oldState;
                    break;
            }
        }
        for (Fragment fragment : touched) mManager.moveToExpectedState(fragment);
    }
}
