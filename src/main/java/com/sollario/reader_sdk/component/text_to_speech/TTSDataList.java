/*
 * Wraps a list of TTSData so it can be passed wherever an IContent is expected. Only ttsData
 * carries data, and it is null until setTtsData is called. Every IContent method returns null or
 * false, so addContent accepts nothing and the object reports no content, path, id or URL.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import com.sollario.reader_sdk.component.object.content.IContent;

import java.util.List;

public class TTSDataList implements IContent {

    /**
     * Package-visible, so other classes in this package can also read or replace the list
     * directly.
     */
    List<TTSData> ttsData;

    public List<TTSData> getTtsData() {
        return ttsData;
    }

    public void setTtsData(List<TTSData> ttsData) {
        this.ttsData = ttsData;
    }

    /**
     * Returning false reports that the given content was not added; the list changes only through
     * setTtsData.
     */
    @Override
    public boolean addContent(IContent content) {
        return false;
    }

    @Override
    public String getContentDir() {
        return null;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public String getFullPath() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getPageType() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    @Override
    public boolean isBookmarked() {
        return false;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isFromCache() {
        return false;
    }

    @Override
    public boolean isFromZip() {
        return false;
    }
}
