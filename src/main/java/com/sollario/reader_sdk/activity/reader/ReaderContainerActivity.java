/*
 * Hosts one edition's reader fragment and turns the config's bar and menu buttons into actions.
 * onCreate runs in a fixed order: it secures the window if screenshots are barred and inflates the
 * subclass layout. It then reads the edition and options from the intent, or after recreation from
 * the file written in onSaveInstanceState. Next it builds the bars, registers with the action
 * manager and the kill broadcast, and adds the fragment last. Button taps send an Action through
 * the action manager, and handleAction carries out the actions this screen can do itself.
 */
package com.sollario.reader_sdk.activity.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.BaseActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.reader.IEditionReader;
import com.sollario.reader_sdk.fragment.reader.PSEditionReader;
import com.sollario.reader_sdk.fragment.reader.PSReader;
import com.sollario.reader_sdk.util.Consts;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The activity that hosts a reader fragment ({@link PSReader}) for the edition handed to it (courier
 * "arg_courier_id", options "arg_content_options"), with the config's navigation bars and menus around it. It
 * listens to the action manager while it is in front, and closes when the reader is killed (ReaderManager.killReader).
 */
public abstract class ReaderContainerActivity extends BaseActivity implements IActionListener {

    /**
     * Also used as the source of the actions and content exceptions created here.
     */
    private static final String TAG = "PS_" + ReaderContainerActivity.class.getSimpleName();

    /**
     * Set first thing in onCreate; every other method here relies on it being non-null.
     */
    public ReaderManager mReaderManager;
    /**
     * The options the fragment is opened with. loadContent makes a default when none came, and a
     * restored edition gets isRenewal set.
     */
    protected ContentOptions mInitialContentOptions;
    /**
     * The edition shown; if it is still null when loadContent runs, the load listener hears
     * INVALID_EDITION and the screen closes.
     */
    protected ReaderEdition mCurrentEdition;
    /**
     * Created in loadContent and null before that or if creation failed, which is why every use
     * checks it.
     */
    protected PSReader<?> mReaderFragment;

