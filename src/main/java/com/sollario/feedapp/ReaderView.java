/*
 * Provides a Flutter PlatformView that shows a TextView and also drives the reader SDK. The
 * constructor wires a "ReaderView" method channel to this object and starts a chain of
 * asynchronous loads. The chain fetches the config, applies a default item state read from the
 * asset "defaultState.json", fetches the publication named by the config, and then loads the
 * reader with its first edition. Failures at each stage go to one shared ReaderLoadListener. Over
 * the channel only "setText" is handled, and it replaces the text shown in the view.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;

public class ReaderView implements PlatformView, MethodChannel.MethodCallHandler {
    /**
     * The only view handed to Flutter. The reader SDK load does not change it.
     */
    private final TextView textView;
    private final MethodChannel methodChannel;
    /**
     * Created in the constructor, so posted work runs on that thread's looper.
     */
    private Handler mHandler;
    private ProgressBar mProgressBar;
    /**
     * Shared failure sink for the config, publication and reader-load stages. It is assigned in
     * setupComponents before any request is made.
     */
    private ReaderLoadListener mReaderLoadListener;
    private Context contxt;
    private ReaderManager mReaderManager;
    private ReaderEdition mEdition;

    ReaderView(Context ctx, BinaryMessenger messenger, int id) {
        textView = new TextView(ctx);
        textView.setText("Hello");

        methodChannel = new MethodChannel(messenger, "ReaderView");
        methodChannel.setMethodCallHandler(this);
        mHandler = new Handler();

        mReaderManager = ReaderManager.getInstance();
        mReaderManager.getClassManager();
        contxt = ctx;
        // Runs last, so contxt and mReaderManager are already set before any listener that uses
        // them can fire.
        setupComponents();
    }

    private void setupComponents(){
        try{
            mReaderLoadListener = new ReaderLoadListener() {
                @Override
                public void loaded() {}
                @Override
                public void failed(ContentException e) {
                    // Load failures are currently not reported
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            };

            // First stage, called with the config once getConfig returns. The default item state
            // is set before setConfig. The publication request is built only afterwards, because
            // its options read the reader's uniqueId from the config that was just stored.
            IContentManager.IContentListener configListener = new IContentManager.IContentListener<PSConfig>() {
                @Override
                public void deliverContent(PSConfig psConfig) {
                    String defaultOptionsJSON = FileManipUtils.loadAssetTextAsString(contxt, "defaultState.json");
                    Object obj = mReaderManager.getParserManager().parse(new ConfigItemStateParser(), defaultOptionsJSON, null);
                    // If the asset does not parse to a PSConfigItemState, the default state is
                    // left as it was.
                    if(obj instanceof PSConfigItemState){
                        PSConfigItemState options = (PSConfigItemState) obj;
                        mReaderManager.getConfigManager().setDefaultConfigItemState(options);
                    }
                    mReaderManager.getConfigManager().setConfig(psConfig);

                    IContentManager.IContentListener listener = new IContentManager.IContentListener<ReaderPublication>() {
                        @Override
                        public void deliverContent(final ReaderPublication publication) {
                            if (publication != null) {
                                List<ReaderEdition> editions = publication.getEditions();
                                // Only the first edition is loaded. A null publication, a null or
                                // empty edition list, or a null first edition ends the chain with
                                // no failure reported.
                                if (editions != null && editions.size() > 0) {
                                    ReaderEdition edition = editions.get(0);
                                    if (edition != null) {
                                        mReaderManager.loadReader(contxt, null, edition, new ReaderLoadListener() {
                                            @Override
                                            public void loaded() {
                                            }

                                            @Override
                                            public void failed(ContentException e) {
                                                mReaderLoadListener.failed(e);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void failed(ContentException e) {
                            mReaderLoadListener.failed(e);
                        }
                    };
                    ContentOptions options = PSUtils.createDefaultPublicationContentOptions(mReaderManager.getConfigManager().getConfig().reader.getSettings().uniqueId);
                    mReaderManager.getContentManager().getPublication(options, listener);

                }

                @Override
                public void failed(ContentException e) {
                    mReaderLoadListener.failed(e);
                }
            };

            // Starts the chain by requesting the config under the id "test".
            mReaderManager.getContentManager().getConfig("test", configListener);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the TextView, not any view from the reader SDK.
     */
    @Override
    public View getView() {
        return textView;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Exceptions here are only logged; the default branch answers notImplemented.
        try{
            switch (methodCall.method) {
                case "setText":
                    setText(methodCall, result);
                    break;
                default:
                    result.notImplemented();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A non-String argument makes the cast fail. That is logged, the text stays unchanged, and the
     * call still replies success with null.
     */
    private void setText(MethodCall methodCall, MethodChannel.Result result) {
        try{
            String text = (String) methodCall.arguments;
            textView.setText(text);
        }catch(Exception exc){
            exc.printStackTrace();
        }

        result.success(null);
    }

    @Override
    public void dispose() {

    }
}
