// Stands in for com.brightcove.player.view.BrightcovePlayer (Brightcove Player SDK): the player activity base, which
// stops its video view's playback when destroyed.
package com.brightcove.player.view;

import android.app.Activity;

public class BrightcovePlayer extends Activity {
    protected BrightcoveVideoView brightcoveVideoView;

    @Override
    protected void onDestroy() {
        if (brightcoveVideoView != null) brightcoveVideoView.stopPlayback();
        super.onDestroy();
    }
}