    /**
     * Registered in onCreate and unregistered in onDestroy, so only a live instance finishes on
     * the reader-kill broadcast.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Must hold the containers looked up later: bars that are missing are skipped, and
     * reader_fragment_target is the fragment's default container.
     */
    public abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReaderManager.checkReaderManagerAlive(getApplication());
        mReaderManager = ReaderManager.getInstance();
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is added before setContentView, so the window is never shown without it; it
        // keeps this window out of screenshots and screen recordings.
        if (!mReaderManager.allowScreenshots()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(getLayout());
        setupArguments();
        // Only when the intent gave no edition and this is a recreation is the edition read back
        // from the renewal file; a result of another type is ignored.
        if (mCurrentEdition == null && savedInstanceState != null) {
            Object saved = ReaderManager.getSavedConfig(getRenewEditionFileName());
            if (saved instanceof ReaderEdition) {
                mCurrentEdition = (ReaderEdition) saved;
                if (mInitialContentOptions == null) {
                    mInitialContentOptions = new ContentOptions();
                }
                // Marks the edition as restored rather than freshly opened, on a new options
                // object if the intent gave none.
                mInitialContentOptions.isRenewal = true;
            }
        }
        setupViews();
        // Added here but heard only after enableObserver runs in onResume.
        mReaderManager.getActionManager().addObserver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mKillReceiver,
                new IntentFilter(mReaderManager.getBroadcastKillActivityAction()));
        // Runs last because it needs the layout, the edition and the options set above.
        loadContent();
    }

    /**
     * Takes the edition and its options out of the intent.
     */
    public void setupArguments() {
        Intent intent = getIntent();
        // Without an intent or a courier manager both fields stay null; loadContent then gets
        // default options but no edition.
        if (intent != null && mReaderManager.getCourierManager() != null) {
            // The one-argument call reads the edition under the courier's default key.
            Object edition = mReaderManager.getCourierManager().obtainObjectFromIntent(intent);
            if (edition instanceof ReaderEdition) {
                mCurrentEdition = (ReaderEdition) edition;
            }
            Object options = mReaderManager.getCourierManager().obtainObjectFromIntent(intent, "arg_content_options");
            if (options instanceof ContentOptions) {
                mInitialContentOptions = (ContentOptions) options;
            }
        }
    }

    /**
     * Builds the navigation bars and menus from the config.
     */
    public void setupViews() {
        PSConfigNavigationBar header = getConfigNavBar();
        PSConfigNavigationBar footer = getConfigFooterNavBar();
        // Each bar gets its left, middle and right items in that order; a config without items
        // adds nothing, and addItems hides a bar left empty.
        if (header != null && header.items != null) {
            addItems(R.id.psreader_header, header.items.left, header.items.middle, header.items.right);
        }
        if (footer != null && footer.items != null) {
            addItems(R.id.psreader_footer, footer.items.left, footer.items.middle, footer.items.right);
        }
        PSConfigMenu menu = getConfigMenu();
        PSConfigFloatingMenu floatingMenu = getConfigFloatingMenu();
        // The menu and floating menu share one container, with the menu items first.
        addItems(R.id.psreader_menu, menu != null && menu.items != null ? menu.items.items : null,
                floatingMenu != null && floatingMenu.items != null ? floatingMenu.items.items : null);
    }

    @SafeVarargs
    private final void addItems(int barId, List<PSConfigItem>... lists) {
        ViewGroup bar = findViewById(barId);
        if (bar == null) {
            return;
        }
        for (List<PSConfigItem> items : lists) {
            if (items == null) {
                continue;
            }
            for (PSConfigItem item : items) {
                TextView button = (TextView) getLayoutInflater().inflate(R.layout.psreader_bar_item, bar, false);
                // The guid serves as the text, the tag (so findViewWithTag can find the button)
                // and the accessibility description.
                button.setText(item.mGuid);
                button.setTag(item.mGuid);
                button.setContentDescription(item.mGuid);
                // The lambda captures this item, so each button sends its own.
                button.setOnClickListener(v -> onConfigItemClicked(item));
                bar.addView(button);
            }
        }
        bar.setVisibility(bar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A navigation bar or menu button was tapped: its state's action (named in camel case, e.g. "toggleTTSDialog"
     * for TOGGLE_TTS_DIALOG, with its args as parameters) goes to the action manager with the current page; a name
     * the reader doesn't know goes as NOT_SUPPORTED.
     */
    protected void onConfigItemClicked(PSConfigItem item) {
        PSConfigItemState state = item.getCurrentConfigItemState();
        if (state == null || state.action == null || !state.enabled) {
            return;
        }
        // Starts as NOT_SUPPORTED with the item's state as a param; a matching name replaces it.
        Action action = new Action(Action.ActionName.NOT_SUPPORTED, TAG, Action.ActionParam.STATE, item.getCurrentState());
        // Underscores are dropped and case is ignored, so "toggleTTSDialog" and TOGGLE_TTS_DIALOG
        // both become togglettsdialog. The loop checks every name, so if two match, the later one
        // wins.
        for (Action.ActionName name : Action.ActionName.values()) {
            if (name.name().replace("_", "").equalsIgnoreCase(state.action.name)) {
                action.setName(name);
            }
        }
        if (state.action.args != null) {
            // Arg keys are matched to ActionParam names the same way; a key that matches no param
            // is dropped.
            for (Map.Entry<String, Object> arg : state.action.args.entrySet()) {
                for (Action.ActionParam param : Action.ActionParam.values()) {
                    if (param.name().replace("_", "").equalsIgnoreCase(arg.getKey())) {
                        action.addParam(param, arg.getValue());
                    }
                }
            }
        }
        if (mReaderFragment != null) {
            // The fragment's default params go in first, then the current page's number, guid and
            // type.
            mReaderFragment.addDefaultParams(action);
            BaseReaderPage page = currentReaderPage();
            if (page != null) {
                action.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());
                action.addParam(Action.ActionParam.PAGE_GUID, page.getId());
                action.addParam(Action.ActionParam.PAGE_TYPE, page.getPageType());
            }
        }
        // Sent even when the name stayed NOT_SUPPORTED.
        mReaderManager.getActionManager().notify(action);
    }

    /**
     * Puts the reader fragment (the options' fragment class, an edition reader by default) for the edition into
     * the reader container.
     */
    public void loadContent() {
        try {
            if (mInitialContentOptions == null) {
                mInitialContentOptions = new ContentOptions();
            }
            if (mCurrentEdition == null) {
                if (ReaderManager.sReaderLoadListener != null) {
                    ReaderManager.sReaderLoadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
                finish();
                return;
            }
            // The options' fragment class wins; without one, an edition reader is used.
            Class<?> fragmentClass = mInitialContentOptions.fragmentClass != null ? mInitialContentOptions.fragmentClass : PSEditionReader.class;
            // newInstance needs a public no-argument constructor. A class without one, or one that
            // is not a PSReader, throws, and the catch below reports it.
            mReaderFragment = (PSReader<?>) fragmentClass.newInstance();
            mReaderFragment.setLoadListener(ReaderManager.sReaderLoadListener);
            // Only edition readers get the edition and options; other readers get just the load
            // listener.
            if (mReaderFragment instanceof IEditionReader) {
                ((IEditionReader<?>) mReaderFragment).updateEdition(mCurrentEdition, mInitialContentOptions);
            }
            // The options' layoutId is used only when it is non-zero and present in this layout;
            // otherwise, for example with 0, the fragment goes into reader_fragment_target.
            int containerId = mInitialContentOptions.layoutId != 0 && findViewById(mInitialContentOptions.layoutId) != null
                    ? mInitialContentOptions.layoutId : R.id.reader_fragment_target;
            getSupportFragmentManager().beginTransaction().replace(containerId, mReaderFragment).commit();
        } catch (Exception e) {
            // Any failure becomes an EXCEPTION content exception, and the activity stays open.
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public ReaderEdition getCurrentEdition() {
        return mCurrentEdition;
    }

    @Override
    public boolean handleAction(Action action) {
        if (action == null) {
            return false;
        }
        // Read once here but used only by OPEN_URI.
        Object uri = action.getParam(Action.ActionParam.URI);
        // Each case returns true even when it could do nothing, such as when there is no fragment
        // or page; names not listed return false.
        switch (action.getName()) {
            case CLOSE_VIEW:
                // Goes through the same back handling as the back key.
                onBackPressed();
                return true;
            case OPEN_PAGEBROWSER:
                if (mReaderFragment != null) {
                    mReaderFragment.showPageBrowser(R.id.pageBrowser_container);
                }
                return true;
            case PRINT_PAGE:
                Fragment pageFragment = currentPage();
                if (pageFragment instanceof PageFragment) {
                    ((PageFragment) pageFragment).printPage();
                }
                return true;
            case ADD_BOOKMARK:
                BaseReaderPage page = currentReaderPage();
                // Only a page that is not yet bookmarked is marked and stored, with no listener.
                if (page != null && !page.isBookmarked()) {
                    page.setIsBookmarked(true);
                    mReaderManager.getContentManager().updatePage(page, null);
                }
                return true;
            case REMOVE_BOOKMARK:
                BaseReaderPage bookmarked = currentReaderPage();
                if (bookmarked != null && bookmarked.isBookmarked()) {
                    // releaseContent is true, so the page's files may leave the saved folder
                    // unless the edition or page is downloaded.
                    mReaderManager.getBookmarkManager().removeBookmarks(Collections.singletonList(bookmarked), mCurrentEdition, true);
                }
                return true;
            case OPEN_URI:
                // Non-string or empty URIs are ignored; startActivity throws
                // ActivityNotFoundException if no app handles ACTION_VIEW for it.
                if (uri instanceof String && !TextUtils.isEmpty((String) uri)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) uri)));
                }
                return true;
        }
        return false;
    }

    /**
     * @return the page fragment the reader shows now, or null
     */
    protected Fragment currentPage() {
        if (mReaderFragment == null || mReaderFragment.getPagesAdapter() == null) {
            return null;
        }
        return mReaderFragment.getPagesAdapter().getExistingFragment(mReaderFragment.getCurrentPageIndex());
    }

    /**
     * @return the page (the first of a spread) the reader shows now, or null
     */
    protected BaseReaderPage currentReaderPage() {
        // The index is checked against the group count, so index 5 with 5 groups gives null rather
        // than an exception.
        if (mReaderFragment == null || mReaderFragment.getPageGroups() == null
                || mReaderFragment.getCurrentPageIndex() >= mReaderFragment.getPageGroups().size()) {
            return null;
        }
        return mReaderFragment.getPageGroups().get(mReaderFragment.getCurrentPageIndex()).getPage(0);
    }

    /**
     * The getConfig methods ask the config manager on every call; subclasses can override them to
     * use other config sections.
     */
    protected PSConfigNavigationBar getConfigNavBar() {
        return mReaderManager.getConfigManager().getReaderNavBarConfig();
    }

    protected PSConfigNavigationBar getConfigFooterNavBar() {
        return mReaderManager.getConfigManager().getReaderFooter();
    }

    protected PSConfigMenu getConfigMenu() {
        return mReaderManager.getConfigManager().getMenu();
    }

    protected PSConfigFloatingMenu getConfigFloatingMenu() {
        return mReaderManager.getConfigManager().getReaderFloatingMenu();
    }

    /**
     * May be null, which PSReaderContainerActivity checks before reading navbarOverlayMode.
     */
    protected PSConfigGenericReaderSettings getConfigSettings() {
        return mReaderManager.getConfigManager().getReaderSettings();
    }

    /**
     * @return the file the edition is kept in while the activity may be recreated
     */
    protected String getRenewEditionFileName() {
        // Subclasses can return another name so their saved edition does not overwrite this one.
        return Consts.Renewal.READERCONTAINERFILENAME;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written on every save so that onCreate can read the edition back when the activity is
        // recreated.
        ReaderManager.saveReaderConfig(mCurrentEdition, getRenewEditionFileName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReaderManager.getActionManager().enableObserver(this);
    }

    @Override
    protected void onPause() {
        // Disabled before super.onPause, so a paused screen hears only forced actions.
        mReaderManager.getActionManager().disableObserver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver and observer are removed before super.onDestroy, so a finished activity
        // gets no more broadcasts or actions.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKillReceiver);
        mReaderManager.getActionManager().removeObserver(this);
        super.onDestroy();
    }
}
