package com.sollario.psreadersdk.activity.search;

import android.app.Activity;

/** The reader's search screen: the reader SDK has no search view, so it shows nothing. */
public class PSSearchActivity extends Activity {
}
