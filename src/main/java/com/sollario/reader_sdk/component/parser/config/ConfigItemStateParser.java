/*
 * Turns one item-state JSON object into a PSConfigItemState, starting from a fresh object so each
 * absent key keeps that object's starting value. Colours go through parseColor, and numbers and
 * the flag through org.json's opt readers with the current value as fallback. An optional "action"
 * becomes a PSConfigAction with a name and a copied argument map. An exception is printed and the
 * partly filled state is returned.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigAction;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.styling.IStylingManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ConfigItemStateParser extends BasicParser<PSConfigItemState> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */

    /**
     * Reads an item state; what the JSON leaves out keeps its "unset" value (colours 1, numbers -1).
     */
    @Override
    public PSConfigItemState parse(Object pReaderStream) {
        PSConfigItemState results = null;

        super.parse(pReaderStream);
        try {
            results = new PSConfigItemState();

            results.backgroundColor = parseColor("backgroundColor", results.backgroundColor);
            results.textColor = parseColor("textColor", results.textColor);
            results.tintColor = parseColor("tintColor", results.tintColor);

            // Unlike the numbers, font and url become null when absent instead of keeping a
            // starting value.
            results.font = mRootJson.optString("font", null);
            // optInt coerces numeric strings and truncates doubles, e.g. "14" and 14.9 both give
            // 14; a non-numeric value keeps the fallback.
            results.fontSize = mRootJson.optInt("fontSize", results.fontSize);
            results.fontStyle = mRootJson.optInt("fontStyle", results.fontStyle);
            results.priority = mRootJson.optInt("priority", results.priority);
            results.size = mRootJson.optInt("size", results.size);
            results.minWidth = mRootJson.optInt("minWidth", results.minWidth);
            results.heightPercentage = mRootJson.optDouble("heightPercentage", results.heightPercentage);
            results.url = mRootJson.optString("url", null);
            results.enabled = mRootJson.optBoolean("enabled", results.enabled);

            JSONObject actionJson = mRootJson.optJSONObject("action");
            if (actionJson != null) {
                PSConfigAction action = new PSConfigAction();
                action.name = actionJson.optString("name", null);

                JSONObject argsJson = actionJson.optJSONObject("args");
                if (argsJson != null) {
                    action.args = new HashMap<>();
                    Iterator<String> keys = argsJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Values are stored as org.json gives them, so a nested object or array
                        // stays a JSONObject or JSONArray rather than a map or list.
                        action.args.put(key, argsJson.get(key));
                    }
                }
                results.action = action;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mResult = results;
        return mResult;
    }

    /**
     * A present key always replaces the unset value: text that is not a colour, such as "red-ish",
     * gives transparent rather than the fallback.
     */
    private int parseColor(String key, int unset) {
        if (mRootJson.has(key)) {
            return IStylingManager.colorHexStringToColorInt(mRootJson.optString(key));
        }
        return unset;
    }
}
