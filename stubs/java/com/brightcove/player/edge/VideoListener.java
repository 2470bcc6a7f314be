// Stands in for com.brightcove.player.edge.VideoListener (Brightcove Player SDK).
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

public abstract class VideoListener {
    public abstract void onVideo(Video video);

    public void onError(String error) {
    }
}
