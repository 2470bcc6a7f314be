/*
 * Builds a PSConfigNavigationBar from a JSON object with a "settings" part and an "items" part.
 * The settings carry flags, a background color converted to an int and a corner radius. Settings
 * also hold an optional toggle item, tab bar settings and a radius style, each parsed by its own
 * parser. Items are grouped into left, middle and right lists, each parsed as a list of config
 * items. All nested parsing goes through the parser manager, and a result is kept only when it has
 * the expected type.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigTabBarSettings;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.ListParser;
import com.sollario.reader_sdk.component.styling.IStylingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigNavigationBarParser extends BasicParser<PSConfigNavigationBar> {

    /* -------------------------------------
     *           Parsing
     * -------------------------------------
     */

    @Override
    public PSConfigNavigationBar parse(Object pReaderStream) {


        super.parse(pReaderStream);

        try {
            // Created before any field is read, so a failure partway through still returns a
            // partly filled object rather than null.
            mResult = new PSConfigNavigationBar();

            JSONObject settingsJson = mRootJson.optJSONObject("settings");
            if (settingsJson != null) {
                mResult.settings = parseSettings(settingsJson);
            }

            JSONObject itemsJson = mRootJson.optJSONObject("items");
            // Called even when "items" is missing; optJSONArray on a null object then throws, the
            // catch below prints it, and the result keeps its settings but no items.
            mResult.items = parseNavigationBarItems(itemsJson);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mResult;
    }

    /* -------------------------------------
     *             Utils
     * -------------------------------------
     */

    public List<PSConfigItem> parseItems(JSONArray pArray) {

        // Wraps ConfigItemParser in a ListParser so each array element becomes one item; if the
        // manager returns anything other than a List, including null, an empty list is returned
        // instead.
        Object resultObj = getParserManager().parse(new ListParser<>(new ConfigItemParser()), pArray, null);
        if (resultObj instanceof List)
            return (List<PSConfigItem>) resultObj;

        return new ArrayList<>();
    }

    public PSConfigNavigationBarItems parseNavigationBarItems(JSONObject json) {

        // A side whose array is absent keeps the object's own default value.
        PSConfigNavigationBarItems navbarItems = new PSConfigNavigationBarItems();

        JSONArray jsonArray = json.optJSONArray("left");
        if (jsonArray != null) {
            navbarItems.left = parseItems(jsonArray);
        }
        jsonArray = json.optJSONArray("middle");
        if (jsonArray != null) {
            navbarItems.middle = parseItems(jsonArray);
        }
        jsonArray = json.optJSONArray("right");
        if (jsonArray != null) {
            navbarItems.right = parseItems(jsonArray);
        }
        return navbarItems;
    }

    public PSConfigNavigationBarSettings parseSettings(JSONObject json) {

        PSConfigNavigationBarSettings settings = new PSConfigNavigationBarSettings();

        // isHeader defaults to true; exists, showsOnLaunch and requiresShadow default to false.
        settings.exists = json.optBoolean("exists", false);
        settings.showsOnLaunch = json.optBoolean("showsOnLaunch", false);
        settings.isHeader = json.optBoolean("isHeader", true);
        settings.requiresShadow = json.optBoolean("requiresShadow", false);
        // The hex string is converted to a color int, with white used when the key is missing.
        settings.backgroundColor = IStylingManager.colorHexStringToColorInt(json.optString("backgroundColor", "#FFFFFF"));

        settings.bkgCornerRadius = json.optInt("bkgCornerRadius", 0);

        JSONObject j = json.optJSONObject("toggle");
        if (j != null) {
            // A nested result of the wrong type, or null, leaves toolbarToggle unchanged.
            Object resultObj = getParserManager().parse(new ConfigItemParser(), j, null);
            if (resultObj != null && resultObj instanceof PSConfigItem)
                settings.toolbarToggle = (PSConfigItem) resultObj;
        }

        j = json.optJSONObject("tabSettings");
        if (j != null) {
            Object resultObj = getParserManager().parse(new ConfigTabSettingsParser(), j, null);
            if (resultObj != null && resultObj instanceof PSConfigTabBarSettings) {
                settings.tabBarSettings = (PSConfigTabBarSettings) resultObj;
            }
        }

        j = json.optJSONObject("radiusStyle");
        if (j != null) {
            Object resultObj = getParserManager().parse(new ConfigRadiusParser(), j, null);
            if (resultObj != null && resultObj instanceof PSRadiusStyle) {
                settings.radiusStyle = (PSRadiusStyle) resultObj;
            }
        }

        return settings;
    }
}
