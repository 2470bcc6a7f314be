package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

class PSContentManagerClosure2 implements IDownloadsManager.IDownloaderWithProgressListener {

    final PSContentManager contentManager;

    PSContentManagerClosure2(PSContentManager contentManager){
        this.contentManager = contentManager;
    }

    @Override
    public void progressUpdate(String requestId, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> request) {
        try{
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
            if(contentListener instanceof IContentManager.IContentProgressListener){
                IContentManager.IContentProgressListener progressListener = (IContentManager.IContentProgressListener) contentListener;
                progressListener.progressUpdate(requestId, progress, state);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void downloadComplete(String requestId, CachedObject CachedObject, GenericRequest<?> Request) {
        try{
            ByteContent byteContent = new ByteContent(CachedObject);
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
            if(contentListener != null){
                contentListener.deliverContent(byteContent);
            }
            contentManager.removeContentListener(requestId, this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void failed(String requestId, GenericRequest<?> mRequest, final ContentException exception) {
        try{
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
            if(contentListener != null){
                contentListener.failed(exception);
            }
            contentManager.removeContentListener(requestId, this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
