package com.sollario.reader_sdk.fragment;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Fragment implementation that listens for {@link Action}'s via the {@link IActionManager}.
 *
 * <p>If action is not supported by this Fragment the subclass should return FALSE when getting callbacks to IObservable callback.</p>
 *
 * @see IActionManager
 * @see IActionListener
 * @see BaseContentFragment
 */
public abstract class ActionContentFragment<T extends IContent> extends BaseContentFragment<T> implements IActionListener {

    /**
     * Returns TRUE if the requested {@link Action} was handled.
     *
     * <p>If the {@link Action} is not supported return FALSE.</p>
     *
     * @param action {@link Action} that has been generated
     * @return TRUE if Action was handled, or FALSE if this Fragment does not support it
     */
    @Override
    public boolean handleAction(Action action) {
        // A null action, an action with another name, or an exception all end in returning false.
        if (action != null) {
            try {
                Action.ActionName actionName = action.getName();
                action.getParams();

                switch (actionName) {
                    // Claims the action only while the fragment is usable, so a detached fragment
                    // reports it as not handled.
                    case NOT_SUPPORTED: {
                        final boolean usable = usable();
                        if (usable) {
                            mReaderManager.getActionManager().handleNotSupported(getActivity(), action);
                        }
                        return usable;
                    }
                    default: {
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observer lifecycle: added in setupComponents, enabled on resume or when shown, disabled
        // on pause or when hidden, and removed on destroy.
        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null) {
            actionManager.enableObserver(this);
        }
    }

    @Override
    public void onPause() {
        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null) {
            actionManager.disableObserver(this);
        }

        super.onPause();
    }

    @Override
    public void setupComponents() {
        super.setupComponents();

        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null) {
            actionManager.addObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null) {
            actionManager.removeObserver(this);
        }

        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        //Enable / Disable if semantically visible to user
        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null) {
            if (isVisibleToUser) {
                actionManager.enableObserver(this);
            } else {
                actionManager.disableObserver(this);
            }
        }
    }
}
