/*
 * Holds the parts of an article that the reader renders as a popup, each as a plain string behind
 * a getter and setter. Nothing here checks, derives or defaults them, so any of them is null until
 * it is set.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * An article (popup) as the reader shows it: headline, HTML body, image and share link.
 */
public class PopupContentObject extends BaseContent {

    private String mHeadline;
    /**
     * Kept exactly as given; nothing here parses or escapes the HTML.
     */
    private String mBody;
    private String mImageUrl;
    private String mShareLink;

    public String getHeadline() {
        return mHeadline;
    }

    public void setHeadline(String headline) {
        this.mHeadline = headline;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public void setShareLink(String shareLink) {
        this.mShareLink = shareLink;
    }
}
