/*
 * Declares read and write access to the publication config: the whole PSConfig, and the reader and
 * article sections with their settings, bars and menus. It also covers display flags and nav-bar
 * corner radii that setters change at run time. The reader screen treats every section it reads as
 * possibly null and checks it before use.
 */
package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;

import java.util.List;

/**
 * Holds the publication config and answers the reader's questions about it.
 */
public interface IConfigManager {

    PSConfig getConfig();

    void setConfig(PSConfig config);

    PSConfigGenericReader getReader();

    /**
     * PSReaderContainerActivity reads navbarOverlayMode from these settings to choose between the
     * overlay and non-overlay layout.
     */
    PSConfigGenericReaderSettings getReaderSettings();

    String getReaderBackgroundColor();

    /**
     * Its items become buttons in psreader_menu, after the items of getMenu.
     */
    PSConfigFloatingMenu getReaderFloatingMenu();

    /**
     * The footer's left, middle and right items become buttons in psreader_footer, in that order.
     */
    PSConfigNavigationBar getReaderFooter();

    String getUniqueId();

    boolean isRightToLeft();

    void setIsRightToLeft(boolean isRightToLeft);

    boolean getReaderMagazineMode();

    void setReaderMagazineMode(boolean enable);

    boolean getReaderNavbarOverlayMode();

    void setReaderAutoHideNavBars(int autoHideNavBars);

    int getReaderAutoHideNavBars();

    void setReaderNavbarOverlayMode(boolean enable);

    /**
     * The reader header; its left, middle and right items become buttons in psreader_header.
     */
    PSConfigNavigationBar getReaderNavBarConfig();

    void setAllowScreenshots(boolean allowScreenShots);

    void setReaderAutoHideNavBarsOnPinchToZoom(boolean hideNavbarOnPinchToZoom);

    boolean getReaderAutoHideNavBarsOnPinchToZoom();

    PSRadiusStyle getReaderNavBarHeaderRadius();

    PSRadiusStyle getReaderNavBarFooterRadius();

    PSRadiusStyle getArticleNavBarHeaderRadius();

    PSRadiusStyle getArticleNavBarFooterRadius();

    void setAdvert(PSAdvert advert);

    PSAdvert getAdvert();

    void setReaderNavBarHeaderRadius(PSRadiusStyle radius);

    void setReaderNavBarFooterRadius(PSRadiusStyle radius);

    void setArticleNavBarHeaderRadius(PSRadiusStyle radius);

    void setArticleNavBarFooterRadius(PSRadiusStyle radius);

    void applyFlatDesign(boolean isFlatDesign);

    boolean getFlatDesign();

    boolean allowScreenshots();

    void setShowToasts(boolean showToasts);

    boolean shouldShowToasts();

    PSConfigNavigationBarItems getReaderNavBarItems();

    PSConfigNavigationBar getArticleNavBarConfig();

    PSConfigNavigationBarItems getArticleNavBarItems();

    PSConfigGenericReader getArticles();

    PSConfigGenericReaderSettings getArticleSettings();

    PSConfigFloatingMenu getArticlesFloatingMenu();

    PSConfigMenu getMenu();

    List<PSConfigItem> getMenuItems();

    PSConfigNavigationBar getArticlesNavigationBar();

    PSConfigItemState getDefaultConfigItemState();

    void setDefaultConfigItemState(PSConfigItemState defaultConfigItemState);

    EditionState getEditionState();

    boolean shouldShowSearchSuggestions();
}
