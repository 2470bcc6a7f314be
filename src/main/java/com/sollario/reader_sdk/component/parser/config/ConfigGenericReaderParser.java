/*
 * Reads a reader view by reusing the generic view parsing and changing two steps. The view object
 * is a PSConfigGenericReader that carries a "uniqueId", and settings are read by the reader
 * settings parser. Header, footer and menus are read exactly as for any view.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;

import org.json.JSONObject;

public class ConfigGenericReaderParser extends ConfigGenericViewParser {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public PSConfigGenericReader parse(Object pReaderStream) {
        // The cast holds because createView below always returns a PSConfigGenericReader. A null
        // result, which happens when parsing fails before the view is created, casts without
        // error.
        return (PSConfigGenericReader) super.parse(pReaderStream);
    }

    @Override
    protected PSConfigGenericReader createView() {
        // The base parse calls this only after the root JSON has been read, so mRootJson is
        // available here. A missing "uniqueId" leaves the field null.
        PSConfigGenericReader reader = new PSConfigGenericReader();
        reader.uniqueId = mRootJson.optString("uniqueId", null);
        return reader;
    }

    @Override
    protected PSConfigGenericViewSettings parseSettings(JSONObject json) {
        // This replaces the base settings parsing completely. When the nested parse fails or
        // returns another type, the view's settings become null, not a base
        // PSConfigGenericViewSettings.
        Object resultObj = getParserManager().parse(new ConfigGenericReaderSettingsParser(), json, null);
        if (resultObj instanceof PSConfigGenericReaderSettings) {
            return (PSConfigGenericReaderSettings) resultObj;
        }
        return null;
    }
}
