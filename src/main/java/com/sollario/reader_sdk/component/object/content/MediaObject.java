package com.sollario.reader_sdk.component.object.content;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An overlay on a page (link, popup, video ...): what it opens (an article of an edition, a url)
 * and where it sits on the page
 * (x, y, width, height as fractions of the page size).
 */
public class MediaObject implements Serializable {

    public String type;
    public String id;
    public String editionGuid;
    public String url;
    public float x;
    public float y;
    public float width;
    public float height;

    /**
     * Reads a media object from its JSON text (as found in a page overlay feed or a PDF link),
     * or null if the text is not one.
     */
    public static MediaObject fromString(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static MediaObject fromJson(JSONObject json) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.type = json.optString("type", null);
        mediaObject.id = json.optString("id", null);
        mediaObject.editionGuid = json.optString("editionGuid", null);
        mediaObject.url = json.optString("url", null);
        mediaObject.x = (float) json.optDouble("x", 0);
        mediaObject.y = (float) json.optDouble("y", 0);
        mediaObject.width = (float) json.optDouble("width", 0);
        mediaObject.height = (float) json.optDouble("height", 0);
        return mediaObject;
    }
}
