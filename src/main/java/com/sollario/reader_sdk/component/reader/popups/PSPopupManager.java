/*
 * Implements IPopupManager and, on construction, looks up the shared ReaderManager instance. If
 * that lookup throws, the exception is printed and mReaderManager stays null, so the object is
 * still created.
 */
package com.sollario.reader_sdk.component.reader.popups;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.IContentManager;

public class PSPopupManager implements IPopupManager {

    private static final String TAG = "PS_" + PSPopupManager.class.getSimpleName();

    private ReaderManager mReaderManager;
    private IContentManager mContentManager;
    private IActionListener mActionListener;

    public PSPopupManager()
    {
        try
        {
            mReaderManager = ReaderManager.getInstance();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
