/*
 * Reads the defaults block of the config. Its only part, the item state under "itemState", is read
 * by a nested parser through the parser manager. The result object is created before any reading,
 * so it comes back non-null even when the block is missing or cannot be read.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigDefaults;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

public class ConfigDefaultsParser extends BasicParser<PSConfigDefaults> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public PSConfigDefaults parse(Object pReaderStream) {
        PSConfigDefaults results = null;

        super.parse(pReaderStream);
        try {
            results = new PSConfigDefaults();

            // optJSONObject gives null both when the key is absent and when it holds something
            // other than an object. Either way defaultsItemState keeps the value PSConfigDefaults
            // starts with.
            JSONObject j = mRootJson.optJSONObject("itemState");
            if (j != null) {
                Object resultObj = getParserManager().parse(new ConfigItemStateParser(), j, null);
                // The type check also rejects a null result, so a failed nested parse leaves the
                // field unset.
                if (resultObj instanceof PSConfigItemState) {
                    results.defaultsItemState = (PSConfigItemState) resultObj;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mResult = results;
        return mResult;
    }
}
