package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

/**
 * The urls of the publisher's content server.
 */
public interface IEndpointManager {

    /** Where the api key is checked. */
    Uri getInitEndpoint();

    Uri getConfigEndpoint();

    /** The config of the edition's publication. */
    Uri getConfigEndpoint(ReaderEdition edition);

    /** The edition feed. */
    Uri getEditionEndpoint(String editionGuid);

    /** The publication's editions (a list of edition feeds), newest first. */
    Uri getPublicationEndpoint(String publicationGuid);

    Uri getPdfEndpoint(BaseReaderPage page);

    Uri getPageJpgEndpoint(String iosPid);

    /** The page's overlays (page XML). */
    Uri getPXMLEndpoint(BaseReaderPage page);

    Uri getImageByPnumEndpoint(String editionGuid, String pageNum, String height);

    /** The public link to a page of an edition. */
    Uri getShareLink(String editionGuid, int pageNum);
}
