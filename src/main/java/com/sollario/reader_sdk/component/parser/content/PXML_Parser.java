package com.sollario.reader_sdk.component.parser.content;

import android.text.TextUtils;
import android.util.Xml;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a page's XML (pxml): the links on the page as media objects, e.g.
 * {@code <page width="1000" height="1400"><link type="popup" id="a1" url="a1.json" x="100" y="200" width="300" height="100"/></page>}.
 * Positions are turned into fractions of the page size (the given size, else the page's attributes).
 */
public class PXML_Parser extends BasicParser<List<MediaObject>> {

    private final String mEditionGuid;
    private final Integer mPageWidth;
    private final Integer mPageHeight;
    private final String mBaseUrl;

    /**
     * @param pEditionGuid the edition the page belongs to
     * @param pPageWidth   the page width the positions are given in, or null to take the page's
     * @param pPageHeight  the page height the positions are given in, or null to take the page's
     * @param pBaseUrl     the url relative link urls are resolved against, or null to keep them as they are
     */
    public PXML_Parser(String pEditionGuid, Integer pPageWidth, Integer pPageHeight, String pBaseUrl) {
        mEditionGuid = pEditionGuid;
        mPageWidth = pPageWidth;
        mPageHeight = pPageHeight;
        mBaseUrl = pBaseUrl;
    }

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public List<MediaObject> parse(Object pReaderStream) {
        List<MediaObject> results = null;

        super.parse(pReaderStream);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(mXmlString));

            results = new ArrayList<>();
            float width = mPageWidth != null ? mPageWidth : 1;
            float height = mPageHeight != null ? mPageHeight : 1;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("page".equals(parser.getName())) {
                    if (mPageWidth == null) width = attr(parser, "width", 1);
                    if (mPageHeight == null) height = attr(parser, "height", 1);
                } else if ("link".equals(parser.getName())) {
                    MediaObject mediaObject = new MediaObject();
                    mediaObject.type = parser.getAttributeValue(null, "type");
                    mediaObject.id = parser.getAttributeValue(null, "id");
                    mediaObject.editionGuid = mEditionGuid;
                    mediaObject.url = resolve(parser.getAttributeValue(null, "url"));
                    mediaObject.x = attr(parser, "x", 0) / width;
                    mediaObject.y = attr(parser, "y", 0) / height;
                    mediaObject.width = attr(parser, "width", 0) / width;
                    mediaObject.height = attr(parser, "height", 0) / height;
                    results.add(mediaObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            results = mDefault;
        }
        mResult = results;
        return mResult;
    }

    /* -------------------------------------
     *             Utils
     * -------------------------------------
     */

    private float attr(XmlPullParser parser, String name, float fallback) {
        String value = parser.getAttributeValue(null, name);
        return TextUtils.isEmpty(value) ? fallback : Float.parseFloat(value);
    }

    private String resolve(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mBaseUrl)) {
            return url;
        }
        return URI.create(mBaseUrl).resolve(url).toString();
    }
}
