/*
 * Fills a ReaderEdition from the JSON root, taking the fallback guid, url and cache flag from the
 * Feed, then the optional sections and the required pages. Any exception is printed and the whole
 * edition is replaced by mDefault, so a partial edition is never returned. Such an exception comes
 * from a missing "pages" array, a page without "guid", a section without "startPage" or an
 * unreadable "lastModified".
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.parser.BasicParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an edition feed (its pages, or for an edition's popup list its articles) into a
 * ReaderEdition. The format is written down in README ("Edition feed").
 */
public class ReaderEditionParser extends BasicParser<ReaderEdition> {

    private final Feed mFeed;

    public ReaderEditionParser(Feed pFeed) {
        mFeed = pFeed;
    }

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public ReaderEdition parse(Object pReaderStream) {
        ReaderEdition results = null;

        super.parse(pReaderStream);
        try {
            results = new ReaderEdition();

            results.setEditionGuid(mRootJson.optString("guid", mFeed.getId()));
            results.setUrl(mFeed.getUrl());
            results.setIsFromCache(mFeed.isFromCache());
            results.setPublicationId(mRootJson.optString("pubGuid", null));
            results.setName(mRootJson.optString("name", null));
            results.setDisplayName(results.getName());
            results.setPublicationName(mRootJson.optString("publicationName", null));
            results.setDate(mRootJson.optString("date", null));
            results.setZipUrl(mRootJson.optString("zipUrl", null));
            results.setPopupListUrl(mRootJson.optString("popupListUrl", null));
            // Read before the pages because parsePage copies this flag, and the guid and
            // publication id above, onto each page; optBoolean gives false when the key is absent.
            results.setIsEncrypted(mRootJson.optBoolean("isEncrypted"));

            String lastModified = mRootJson.optString("lastModified", null);
            if (lastModified != null) {
                results.setLastModifiedString(lastModified);
                // Instant.parse expects ISO-8601 instant text; text it cannot read throws and
                // fails the whole parse.
                results.setLastModified(Instant.parse(lastModified).toEpochMilli());
            }

            JSONArray sectionsJson = mRootJson.optJSONArray("sections");
            if (sectionsJson != null) {
                List<ReaderSection> sections = new ArrayList<>();
                for (int i = 0; i < sectionsJson.length(); i++) {
                    JSONObject j = sectionsJson.getJSONObject(i);
                    ReaderSection section = new ReaderSection();
                    section.name = j.optString("name", null);
                    section.startPage = j.getInt("startPage");
                    // The target is the start page as text, e.g. startPage 5 gives target "5".
                    section.target = String.valueOf(section.startPage);
                    sections.add(section);
                }
                results.setSections(sections);
            }

            List<ReaderPage> pages = new ArrayList<>();
            // getJSONArray makes "pages" required, unlike the sections.
            JSONArray pagesJson = mRootJson.getJSONArray("pages");
            for (int i = 0; i < pagesJson.length(); i++) {
                pages.add(parsePage(pagesJson.getJSONObject(i), results));
            }
            results.setPages(pages);
            // An absent pageCount falls back to the number of pages parsed, e.g. 12 entries give
            // 12.
            results.setPageCount(mRootJson.optInt("pageCount", pages.size()));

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

    protected ReaderPage parsePage(JSONObject json, ReaderEdition edition) throws Exception {
        // Builds one page from its JSON and the edition's already-set guid, publication id,
        // encryption and cache flag; protected so a subclass can change how pages are read.
        ReaderPage page = new ReaderPage();
        // guid is required; getString throws and the caller's catch drops the whole edition.
        page.setId(json.getString("guid"));
        page.setEditionGuid(edition.getEditionGuid());
        page.setPubGuid(edition.getPublicationId());
        page.setPageType(json.optString("pageType", "normal"));
        page.setContentType(json.optString("contentType", null));
        // optInt gives 0 for an absent pageNum or parentPage, so 0 cannot be told apart from a
        // missing value.
        page.setPageNum(json.optInt("pageNum"));
        page.setParentPage(json.optInt("parentPage"));
        page.setDisplayName(json.optString("name", null));
        page.setUrl(json.optString("url", null));
        page.setThumbnailUrl(json.optString("thumbnailUrl", null));
        page.setIosPid(json.optString("iosPid", null));
        page.setIsEncrypted(edition.isEncrypted());
        page.setIsFromCache(edition.isFromCache());
        return page;
    }
}
