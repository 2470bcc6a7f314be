/*
 * Changes how the base page fragment gets its data: cached entries become ByteContent instead of
 * Feed, and a cache miss is fetched with the content manager's getImage call, which delivers
 * ByteContent. Delivered content is posted to the UI thread and dropped if the fragment is no
 * longer usable. Failures go to onPageLoadFailed, which shows the error card.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import com.pdftron.pdf.PDFDoc;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

/**
 * A PDF page (or spread) of the edition reader; its PDF is fetched as bytes.
 */
public class PSPdfPageFragment extends PdfPageFragment {

    /**
     * No decryption key is available to the reader, so encrypted documents can't be opened.
     */
    @Override
    public boolean decryptPdfDoc(PDFDoc doc, String password) {
        return false;
    }

    @Override
    public boolean decrypt() {
        // Passes no password, so the result is whatever decryptPdfDoc returns; here that is false.
        return decryptPdfDoc(mPdfDoc, null);
    }

    @Override
    protected SimpleContent<?> createContent(CachedObject cachedObject) {
        // The cached bytes are kept as raw bytes rather than parsed as a feed.
        return new ByteContent(cachedObject);
    }

    @Override
    protected void downloadPageContent(String url) {
        mReaderManager.getContentManager().getImage(url, new ContentOptions(), new IContentManager.IContentListener<ByteContent>() {
            @Override
            public void deliverContent(ByteContent content) {
                PSThreadManager.getInstance().submitOnUiThread(() -> {
                    if (usable()) {
                        loadPageContent(content);
                    }
                });
            }

            @Override
            public void failed(ContentException e) {
                onPageLoadFailed(e);
            }
        });
    }
}
