package com.sollario.reader_sdk.component.config;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigDefaults;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarSettings;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the active PSConfig and answers reader and article settings queries; most getters fall
 * back to a default value or a new object instead of throwing when part of the config is missing.
 */
public class PSConfigManager implements IConfigManager {

    private static final String TAG = "PS_" + PSConfigManager.class.getSimpleName();

    private PSConfig mConfig;
    private PSConfigItemState mDefaultConfigItemState;
    private EditionState mEditionState;

    public PSConfigManager() {
        // Created once here, so getEditionState never returns null.
        mEditionState = new EditionState();
    }

    @Override
    public PSConfig getConfig() {
        // Created lazily so callers of this method always get a non-null config.
        if (mConfig == null) {
            mConfig = new PSConfig();
        }
        return mConfig;
    }

    @Override
    public void setConfig(PSConfig config) {
        if (config != null) {
            // The given config is kept and edited in place by tryFixStates; a null config is
            // ignored and the previous one stays.
            mConfig = config;

            PSConfigDefaults defaults = null;
            if(mConfig.defaults != null){
                defaults = mConfig.defaults;
            }

            // Only reader header, menu and floating menu items are filled here; article items keep
            // their states as given.
            if(mConfig.reader != null){

                if(mConfig.reader.header != null && mConfig.reader.header.items != null) {
                    tryFixStates(mConfig.reader.header.items.left, defaults);
                    tryFixStates(mConfig.reader.header.items.middle, defaults);
                    tryFixStates(mConfig.reader.header.items.right, defaults);
                }

                if(mConfig.reader.menu != null && mConfig.reader.menu.items != null && mConfig.reader.menu.items.items != null){
                    tryFixStates(mConfig.reader.menu.items.items, defaults);
                }

                if(mConfig.reader.floatingMenu != null && mConfig.reader.floatingMenu.items != null && mConfig.reader.floatingMenu.items.items != null){
                    tryFixStates(mConfig.reader.floatingMenu.items.items, defaults);
                }
            }
        }
    }

    @Override
    public PSConfigGenericReader getReader() {
        PSConfig conf = getConfig();
        if(conf != null && conf.reader != null){
            return conf.reader;
        }
        // With no reader in the config a new object is returned on each call, so writes to it are
        // not kept.
        return new PSConfigGenericReader();
    }

