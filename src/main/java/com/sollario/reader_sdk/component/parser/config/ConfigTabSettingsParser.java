/*
 * Reads the tab bar colours from a JSON object, with white as the background and black for text,
 * selected text and indicator when a key is absent. A key that is present but not a colour gives
 * transparent, because the conversion catches its own errors. The results object is made before
 * any read, so a failing read still returns it, with unread fields at their initial values.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigTabBarSettings;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.styling.IStylingManager;

public class ConfigTabSettingsParser extends BasicParser<PSConfigTabBarSettings> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public PSConfigTabBarSettings parse(Object pReaderStream) {
        PSConfigTabBarSettings results = null;

        super.parse(pReaderStream);
        try {
            results = new PSConfigTabBarSettings();

            results.backgroundColor = IStylingManager.colorHexStringToColorInt(mRootJson.optString("backgroundColor", "#FFFFFF"));
            results.textColor = IStylingManager.colorHexStringToColorInt(mRootJson.optString("textColor", "#000000"));
            results.selectedTextColor = IStylingManager.colorHexStringToColorInt(mRootJson.optString("selectedTextColor", "#000000"));
            results.indicatorColor = IStylingManager.colorHexStringToColorInt(mRootJson.optString("indicatorColor", "#000000"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        mResult = results;
        return mResult;
    }
}
