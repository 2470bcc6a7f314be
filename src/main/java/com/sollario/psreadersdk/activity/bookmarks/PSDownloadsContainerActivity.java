/*
 * Shows PSDownloadedEditionsFragment, built with newInstance(null), as the whole content of the
 * window.
 */
package com.sollario.psreadersdk.activity.bookmarks;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.fragment.popups.PSDownloadedEditionsFragment;

/** The downloaded editions. */
public class PSDownloadsContainerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after recreation, when the fragment manager has already restored the fragment,
        // because adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, PSDownloadedEditionsFragment.newInstance(null)).commit();
        }
    }
}
