/*
 * Shows PSBookmarksFragment, built with newInstance(null), as the whole content of the window.
 */
package com.sollario.psreadersdk.activity.bookmarks;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.fragment.popups.PSBookmarksFragment;

/** The saved pages and articles of every edition. */
public class PSBookmarksContainerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, PSBookmarksFragment.newInstance(null)).commit();
        }
    }
}
