// Stands in for com.brightcove.player.view.BrightcoveVideoView (Brightcove Player SDK): "plays" its first video
// without decoding anything: emits play, then progress each second of playhead (on the main looper), then completed.
package com.brightcove.player.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BrightcoveVideoView extends FrameLayout {
    static final int TICK_MS = 1000;
    private final EventEmitter eventEmitter = new EventEmitter();
    private final List<Video> videos = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int playhead;

    public BrightcoveVideoView(Context context) {
        super(context);
    }

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void add(Video video) {
        videos.add(video);
    }

    /**
     * The playhead is never reset, so a second start resumes where the last one stopped; calling
     * start twice runs two tick chains that both advance the shared playhead.
     */
    public void start() {
        if (videos.isEmpty()) return;
        Video video = videos.get(0);
        eventEmitter.emit(EventType.PLAY, properties());
        handler.postDelayed(new Runnable() {
            public void run() {
                // The playhead is capped at the duration. For a 2500 ms video, ticks at 1000 and
                // 2000 emit progress, and the tick at 2500 emits completed and stops rescheduling.
                playhead = Math.min(playhead + TICK_MS, video.getDuration());
                if (playhead < video.getDuration()) {
                    eventEmitter.emit(EventType.PROGRESS, properties());
                    handler.postDelayed(this, TICK_MS);
                } else {
                    eventEmitter.emit(EventType.COMPLETED, properties());
                }
            }
        }, TICK_MS);
    }

    public void stopPlayback() {
        handler.removeCallbacksAndMessages(null);
    }

    private Map<String, Object> properties() {
        return Map.of("playheadPosition", playhead);
    }
}
