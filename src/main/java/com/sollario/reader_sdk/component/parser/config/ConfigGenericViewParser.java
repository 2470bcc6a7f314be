/*
 * Reads a configurable view from its JSON object. parse reads the root first, then creates the
 * view through a hook, then reads "settings" through a second hook, and finally fills in the
 * header, footer, menu and floating menu. Subclasses override the createView and parseSettings
 * hooks to produce richer view and settings types, while parseView and parseMenuItems read the
 * shared parts through nested parsers run by the parser manager. Each part is set only when its
 * key holds a JSON object, and a nested result of the wrong type or null is ignored.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuItems;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses override createView and parseSettings, and parse calls them in a fixed order.
 */
public class ConfigGenericViewParser extends BasicParser<PSConfigGenericView> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public PSConfigGenericView parse(Object pReaderStream) {
        PSConfigGenericView results = null;

        // Reads the root JSON that the hooks and parseView rely on, so it must come before
        // createView.
        super.parse(pReaderStream);
        try {
            results = createView();

            JSONObject j = mRootJson.optJSONObject("settings");
            if (j != null) {
                // Runs only when "settings" is an object. Otherwise the field keeps whatever value
                // the created view starts with.
                results.settings = parseSettings(j);
            }

            // Runs after settings are read, and works on the same view object that is returned.
            parseView(results);

        } catch (Exception e) {
            e.printStackTrace();
        }
        mResult = results;
        return mResult;
    }

    /* -------------------------------------
     *             Utils
     * -------------------------------------
     */

    protected PSConfigGenericView createView() {
        return new PSConfigGenericView();
    }

    protected PSConfigGenericViewSettings parseSettings(JSONObject json) {
        PSConfigGenericViewSettings settings = new PSConfigGenericViewSettings();
        // optBoolean gives false when "exists" is missing or is not a boolean.
        settings.exists = json.optBoolean("exists");
        return settings;
    }

    /**
     * Reads the header, footer, menu and floating menu of a view into it.
     */
    protected void parseView(PSConfigGenericView view) {
        JSONObject j = mRootJson.optJSONObject("header");
        if (j != null) {
            Object resultObj = getParserManager().parse(new ConfigNavigationBarParser(), j, null);
            if (resultObj instanceof PSConfigNavigationBar) {
                view.header = (PSConfigNavigationBar) resultObj;
            }
        }

        // The footer is read with the same parser as the header; only the key differs.
        j = mRootJson.optJSONObject("footer");
        if (j != null) {
            Object resultObj = getParserManager().parse(new ConfigNavigationBarParser(), j, null);
            if (resultObj instanceof PSConfigNavigationBar) {
                view.footer = (PSConfigNavigationBar) resultObj;
            }
        }

        j = mRootJson.optJSONObject("menu");
        if (j != null) {
            // A menu object is created whenever the key holds an object, even one without "items".
            // In that case it gets an empty PSConfigMenuItems.
            view.menu = new PSConfigMenu();
            view.menu.items = parseMenuItems(j.optJSONArray("items"));
        }

        j = mRootJson.optJSONObject("floatingMenu");
        if (j != null) {
            view.floatingMenu = new PSConfigFloatingMenu();
            view.floatingMenu.items = parseMenuItems(j.optJSONArray("items"));
        }
    }

    /**
     * Never returns null. For a missing array, items keeps the value PSConfigMenuItems starts
     * with. Otherwise the list parser reads each element as a config item and drops the ones it
     * cannot read.
     */
    protected PSConfigMenuItems parseMenuItems(JSONArray pArray) {
        PSConfigMenuItems menuItems = new PSConfigMenuItems();
        if (pArray != null) {
            Object resultObj = getParserManager().parse(new ListParser<>(new ConfigItemParser()), pArray, null);
            if (resultObj instanceof List)
                menuItems.items = (List<PSConfigItem>) resultObj;
        }
        return menuItems;
    }
}
