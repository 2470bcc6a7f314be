package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Template lifecycle. onCreate calls setupArguments, onCreateView calls getLayout then setupViews,
 * and onViewCreated calls setupComponents.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = "PS_" + BaseFragment.class.getSimpleName();

    protected Handler mHandler;
    public Handler mUIHandler;

    protected ViewGroup mRootView, mParentContainer;

    protected boolean mIsFirstLoad = true;
    protected boolean mOnCreateViewCalled = false;
    public ReaderManager mReaderManager;

    /**
     * Override this method to return the Layout associated with this Fragment
     *
     * @return Layout associated with this Fragment
     */
    public abstract int getLayout();

    /**
     * Override this method to handle setting up any {@link View Views} associated with this Fragment
     */
    public abstract void setupViews(View view);

    /**
     * Override this method to handle setting up any other components required before {@link View Views} may be accessed
     */
    public abstract void setupComponents();

    /**
     * Override this method to handle extracting any arguments required from the passed {@link Bundle}
     */
    public abstract void setupArguments(Bundle arguments);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes sure a ReaderManager exists before fetching it. This needs the fragment to be
        // attached to an activity.
        ReaderManager.checkReaderManagerAlive(getActivity().getApplication());
        mReaderManager = ReaderManager.getInstance();

        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // when onCreate runs.
        mHandler = new Handler();
        mUIHandler = new Handler(Looper.getMainLooper());

        super.onCreate(savedInstanceState);

        try {
            // A null Bundle is passed when there are no arguments. Failures are printed and do not
            // stop creation.
            setupArguments(getArguments());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mParentContainer = container;
        // attachToRoot is false because the fragment system attaches the view. The layout's root
        // must be a ViewGroup.
        mRootView = (ViewGroup) inflater.inflate(getLayout(), mParentContainer, false);
        setupViews(mRootView);

        mOnCreateViewCalled = true;

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupComponents();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Keeps the default of true when there is no saved state.
        if (savedInstanceState != null) {
            mIsFirstLoad = savedInstanceState.getBoolean(Consts.Bundle.FIRSTLOAD);
        }
    }

    @Override
    public void onResume() {
        // Refreshes the reference each time the fragment resumes, after checkReaderManagerAlive.
        ReaderManager.checkReaderManagerAlive(getActivity().getApplication());
        mReaderManager = ReaderManager.getInstance();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        mIsFirstLoad = true; // This will make mIsFirstLoad TRUE once it goes into background
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(Consts.Bundle.FIRSTLOAD, mIsFirstLoad);
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Drops pending posts so nothing runs against a destroyed fragment. After this,
            // getHandler and getUIHandler return null.
            mHandler.removeCallbacksAndMessages(null);
        }

        mHandler = null;

        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
        }

        mUIHandler = null;

        //Ensure mRootView is set to null when Fragment destroyed
        mRootView = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mOnCreateViewCalled = false;
    }

    public void displayToast(String message, int duration) {
        // Null or empty messages and unusable fragments show nothing.
        if (usable() && !TextUtils.isEmpty(message)) {
            PSUtils.displayToast(getActivity(), message, duration);
        }
    }

    public void displayToast(String message) {
        displayToast(message, Toast.LENGTH_SHORT);
    }

    public void displayUnknownErrorToast() {
        displayToast(getString(R.string.error_unknown));
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Handler getUIHandler() {
        return mUIHandler;
    }

    /**
     * @return FALSE if this {@link Fragment} is no longer attached to the {@link Activity} or is
     * destroyed, or the {@link Activity} has had its state saved. Otherwise returns TRUE.
     */
    public boolean usable() {
        // Checking isStateSaved keeps UI actions from running after onSaveInstanceState.
        return isAdded() && getActivity() != null && !isRemoving() && !isStateSaved();
    }

    public boolean usableAndResumed() {
        return usable() && isResumed();
    }
    
    public void onContentException(ContentException e) {
    
        // The internal exception is printed in every build. Everything below runs only in debug
        // builds.
        Exception exception = e.getInternalException();
    
        if(exception != null) {
            exception.printStackTrace();
        }
    
        //Only reported in Debug builds
        try {
            if (PSUtils.isDebug()) {
                ContentException.Reason reason = e.getReason();
                String message = null;
                
                // The exception message is used only for the EXCEPTION reason. Otherwise, or when
                // that message is null, the reason name is shown.
                if (reason == ContentException.Reason.EXCEPTION && exception != null) {
                    message = exception.getMessage();
                }
                
                if (message == null) {
                    message = reason.name();
                }
                
                final String displayErrorMessage = "Source: " + e.getSource() + System.lineSeparator() + message;
                
                Log.w(TAG, displayErrorMessage);
                
                if(exception != null) {
                    exception.printStackTrace();
                }
    
                if (usable()) {
                    PSUtils.displayToast(getActivity(), displayErrorMessage);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    
    }
    
}
