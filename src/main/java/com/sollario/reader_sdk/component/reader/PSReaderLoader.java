/*
 * Opens a reader on an edition, either as a fragment in a given activity or by starting a reader
 * activity. The edition and its options are handed to the activity through the courier manager.
 * The id, JSON and page-id entry points each produce a ReaderEdition and then call the main
 * loadEdition. Those entry points pass no activity, so they always start an activity. Failures
 * reach the listener as a ContentException, if a listener is given.
 */
package com.sollario.reader_sdk.component.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.descriptor.ArgDescriptor;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.reader.IEditionReader;
import com.sollario.reader_sdk.fragment.reader.PSEditionReader;
import com.sollario.reader_sdk.fragment.reader.PSReader;

import org.json.JSONObject;

import java.util.List;

/**
 * Opens the reader on an edition: in a reader activity (the options' activity class; the edition reader, or the
 * article reader for "popup" pages), or, given an activity and no activity class, as a fragment in that activity.
 */
public class PSReaderLoader {

    private static final String TAG = "PS_" + PSReaderLoader.class.getSimpleName();

    /**
     * Takes the fragment path only when an activity is given and the options name no activity
     * class. Otherwise it builds an Intent and starts an activity.
     */
    public void loadEdition(Context context, AppCompatActivity activity, FragmentManager fragmentManager, ReaderEdition edition,
                            ContentOptions options, ReaderLoadListener listener) {
        try {
            ReaderManager readerManager = ReaderManager.getInstance();
            if (activity != null && options.activityClass == null) {
                Class<?> fragmentClass = options.fragmentClass != null ? options.fragmentClass : PSEditionReader.class;
                // The class must have a public no-argument constructor and extend PSReader.
                // Otherwise the exception is caught below and reported as EXCEPTION.
                PSReader<?> reader = (PSReader<?>) fragmentClass.newInstance();
                reader.setLoadListener(listener);
                // Only readers that implement IEditionReader receive the edition and the options.
                if (reader instanceof IEditionReader) {
                    ((IEditionReader<?>) reader).updateEdition(edition, options);
                }
                FragmentManager manager = fragmentManager != null ? fragmentManager : activity.getSupportFragmentManager();
                // A layoutId of 0 falls back to the SDK's own reader_fragment_target container.
                int containerId = options.layoutId != 0 ? options.layoutId : R.id.reader_fragment_target;
                // Added to the back stack, so Back pops the reader off and shows what it replaced.
                manager.beginTransaction().replace(containerId, reader).addToBackStack(null).commit();
                return;
            }

            Class<?> activityClass = options.activityClass;
            if (activityClass == null) {
                // With no class given, pages of type "popup" open in the popup container activity;
                // any other type opens in the reader container.
                activityClass = "popup".equals(options.pageType) ? PSPopupContainerActivity.class : PSReaderContainerActivity.class;
            }
            Intent intent = new Intent(context, activityClass);
            intent.putExtra(ArgDescriptor.ARG_PAGE_ID, options.pageId);
            intent.putExtra(ArgDescriptor.ARG_PAGE_TYPE, options.pageType);
            // The edition is passed under its edition guid. The options are passed under that guid
            // plus "_options", with ARG_CONTENT_OPTIONS as the extra.
            readerManager.getCourierManager().passObjectViaIntent(intent, edition, edition.getEditionGuid());
            readerManager.getCourierManager().passObjectViaIntent(intent, options, edition.getEditionGuid() + "_options", ArgDescriptor.ARG_CONTENT_OPTIONS);
            // Starting an activity from a context that is not an Activity requires the new-task
            // flag.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Without a listener, the failure is dropped.
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Fetches the edition with this id, then opens it.
     */
    public void loadEdition(Context context, String editionId, ContentOptions options, ReaderLoadListener listener) {
        // The edition arrives through the content manager's callback.
        ReaderManager.getInstance().getContentManager().getEdition(editionId, options, new IContentManager.IContentListener<ReaderEdition>() {
            @Override
            public void deliverContent(ReaderEdition edition) {
                // Posted to the main thread, where fragment transactions and starting an activity
                // belong. The null activity always sends it down the activity path.
                PSThreadManager.getInstance().submitOnUiThread(() -> loadEdition(context, null, null, edition, options, listener));
            }

            @Override
            public void failed(ContentException e) {
                if (listener != null) {
                    listener.failed(e);
                }
            }
        });
    }

    /**
     * Opens the edition given as an edition feed.
     */
    public void loadJson(Context context, JSONObject json, ContentOptions options, ReaderLoadListener listener) {
        Feed feed = new Feed();
        feed.setContent(json.toString());
        // The parser manager returns null when parsing fails. With a null page number, the
        // parser's single-argument parse is used.
        Object edition = ReaderManager.getInstance().getParserManager().parse(new ReaderEditionParser(feed), json, null);
        if (edition instanceof ReaderEdition) {
            loadEdition(context, null, null, (ReaderEdition) edition, options, listener);
        } else if (listener != null) {
            listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
        }
    }

    /**
     * Opens the edition of the first of these pages at that page.
     */
    public void loadPageIds(Context context, List<String> pageIds, ContentOptions options, ReaderLoadListener listener) {
        // A null or empty list fails with INVALID_PAGES before any lookup.
        if (pageIds == null || pageIds.isEmpty()) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
            }
            return;
        }
        // Only the first page id is looked up; the rest are ignored.
        ReaderManager.getInstance().getContentManager().getPageFromDb(pageIds.get(0), new IContentManager.IContentListener<BaseReaderPage>() {
            @Override
            public void deliverContent(BaseReaderPage page) {
                // Writes the page id into the caller's options object, so the reader opens at that
                // page.
                options.pageId = page.getId();
                // Chains to the id loader, which fetches the page's edition before opening it.
                loadEdition(context, page.getEditionGuid(), options, listener);
            }

            @Override
            public void failed(ContentException e) {
                if (listener != null) {
                    listener.failed(e);
                }
            }
        });
    }
}