    @Override
    public PSConfigGenericReaderSettings getReaderSettings(){
        PSConfigGenericReader reader = getReader();

        try {
            // Settings are stored on the reader returned above; when that reader is a fresh one,
            // setters that go through this method change nothing lasting.
            if (reader.settings == null) {
                reader.settings = new PSConfigGenericReaderSettings();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return (PSConfigGenericReaderSettings) reader.settings;
    }

    @Override
    public String getReaderBackgroundColor(){
        String defaultBackgroundColor = "#000000";

        try{
            PSConfigGenericReaderSettings settings = getReaderSettings();
            // parseColor only validates here; it throws for an unknown or null string, which falls
            // back to black. The configured string is returned as written.
            Color.parseColor(settings.backgroundColor);
            return settings.backgroundColor;
        }catch(Exception e) {
            Log.e(TAG, "getReaderBackgroundColor: invalid color - reader background, defaulting to " + defaultBackgroundColor);
            return defaultBackgroundColor;
        }
    }

    @Override
    public PSConfigFloatingMenu getReaderFloatingMenu(){
        PSConfigGenericReader reader = getReader();
        if(reader != null){
            return reader.getFloatingMenu();
        }
        return new PSConfigFloatingMenu();
    }

    @Override
    public PSConfigNavigationBar getReaderFooter(){
        PSConfigGenericReader reader = getReader();
        if(reader != null){
            return reader.getFooter();
        }
        return new PSConfigNavigationBar();
    }

    @Override
    public String getUniqueId(){
        PSConfigGenericReader reader = getReader();

        if (reader != null) {
            String uniqueId = reader.uniqueId;
            // The reader's own uniqueId takes precedence over the one in its settings; empty
            // strings count as absent, and null is returned if neither is set.
            if (!TextUtils.isEmpty(uniqueId)) {
                return uniqueId;
            } else {
                PSConfigGenericReaderSettings settings = reader.getSettings();
                if(settings != null && !TextUtils.isEmpty(settings.uniqueId)){
                    return settings.uniqueId;
                }
            }
        }

        return null;
    }

    @Override
    public boolean isRightToLeft(){
        // Unlike setIsRightToLeft, this does not create a config; with none it reports
        // left-to-right.
        if(mConfig != null){
            return mConfig.isRightToLeft();
        }
        return false;
    }

    @Override
    public void setIsRightToLeft(boolean isRightToLeft){
        if(mConfig == null){
            mConfig = new PSConfig();
        }

        mConfig.isRightToLeft = isRightToLeft;
    }

    @Override
    public boolean getReaderMagazineMode(){
        try{
            if (mConfig != null) {
                // Reads through the config getters and, unlike the setters, never creates
                // settings; any exception on the way yields false.
                return mConfig.getReader().getSettings().magazineMode;
            }
        }catch(Exception e){
            logConfigError("reader magazine mode", "false");
        }

        return false;
    }

    @Override
    public void setReaderMagazineMode(boolean enable){
        getReaderSettings().magazineMode = enable;
    }

    @Override
    public boolean getReaderNavbarOverlayMode(){
        try{
            return getReaderSettings().navbarOverlayMode;
        }catch(Exception e){
            logConfigError("reader navbar overlay mode", "false");
        }
        return false;
    }

    @Override
    public void setReaderAutoHideNavBars(int autoHideNavBars){
        getReaderSettings().autoHideNavBars = autoHideNavBars;
    }

    @Override
    public int getReaderAutoHideNavBars(){
        try{
            return getReaderSettings().autoHideNavBars;
        }catch(Exception e){
            logConfigError("reader navbar overlay mode", "false");
        }
        // -999 is returned when the settings cannot be read.
        return -999;
    }

    @Override
    public void setReaderNavbarOverlayMode(boolean enable){
        getReaderSettings().navbarOverlayMode = enable;
    }

    @Override
    public PSConfigNavigationBar getReaderNavBarConfig(){
        if(mConfig != null && mConfig.reader != null) {
            return mConfig.reader.header;
        }
        return new PSConfigNavigationBar();
    }

    @Override
    public void setAllowScreenshots(boolean allowScreenShots) {
        if(mConfig == null){
            mConfig = new PSConfig();
        }

        mConfig.allowScreenshots = allowScreenShots;
    }

    @Override
    public void setReaderAutoHideNavBarsOnPinchToZoom(boolean hideNavbarOnPinchToZoom){
        getReaderSettings().hideNavbarOnPinchToZoom = hideNavbarOnPinchToZoom;
    }

    @Override
    public boolean getReaderAutoHideNavBarsOnPinchToZoom(){
        try{
            return getReaderSettings().hideNavbarOnPinchToZoom;
        }catch(Exception e){
            logConfigError("reader hide Navbar On Pinch To Zoom mode", "false");
        }
        return false;
    }




    @Override
    public PSRadiusStyle getReaderNavBarHeaderRadius(){
        try{
            // Any exception from the settings chain is logged and null returned; null also means
            // no radius is set.
            if(getReaderNavBarHeaderSetting() != null && getReaderNavBarHeaderSetting().radiusStyle != null) {
                return getReaderNavBarHeaderSetting().radiusStyle;
            }
        }catch(Exception e){
            logConfigError("getReaderNavBarHeaderRadius ", e.getMessage());
        }

        return null;
    }

    @Override
    public PSRadiusStyle getReaderNavBarFooterRadius(){
        try{
            if (getReaderNavBarFooterSetting() != null && getReaderNavBarFooterSetting().radiusStyle != null) {
                return getReaderNavBarFooterSetting().radiusStyle;
            }
        }catch(Exception e){
            logConfigError("getReaderNavBarFooterRadius ", e.getMessage());
        }

        return null;
    }

    @Override
    public PSRadiusStyle getArticleNavBarHeaderRadius(){
        try{
            if (getArticleNavBarHeaderSetting() != null &&  getArticleNavBarHeaderSetting().radiusStyle != null) {
                return getArticleNavBarHeaderSetting().radiusStyle;
            }
        }catch(Exception e){
            logConfigError("getArticleNavBarHeaderRadius ", e.getMessage());
        }

        return null;
    }

    @Override
    public PSRadiusStyle getArticleNavBarFooterRadius(){

        try{
            if(getArticleNavBarFooterSetting() != null && getArticleNavBarFooterSetting().radiusStyle != null) {
                return getArticleNavBarFooterSetting().radiusStyle;
            }
        }catch(Exception e){
            logConfigError("getArticleNavBarFooterRadius ", e.getMessage());
        }
        return null;
    }

    @Override
    public void setAdvert(PSAdvert advert){
        if(getReaderSettings()!= null){
            getReaderSettings().advert = advert;
        }
    }

    @Override
    public PSAdvert getAdvert(){
        if(getReaderSettings() != null){
            return getReaderSettings().advert;
        }
        return null;
    }

    @Override
    public void setReaderNavBarHeaderRadius(PSRadiusStyle radius){
        try {
            if (getReaderNavBarHeaderSetting() != null) {
                getReaderNavBarHeaderSetting().radiusStyle = radius;
            }
        }catch(Exception e){
            logConfigError("setReaderNavBarHeaderRadius ", e.getMessage());
        }
    }

    @Override
    public void setReaderNavBarFooterRadius(PSRadiusStyle radius){
        try{
            if (getReaderNavBarFooterSetting() != null) {
                getReaderNavBarFooterSetting().radiusStyle = radius;
            }
        }catch(Exception e){
            logConfigError("setReaderNavBarFooterRadius ", e.getMessage());
        }
    }

    @Override
    public void setArticleNavBarHeaderRadius(PSRadiusStyle radius){
        try{
            if(getArticleNavBarHeaderSetting() != null){
                getArticleNavBarHeaderSetting().radiusStyle = radius;
            }
        }catch(Exception e){
            logConfigError("setArticleNavBarHeaderRadius ", e.getMessage());
        }
    }

    @Override
    public void setArticleNavBarFooterRadius(PSRadiusStyle radius){
        try {
            if (getArticleNavBarFooterSetting() != null) {
                getArticleNavBarFooterSetting().radiusStyle = radius;
            }
        }catch(Exception e){
            logConfigError("setArticleNavBarFooterRadius ", e.getMessage());
        }
    }

    @Override
    public void applyFlatDesign(boolean isFlatDesign) {
        try {
            getReaderSettings().isFlatDesign = isFlatDesign;
        }catch(Exception e){
            logConfigError("reader navbar setIsFlatDesign", ""+isFlatDesign);
        }
    }

    @Override
    public boolean getFlatDesign() {
        try {
            return getReaderSettings().isFlatDesign;
        }catch(Exception e){
            logConfigError("reader navbar setIsFlatDesign", "false");
        }
        return false;
    }

    protected PSConfigNavigationBarSettings getReaderNavBarHeaderSetting(){
        if (getConfig() != null
                && getConfig().reader != null && getConfig().reader.header != null && getConfig().reader.header.settings != null) {
            return getConfig().reader.header.settings;
        }

        // Falls back to the settings of a fresh PSConfig, so a radius written through this object
        // is not kept.
        return new PSConfig().reader.header.settings;
    }

    protected PSConfigNavigationBarSettings getReaderNavBarFooterSetting() {
        if (getConfig() != null
                && getConfig().reader != null && getConfig().reader.footer != null
                && getConfig().reader.footer.settings != null) {
            return getConfig().reader.footer.settings;
        }

        return new PSConfig().reader.footer.settings;
    }

    protected PSConfigNavigationBarSettings getArticleNavBarHeaderSetting(){
        if(getArticles() != null && getArticles().header != null && getArticles().header.settings != null){
            return getArticles().header.settings;
        }
        // Same fallback as the reader settings: a fresh object whose changes are not kept.
        return new PSConfig().articles.header.settings;
    }

    protected PSConfigNavigationBarSettings getArticleNavBarFooterSetting(){
        if(getArticles() != null && getArticles().footer != null && getArticles().footer != null && getArticles().footer.settings != null){
            return getArticles().footer.settings;
        }
        return new PSConfig().articles.footer.settings;
    }

    @Override
    public boolean allowScreenshots(){
        // Screenshots are disallowed while no config is set.
        if(mConfig != null){
            return mConfig.allowScreenshots();
        }
        return false;
    }

    @Override
    public void setShowToasts(boolean showToasts) {
        getConfig().showToasts = showToasts;
    }

    @Override
    public boolean shouldShowToasts(){
        // Reads mConfig directly so no config is created; toasts are shown by default when none is
        // set.
        if(mConfig != null){
            return mConfig.showToasts;
        }
        return true;
    }

    @Override
    public PSConfigNavigationBarItems getReaderNavBarItems(){
        PSConfigNavigationBar header = getReaderNavBarConfig();
        if(header != null){
            return header.items;
        }
        return new PSConfigNavigationBarItems();
    }

    @Override
    public PSConfigNavigationBar getArticleNavBarConfig(){
        PSConfigGenericReader articles = getArticles();
        if(articles != null){
            return articles.header;
        }
        return new PSConfigNavigationBar();
    }

    @Override
    public PSConfigNavigationBarItems getArticleNavBarItems(){
        PSConfigNavigationBar header = getArticleNavBarConfig();
        if(header != null){
            return header.items;
        }
        return new PSConfigNavigationBarItems();
    }

    @Override
    public PSConfigGenericReader getArticles(){
        if(mConfig != null){
            // May return null when the config has no articles section; the callers below check for
            // it.
            return mConfig.articles;
        }
        return new PSConfigGenericReader();
    }

    @Override
    public PSConfigGenericReaderSettings getArticleSettings(){
        PSConfigGenericReader artciles = getArticles();
        if(artciles != null && artciles.settings != null){
            return artciles.getSettings();
        }
        // The fallback settings object is not stored, so changes to it are lost.
        return new PSConfigGenericReaderSettings();
    }

    @Override
    public PSConfigFloatingMenu getArticlesFloatingMenu(){
        PSConfigGenericReader articles = getArticles();
        if(articles != null){
            return articles.floatingMenu;
        }
        return new PSConfigFloatingMenu();
    }

    @Override
    public PSConfigMenu getMenu(){
        if(mConfig != null && mConfig.reader != null){
            return mConfig.reader.menu;
        }

        // With no reader, an empty floating menu stands in as the menu; with a reader, its menu
        // may still be null.
        return new PSConfigFloatingMenu();
    }

    @Override
    public List<PSConfigItem> getMenuItems(){
        PSConfigMenu menu = getMenu();
        // A missing menu or item container yields a new empty list that is not stored.
        if(menu != null && menu.items != null){
            return menu.items.items;
        }
        return new ArrayList<>();
    }

    @Override
    public PSConfigNavigationBar getArticlesNavigationBar(){
        if(mConfig != null){
            PSConfigGenericReader articles = mConfig.getArticles();
            // Returns the header only when present, otherwise a new empty bar, so this never
            // returns null.
            if(articles != null && articles.header != null){
                return articles.header;
            }
        }
        return new PSConfigNavigationBar();
    }

    // Copies each unset value of stateToFix from defaultState
    private void fixState(PSConfigItemState stateToFix, PSConfigItemState defaultState){
        // Colors use 1 as the unset marker, the numeric fields below use -1 and the references use
        // null; any other value counts as set and is kept.
        if (stateToFix.backgroundColor == 1) {
            stateToFix.backgroundColor = defaultState.backgroundColor;
        }
        if (stateToFix.textColor == 1) {
            stateToFix.textColor = defaultState.textColor;
        }
        if (stateToFix.tintColor == 1) {
            stateToFix.tintColor = defaultState.tintColor;
        }

        if (stateToFix.font == null) {
            stateToFix.font = defaultState.font;
        }

        if (stateToFix.fontSize == -1) {
            stateToFix.fontSize = defaultState.fontSize;
        }

        if (stateToFix.fontStyle == -1) {
            stateToFix.fontStyle = defaultState.fontStyle;
        }

        if (stateToFix.priority == -1) {
            stateToFix.priority = defaultState.priority;
        }

        if (stateToFix.size == -1) {
            stateToFix.size = defaultState.size;
        }

        if (stateToFix.minWidth == -1) {
            stateToFix.minWidth = defaultState.minWidth;
        }

        if (stateToFix.heightPercentage == -1) {
            stateToFix.heightPercentage = defaultState.heightPercentage;
        }

        if (stateToFix.action == null) {
            stateToFix.action = defaultState.action;
        }

        if (stateToFix.url == null) {
            stateToFix.url = defaultState.url;
        }
    }


    // Completes each item's DEFAULT state from the config and manager defaults,
    // then fills its other states from that DEFAULT state
    private void tryFixStates(List<PSConfigItem> items, PSConfigDefaults defaults){
        if(items == null){
            return;
        }
        for(PSConfigItem item : items){
            // States are filled in the item's own map, so later reads see the completed values.
            HashMap<PSConfigItemState.ITEM_STATE, PSConfigItemState> states = item.getStates();
            // Items with a null state map are left untouched.
            if(states != null){
                PSConfigItemState.ITEM_STATE default_key = PSConfigItemState.ITEM_STATE.DEFAULT;

                // The key list is copied and DEFAULT removed before DEFAULT may be inserted, so
                // the loop below never fills the default state from itself.
                ArrayList<PSConfigItemState.ITEM_STATE> keys = new ArrayList<>(states.keySet());
                keys.remove(default_key);

                PSConfigItemState defaultState = states.get(default_key);
                // An item with states but no DEFAULT entry gets an empty one added, so the item's
                // map is changed in place.
                if(defaultState == null){
                    defaultState = new PSConfigItemState();
                    states.put(default_key, defaultState);
                }

                // Order matters: fixState only fills unset values, so values from the config's own
                // defaults win over the manager's default state applied next.
                if(defaults != null && defaults.defaultsItemState != null){
                    fixState(defaultState, defaults.defaultsItemState);
                }

                // The manager default state is read only here, so it must be set before setConfig
                // to affect that config.
                if(getDefaultConfigItemState() != null){
                    fixState(defaultState, getDefaultConfigItemState());
                }

                // Runs after DEFAULT is completed, so every other state inherits the config and
                // manager defaults through it. Example: a state with textColor 1 takes DEFAULT's
                // textColor, which may itself have come from defaultsItemState.
                for(PSConfigItemState.ITEM_STATE key : keys){
                    if(key != null){
                        PSConfigItemState state = states.get(key);
                        if(state != null){
                            fixState(state, defaultState);
                        }
                    }
                }
            }
        }

    }

    private void logConfigError(String item, String defaultValue){
        Log.e(TAG, "Missing config - "+item+": defaulting to " + defaultValue);
    }

    @Override
    public PSConfigItemState getDefaultConfigItemState(){
        return mDefaultConfigItemState;
    }

    @Override
    public void setDefaultConfigItemState(PSConfigItemState defaultConfigItemState){
        mDefaultConfigItemState = defaultConfigItemState;
    }

    @Override
    public EditionState getEditionState(){
        return mEditionState;
    }

    @Override
    public boolean shouldShowSearchSuggestions(){
        if(mConfig != null && mConfig.getReader() != null && mConfig.getReader().getSettings() != null){
            return mConfig.getReader().getSettings().showSearchSuggestions;
        }
        return false;
    }

}
