package com.sollario.reader_sdk.activity;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Base of the reader's activities (ReaderManager lays them out left-to-right or right-to-left as the config says).
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "PS_" + BaseActivity.class.getSimpleName();

    /**
     * Reports a content problem (a toast only in debug builds).
     */
    public void onContentException(ContentException e) {
        if (e.getInternalException() != null) {
            e.getInternalException().printStackTrace();
        }
        if (PSUtils.isDebug()) {
            String message = "Source: " + e.getSource() + System.lineSeparator() + e.getReason();
            Log.w(TAG, message);
            PSUtils.displayToast(this, message);
        }
    }
}
