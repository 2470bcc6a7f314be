package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;

import java.util.List;

class PSContentManagerClosure8 implements IContentManager.IContentListener<Feed> {

    final String editionGuid;
    final ContentOptions options;
    final PSContentManager contentManager;
    final IContentManager.IContentListener contentListener;

    PSContentManagerClosure8(final PSContentManager contentManager, final String guid,
                          final ContentOptions options,
                          final IContentManager.IContentListener callback){
        this.contentManager = contentManager;
        this.editionGuid = guid;
        this.options = options;
        this.contentListener = callback;
    }

    @Override
    public void deliverContent(Feed feed) {
        try {
            feed.setId(editionGuid);
            Object parsedEdition = contentManager.mParserManager.parse(new ReaderEditionParser(feed), feed.getContent(), null);
            if (parsedEdition instanceof ReaderEdition) {
                ReaderEdition readerEdition = (ReaderEdition)parsedEdition;
                ReaderEdition useEdition = null;

                if(feed.isFromCache()){
                    useEdition = contentManager.mContentDao.getEditionWithPages(readerEdition.getId(), options.pageType);
                    if(useEdition != null){
                        useEdition.addContent(readerEdition);
                    }
                }
                if(useEdition == null){
                    useEdition = readerEdition;
                }

                List<BaseReaderPage> readerPages = useEdition.getPages();
                if(useEdition != null && readerPages != null){
                    if(readerPages != null){
                        for(BaseReaderPage page : readerPages){
                            page.setIsFromCache(useEdition.isFromCache());
                        }
                    }

                    if(options != null) {
                        if(options.bookmarked != null){
                            useEdition.setIsBookmarked(options.bookmarked);
                        }
                        if(options.downloaded != null){
                            useEdition.setIsDownloaded(options.downloaded);
                        }
                    }

                    // Save our edition and page in the database if necessary
                    contentManager.insertEditionIfNeeded(useEdition, readerPages, options.pageType, contentListener);

                    if(options.pageType.equals("popup")){
                        // Download the article data for popup pages
                        contentManager.downloadEditionArticles(editionGuid, options, useEdition, readerPages, contentListener);
                    }else{
                        contentListener.deliverContent(useEdition);
                    }
                }else{
                    contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void failed(final ContentException contentException) {
        if(contentListener != null){
            contentListener.failed(contentException);
        }
    }
}
