/*
 * Holds one article's text-to-speech input: an identifier, its paragraphs, headline and image URL,
 * plus a mutable index of the paragraph to play.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import java.util.ArrayList;

public class TTSData {
    final String guid;
    final ArrayList<String> paragraphs;
    final String headline;
    final String imageUrl;

    /**
     * Index into paragraphs of the paragraph to play; the constructor and the setter store
     * whatever value they are given.
     */
    int playIndex;

    public TTSData(String guid, ArrayList<String> paragraphs, String headline, String imageUrl, int playIndex) {
        this.guid = guid;
        // The list object itself is stored, so changes made through getParagraphs or by the caller
        // are seen by every holder.
        this.paragraphs = paragraphs;
        this.headline = headline;
        this.imageUrl = imageUrl;
        this.playIndex = playIndex;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public ArrayList<String> getParagraphs() {
        return paragraphs;
    }

    public String getGuid() {
        return guid;
    }

    public String getHeadline() {
        return headline;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }
}
