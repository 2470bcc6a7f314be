/*
 * Parses the top-level reader configuration into a PSConfig. Each named section is handed to its
 * own sub-parser through the parser manager and kept only when the result has the expected type.
 * "reader" and "articles" use the reader parser, "defaults" uses the defaults parser, and the view
 * sections use the generic view parser. After the sections it resolves right-to-left mode,
 * screenshot permission and the toast flag. Any exception stops the work, but the partly filled
 * PSConfig is still returned.
 */
package com.sollario.reader_sdk.component.parser.config;

import android.content.Context;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigDefaults;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.util.PSUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser extends BasicParser<PSConfig> {

    /* -------------------------------------
     *           Parsing
     * -------------------------------------
     */

    @Override
    public PSConfig parse(Object pXmlOrJson) {
        PSConfig results = null;

        super.parse(pXmlOrJson);

        try {

            // If the manager was never set, the first section lookup throws, and the caller gets
            // an empty PSConfig.
            IParserManager parserManager = getParserManager();

            // Created before any section is read, so sections parsed before a failure stay in the
            // returned object.
            results = new PSConfig();

            JSONObject j = mRootJson.optJSONObject("reader");
            if (j != null) {
                Object resultObj = parserManager.parse(new ConfigGenericReaderParser(), j, null);
                if (resultObj instanceof PSConfigGenericReader) {
                    results.reader = (PSConfigGenericReader) resultObj;
                }
            }

            j = mRootJson.optJSONObject("pageBrowser");
            if (j != null) {

                Object resultObj = parserManager.parse(new ConfigGenericViewParser(), j, null);
                if (resultObj instanceof PSConfigGenericView) {
                    results.pageBrowser = (PSConfigGenericView) resultObj;
                }
            }

            j = mRootJson.optJSONObject("archive");
            if (j != null) {

                Object resultObj = parserManager.parse(new ConfigGenericViewParser(), j, null);
                if (resultObj instanceof PSConfigGenericView) {
                    results.archive = (PSConfigGenericView) resultObj;
                }

            }

            j = mRootJson.optJSONObject("bookmarks");
            if (j != null) {

                Object resultObj = parserManager.parse(new ConfigGenericViewParser(), j, null);
                if (resultObj instanceof PSConfigGenericView) {
                    results.bookmarks = (PSConfigGenericView) resultObj;
                }
            }

            j = mRootJson.optJSONObject("downloads");
            if (j != null) {

                Object resultObj = parserManager.parse(new ConfigGenericViewParser(), j, null);
                if (resultObj instanceof PSConfigGenericView) {
                    results.downloads = (PSConfigGenericView) resultObj;
                }
            }

            j = mRootJson.optJSONObject("search");
            if (j != null) {

                Object resultObj = parserManager.parse(new ConfigGenericViewParser(), j, null);
                if (resultObj instanceof PSConfigGenericView) {
                    results.search = (PSConfigGenericView) resultObj;
                }
            }

            j = mRootJson.optJSONObject("articles");
            if (j != null) {

                Object resultObj = parserManager.parse(new ConfigGenericReaderParser(), j, null);
                if (resultObj instanceof PSConfigGenericReader) {
                    results.articles = (PSConfigGenericReader) resultObj;
                }
            }

            j = mRootJson.optJSONObject("defaults");
            if (j != null) {

                Object resultObj = parserManager.parse(new ConfigDefaultsParser(), j, null);
                if (resultObj instanceof PSConfigDefaults) {
                    results.defaults = (PSConfigDefaults) resultObj;
                }
            }

            // Is right to left mode
            try {
                // Resolution order: a real boolean wins; otherwise the string "system" (any case)
                // reads the app resource, and anything else, including a missing key, falls back
                // to the ReaderManager setting. For example, "system" makes getBoolean throw and
                // the resource is used, while the string "true" is accepted by getBoolean
                // directly.
                try {
                    results.isRightToLeft = mRootJson.getBoolean("isRightToLeft");
                } catch (JSONException ex) {
                    final String isRightToLeft = mRootJson.optString("isRightToLeft");
                    if ("system".equalsIgnoreCase(isRightToLeft)) {
                        Context appContext = mReaderManager.getApplicationContext();
                        results.isRightToLeft = appContext.getResources().getBoolean(R.bool.is_right_to_left);
                    } else {
                        //Not specified
                        results.isRightToLeft = mReaderManager.isRightToLeftMode();
                    }
                }
            } catch (Throwable t) {
                // On any failure the flag is forced to false before rethrowing; an Exception is
                // then caught by the outer handler, which skips the screenshot and toast steps
                // below.
                results.isRightToLeft = false;
                throw t;
            }

            // Screen Shots
            boolean allowScreenShots = false;
            try {
                if (mRootJson.has("allowScreenShots")) {
                    allowScreenShots = mRootJson.optBoolean("allowScreenShots");
                }
                if (PSUtils.isDebug()) {
                    allowScreenShots = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs outside the try, so the setting is applied even when the checks above threw.
            results.setAllowScreenshots(allowScreenShots);

            // Toasts default to on when the key is absent.
            results.showToasts = mRootJson.optBoolean("showToasts", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        mResult = results;
        return mResult;
    }
}
