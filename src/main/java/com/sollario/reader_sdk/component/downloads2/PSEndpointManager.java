/*
 * Builds the content server's urls from string resources of the application context held by
 * ReaderManager, which must be set up first. Each method reads its template afresh and swaps in
 * the given values with String.replace, which replaces every occurrence and throws when a value is
 * null; values are inserted as they are, without encoding, before Uri.parse.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

/**
 * The content server's urls, from the urls_reader_* settings ({EDITIONGUID}, {PUBGUID} ... filled in).
 */
public class PSEndpointManager implements IEndpointManager {

    public static String BASE_HTTPS = "https://";

    /**
     * Takes a string resource id, not a key name.
     */
    protected String url(int setting) {
        return ReaderManager.getInstance().getApplicationContext().getString(setting);
    }

    @Override
    public Uri getInitEndpoint() {
        return Uri.parse(url(R.string.urls_reader_init));
    }

    @Override
    public Uri getConfigEndpoint() {
        return Uri.parse(url(R.string.urls_reader_config));
    }

    @Override
    public Uri getConfigEndpoint(ReaderEdition edition) {
        // With no edition or no publication id the general config url is used instead.
        if (edition == null || edition.getPublicationId() == null) {
            return getConfigEndpoint();
        }
        return Uri.parse(url(R.string.urls_reader_configPublication).replace("{PUBGUID}", edition.getPublicationId()));
    }

    @Override
    public Uri getEditionEndpoint(String editionGuid) {
        return Uri.parse(url(R.string.urls_reader_edition).replace("{EDITIONGUID}", editionGuid));
    }

    @Override
    public Uri getPublicationEndpoint(String publicationGuid) {
        return Uri.parse(url(R.string.urls_reader_publication).replace("{PUBGUID}", publicationGuid));
    }

    @Override
    public Uri getPdfEndpoint(BaseReaderPage page) {
        return Uri.parse(url(R.string.urls_reader_pdf).replace("{EDITIONGUID}", page.getEditionGuid())
                .replace("{IOSPID}", page.getIosPid()));
    }

    @Override
    public Uri getPageJpgEndpoint(String iosPid) {
        return Uri.parse(url(R.string.urls_reader_pageJpg).replace("{IOSPID}", iosPid));
    }

    @Override
    public Uri getPXMLEndpoint(BaseReaderPage page) {
        return Uri.parse(url(R.string.urls_reader_pxml).replace("{EDITIONGUID}", page.getEditionGuid())
                .replace("{IOSPID}", page.getIosPid()));
    }

    @Override
    public Uri getImageByPnumEndpoint(String editionGuid, String pageNum, String height) {
        // pageNum and height go into the url exactly as given.
        return Uri.parse(url(R.string.urls_reader_imageByPnum).replace("{EDITIONGUID}", editionGuid)
                .replace("{PNUM}", pageNum).replace("{HEIGHT}", height));
    }

    @Override
    public Uri getShareLink(String editionGuid, int pageNum) {
        // The page number is turned into its decimal text before insertion.
        return Uri.parse(url(R.string.urls_reader_shareLink).replace("{EDITIONGUID}", editionGuid)
                .replace("{PNUM}", String.valueOf(pageNum)));
    }
}
