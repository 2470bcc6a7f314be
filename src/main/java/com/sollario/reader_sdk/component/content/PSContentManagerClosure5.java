package com.sollario.reader_sdk.component.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.parser.config.ConfigParser;

/**
 * An event listener fired when looking for a config; it parses the feed, records where the
 * config came from and passes it on to the chained callback.
 */
class PSContentManagerClosure5 implements IContentManager.IContentListener<Feed> {

    final String scheme;
    final PSContentManager contentManager;
    final String configEndpointString;
    final IContentManager.IContentListener contentListener;

    /**
     * Create a new config listener
     * @param contentManager Instance of psContentManager
     * @param configEndpointString The string URI from where the call was made
     * @param scheme The scheme of the endpoint, deciding between url and content directory
     * @param callback A callback receiving the parsed config or the failure
     */
    PSContentManagerClosure5(PSContentManager contentManager, String configEndpointString, String scheme, IContentManager.IContentListener callback){
        this.contentManager = contentManager;
        this.configEndpointString = configEndpointString;
        this.scheme = scheme;
        this.contentListener = callback;
    }

    @Override
    public void deliverContent(Feed feed) {
        ConfigParser configParser = new ConfigParser();
        Object config = contentManager.mParserManager.parse(configParser, feed.getContent(), null);
        if(config instanceof PSConfig){
            PSConfig psConfig = (PSConfig)config;

            if(!TextUtils.isEmpty(feed.getUrl())){
                psConfig.setUrl(feed.getUrl());
            }else if(!TextUtils.isEmpty(configEndpointString)){
                if(!TextUtils.isEmpty(scheme) && scheme.startsWith("http")){
                    psConfig.setUrl(configEndpointString);
                }else{
                    psConfig.setContentDir(configEndpointString);
                }
            }
            contentListener.deliverContent(psConfig);
        }else{
            contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
        }
    }

    @Override
    public void failed(final ContentException contentException) {
        contentListener.failed(contentException);
    }
}
