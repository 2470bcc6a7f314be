package com.sollario.reader_sdk.activity.reader;

import com.sollario.reader_sdk.R;

/**
 * The edition reader activity; its navigation bars sit over the pages unless the config's navbarOverlayMode is off.
 */
public class PSReaderContainerActivity extends ReaderContainerActivity {

    @Override
    public int getLayout() {
        if (getConfigSettings() != null && !getConfigSettings().navbarOverlayMode) {
            return R.layout.psreader_container_activity;
        }
        return R.layout.psreader_container_activity_overlay;
    }
}
