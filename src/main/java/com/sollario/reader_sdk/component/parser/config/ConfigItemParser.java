/*
 * Builds a PSConfigItem from a JSON object: type and guid are copied, then each known item state
 * found under "states" is handed to a ConfigItemStateParser through the parser manager and stored
 * under its enum constant. Any exception is printed and the item built so far is returned. A
 * failure partway therefore still gives a non-null item, with only the fields read before the
 * failure set.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.parser.BasicParser;

import java.util.Locale;

import org.json.JSONObject;

public class ConfigItemParser extends BasicParser<PSConfigItem> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */

    /**
     * Reads {"type", "guid", "states": {"default": {..}, "active": {..}, "inactive": {..}}}.
     */
    @Override
    public PSConfigItem parse(Object pReaderStream) {
        PSConfigItem results = null;

        super.parse(pReaderStream);
        try {
            results = new PSConfigItem();

            results.type = mRootJson.optString("type", null);
            results.mGuid = mRootJson.optString("guid", null);

            JSONObject statesJson = mRootJson.optJSONObject("states");
            if (statesJson != null) {
                for (PSConfigItemState.ITEM_STATE state : PSConfigItemState.ITEM_STATE.values()) {
                    // Keys are the enum constant names lower-cased with Locale.ROOT, so a constant
                    // named INACTIVE would read "inactive" on any device locale; keys that match
                    // no constant are ignored.
                    JSONObject j = statesJson.optJSONObject(state.name().toLowerCase(Locale.ROOT));
                    if (j != null) {
                        Object resultObj = getParserManager().parse(new ConfigItemStateParser(), j, null);
                        // Skips a state whose parse returned null or another type, so one bad
                        // state drops only that state.
                        if (resultObj instanceof PSConfigItemState) {
                            results.getStates().put(state, (PSConfigItemState) resultObj);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mResult = results;
        return mResult;
    }
}
