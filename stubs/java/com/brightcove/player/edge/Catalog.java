// Stands in for com.brightcove.player.edge.Catalog (Brightcove Player SDK, the Playback API client): finds a video of
// the account by id in the catalogue file stubs/data/brightcove/videos.json and answers on the main thread.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Catalog {
    static final String FILE = "stubs/data/brightcove/videos.json";
    private final String account;

    /**
     * The emitter and the policy key are ignored in this stub, while the real Catalog sends the
     * policy key with each Playback API request.
     */
    public Catalog(EventEmitter emitter, String account, String policy) {
        this.account = account;
    }

    public void findVideoByID(String videoId, VideoListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The local file is read on the calling thread, where the real Catalog fetches from
            // the Playback API in the background.
            JSONArray videos = new JSONObject(new String(Files.readAllBytes(Paths.get(FILE)), StandardCharsets.UTF_8))
                    .getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject v = videos.getJSONObject(i);
                if (v.getString("account_id").equals(account) && v.getString("id").equals(videoId)) {
                    Video video = new Video(v.getString("id"), v.getString("name"), v.getInt("duration"));
                    main.post(() -> listener.onVideo(video));
                    return;
                }
            }
            main.post(() -> listener.onError("VIDEO_NOT_FOUND " + videoId));
        } catch (Exception e) {
            main.post(() -> listener.onError(e.toString()));
        }
    }
}
