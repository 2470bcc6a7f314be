/*
 * Picks the layout and reader configuration for a popup reader and opens a page browser over it.
 * Layout choice depends on the navbarOverlayMode reader setting. Header, footer, menu and floating
 * menu all come from the config manager's articles reader config, and settings come from its
 * article settings. Each lookup reports any exception through onContentException and then returns
 * null. showPageBrowser is independent of these: it builds the browser fragment from the current
 * edition's data and notifies the action manager that it is visible.
 */
package com.sollario.reader_sdk.activity.popups;

import android.os.Bundle;
import android.view.View;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PSPopupContainerActivity extends PopupContainerActivity {

    private static final String TAG = PSPopupContainerActivity.class.getSimpleName();

    public PSPopupContainerActivity() {

    }

    @Override
    public int getLayout() {

        // When no settings are available, or overlay mode is on, the overlay layout is used. Only
        // a settings object with navbarOverlayMode false selects the plain container layout.
        if (getConfigSettings() != null) {
            if (!getConfigSettings().navbarOverlayMode) {
                return R.layout.psreader_container_activity;
            }
        }
        return R.layout.psreader_container_activity_overlay;
    }

    @Override
    protected PSConfigNavigationBar getConfigNavBar() {

        PSConfigNavigationBar header = null;
        // A missing articles config yields null, and so does a thrown exception. The exception is
        // also passed to onContentException, so callers must accept a null header.
        try {

            PSConfigGenericReader popupsConfig = mReaderManager.getConfigManager().getArticles();
            if (popupsConfig != null) {
                header = popupsConfig.getHeader();
            }

        } catch (Exception ex) {
            // The exception is wrapped with reason EXCEPTION and this class's tag before it is
            // reported.
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }

        return header;
    }

    @Override
    protected PSConfigNavigationBar getConfigFooterNavBar() {

        PSConfigNavigationBar footer = null;
        try {

            PSConfigGenericReader popupsConfig = mReaderManager.getConfigManager().getArticles();
            if (popupsConfig != null) {
                footer = popupsConfig.getFooter();
            }

        } catch (Exception ex) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }

        return footer;
    }

    @Override
    protected PSConfigMenu getConfigMenu() {

        PSConfigMenu menu = null;
        try {

            // Same lookup as the header and footer: the articles reader config also supplies the
            // menu, and null is returned when that config is missing or throws.
            PSConfigGenericReader popupsConfig = mReaderManager.getConfigManager().getArticles();
            if (popupsConfig != null) {
                menu = popupsConfig.getMenu();
            }

        } catch (Exception ex) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }

        return menu;
    }

    /**
     * This override replaces the base class version, which reads getArticlesFloatingMenu directly.
     * Here the floating menu is read from the articles reader config, and exceptions are caught.
     */
    @Override
    protected PSConfigFloatingMenu getConfigFloatingMenu() {

        PSConfigFloatingMenu floatingMenu = null;
        try {

            PSConfigGenericReader popupsConfig = mReaderManager.getConfigManager().getArticles();
            if (popupsConfig != null) {
                floatingMenu = popupsConfig.getFloatingMenu();
            }

        } catch (Exception ex) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }

        return floatingMenu;
    }

    @Override
    protected PSConfigGenericReaderSettings getConfigSettings() {

        PSConfigGenericReaderSettings settings = null;
        try {

            // Settings come from a separate config manager call, not from the articles reader
            // config used by the other getters.
            PSConfigGenericReaderSettings articleSettings = mReaderManager.getConfigManager().getArticleSettings();
            if (articleSettings != null) {
                settings = articleSettings;
            }

        } catch (Exception ex) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }

        return settings;
    }

    @Override
    public void loadContent() {
        super.loadContent();
    }

    /**
     * Builds a page browser fragment and replaces the contents of containerId with it. The
     * fragment gets the ID of every article page of the current edition and a copy of the
     * edition's sections. The transaction goes on the back stack, so Back removes the browser
     * again. Any exception is only printed, and in that case no visibility action is sent.
     */
    public void showPageBrowser(final int containerId) {
        try {
            ArrayList<String> pageStrings = new ArrayList<>();
            Iterator popupPages = mCurrentEdition.getArticles().iterator();

            // Page IDs keep the order of the iteration over getArticles(), so an edition with
            // three articles gives a list of three IDs in that order.
            while(popupPages.hasNext()) {
                BaseReaderPage page = (BaseReaderPage)popupPages.next();
                pageStrings.add(page.getId());
            }

            Bundle arguments = new Bundle();
            // The browser gets the "arg_manual_load" flag set to true, and its page list is passed
            // in through setPageStrings instead of through the bundle.
            arguments.putBoolean("arg_manual_load", true);
            PSPageBrowserFragment browserFragment = new PSPageBrowserFragment();
            browserFragment.setArguments(arguments);
            browserFragment.setPageStrings(pageStrings);
            List<ReaderSection> sectionsList = mCurrentEdition.getSections();
            // The sections are copied into an ArrayList because setSections is given an ArrayList,
            // while getSections returns a List.
            ArrayList<ReaderSection> sections = new ArrayList(sectionsList.size());
            sections.addAll(sectionsList);
            browserFragment.setSections(sections);
            this.getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).replace(containerId, browserFragment).addToBackStack(null).commit();
            // Listeners are told the browser is now VISIBLE only after the commit call has been
            // made.
            Action visibilityAction = new Action(Action.ActionName.PAGEBROWSER_VISBILITY_CHANGED, TAG);
            visibilityAction.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
            this.mReaderManager.getActionManager().notify(visibilityAction);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
