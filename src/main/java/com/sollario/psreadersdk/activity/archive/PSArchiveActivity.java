package com.sollario.psreadersdk.activity.archive;

import android.app.Activity;

/** The reader's archive screen: the reader SDK has no archive view, so it shows nothing. */
public class PSArchiveActivity extends Activity {
}
