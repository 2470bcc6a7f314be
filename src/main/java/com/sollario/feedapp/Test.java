package com.sollario.feedapp;

import android.app.Activity;

/** The screen that the "ReaderView" platform view's button opens. */
public class Test extends Activity {
}
