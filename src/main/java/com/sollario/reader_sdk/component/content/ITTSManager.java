/*
 * Declares how text-to-speech audio is saved, removed, checked by file name and listed. Saving and
 * removal report their results through content listeners.
 */
package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataList;

import java.util.List;

/**
 * Keeps the articles saved for listening (text to speech) on the device.
 */
public interface ITTSManager {

    void saveTTSAudio(TTSData ttsData, IContentManager.IContentListener<IContent> callback);

    void removeTTSAudio(String fileName, IContentManager.IContentListener<IContent> callback);

    boolean isTTSAudioSaved(String fileName);

    /**
     * Both returns a list and takes a callback for a TTSDataList result.
     */
    List<TTSData> getAllSavedTTS(IContentManager.IContentListener<TTSDataList> callback);
}
