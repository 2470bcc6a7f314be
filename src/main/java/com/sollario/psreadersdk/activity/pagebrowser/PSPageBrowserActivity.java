/*
 * Shows a new PSPageBrowserFragment as the whole content of the window.
 */
package com.sollario.psreadersdk.activity.pagebrowser;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment;

/** The open edition's page browser. */
public class PSPageBrowserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; on recreation the fragment manager restores the existing
        // fragment, and another add would put two on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PSPageBrowserFragment()).commit();
        }
    }
}
