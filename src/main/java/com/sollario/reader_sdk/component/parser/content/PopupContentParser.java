/*
 * Builds a PopupContentObject whose id and url first come from the Feed, so the HTML case keeps
 * them. The JSON root is tried before the XML string, so JSON wins when both are set.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

/**
 * Reads an article feed: JSON {"guid", "headline", "body", "imageUrl", "shareLink"},
 * or a plain HTML page, which becomes the body.
 */
public class PopupContentParser extends BasicParser<PopupContentObject> {

    private final Feed mFeed;

    public PopupContentParser(Feed pFeed) {
        mFeed = pFeed;
    }

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public PopupContentObject parse(Object pReaderStream) {
        PopupContentObject results = null;

        super.parse(pReaderStream);
        try {
            results = new PopupContentObject();
            results.setId(mFeed.getId());
            results.setUrl(mFeed.getUrl());
            results.setPageType("popup");

            if (mRootJson != null) {
                results.setId(mRootJson.optString("guid", mFeed.getId()));
                results.setHeadline(mRootJson.optString("headline", null));
                // body is required: getString throws when it is missing, and the catch below
                // returns mDefault instead of a half-filled article.
                results.setBody(mRootJson.getString("body"));
                results.setImageUrl(mRootJson.optString("imageUrl", null));
                results.setShareLink(mRootJson.optString("shareLink", null));
            } else if (mXmlString != null) {
                results.setBody(mXmlString);
            } else {
                throw new IllegalArgumentException("not an article");
            }
            // On the HTML path no headline is set here, so the display name is whatever the new
            // object's headline starts as.
            results.setDisplayName(results.getHeadline());

        } catch (Exception e) {
            e.printStackTrace();
            results = mDefault;
        }
        mResult = results;
        return mResult;
    }
}
