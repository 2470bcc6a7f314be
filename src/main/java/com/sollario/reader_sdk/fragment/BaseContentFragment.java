package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Fragment that shows a piece of {@link IContent}; the content comes in the arguments ("arg_content") or from
 * the subclass, and {@link #loadContent()} loads it once the views are set up.
 */
public abstract class BaseContentFragment<T extends IContent> extends BaseFragment {

    protected T mContent;

    @Override
    @SuppressWarnings("unchecked")
    public void setupArguments(Bundle arguments) {
        if (arguments != null) {
            Parcelable content = arguments.getParcelable("arg_content");
            if (content instanceof IContent) {
                mContent = (T) content;
            }
        }
    }

    @Override
    public void setupComponents() {
        loadContent();
    }

    /**
     * Loads (or reloads) the content of this fragment.
     */
    public void loadContent() {
    }

    /**
     * Decrypts encrypted content before it is shown.
     *
     * @return TRUE if the content can be shown
     */
    public boolean decrypt() {
        return false;
    }
}
