package com.sollario.reader_sdk.component.object.content;

/**
 * A piece of reader content (edition, page, feed, config ...), where it lives and its state.
 */
public interface IContent {

    boolean addContent(IContent content);

    String getContentDir();

    String getContentType();

    String getDisplayName();

    String getFileName();

    String getFullPath();

    String getId();

    String getKey();

    String getPageType();

    String getUrl();

    boolean hasContent();

    boolean isBookmarked();

    boolean isDownloaded();

    boolean isEncrypted();

    boolean isFromCache();

    boolean isFromZip();
}
