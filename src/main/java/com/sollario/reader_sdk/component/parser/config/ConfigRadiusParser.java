/*
 * Reads four corner radii from a JSON object into a PSRadiusStyle, using 0 for any corner that is
 * missing or not a number.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;
import com.sollario.reader_sdk.component.parser.BasicParser;

public class ConfigRadiusParser extends BasicParser<PSRadiusStyle> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public PSRadiusStyle parse(Object pReaderStream) {
        PSRadiusStyle result = null;

        super.parse(pReaderStream);
        try {
            // When the input was not a JSON object, null is returned instead of an empty style,
            // and the caller keeps its existing value.
            if(mRootJson != null) {
                result = new PSRadiusStyle();

                result.topLeft = mRootJson.optInt("topLeft", 0);
                result.topRight = mRootJson.optInt("topRight", 0);
                result.bottomLeft = mRootJson.optInt("bottomLeft", 0);
                result.bottomRight = mRootJson.optInt("bottomRight", 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        mResult = result;
        return mResult;
    }
}
