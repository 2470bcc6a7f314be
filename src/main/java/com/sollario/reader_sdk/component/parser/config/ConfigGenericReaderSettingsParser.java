/*
 * Builds a PSConfigGenericReaderSettings from a JSON object. It calls super.parse to set
 * mRootJson, then copies each flag, number and string with opt reads and per-key defaults. It
 * fills in a nested advert block when one is present. As a side effect, it writes the global
 * Consts.isDebug flag from a "debug" key.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.util.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigGenericReaderSettingsParser extends BasicParser<PSConfigGenericReaderSettings> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public PSConfigGenericReaderSettings parse(Object pReaderStream) {

        PSConfigGenericReaderSettings results = null;

        // Only mRootJson is used; if the input was an array, XML or invalid JSON, the read at the
        // next step throws, and the caller gets an empty settings object, because results is
        // created first.
        super.parse(pReaderStream);

        try {
            results = new PSConfigGenericReaderSettings();

            results.uniqueId = mRootJson.optString("pubGuid");

            results.exists = mRootJson.optBoolean("exists");
            results.dpsOnLaunch = mRootJson.optBoolean("dpsOnLaunch");
            results.broadsheet = mRootJson.optBoolean("broadsheet");

            results.magazineMode = mRootJson.optBoolean("magazineMode");

            results.navbarOverlayMode = mRootJson.optBoolean("navbarOverlayMode");

            results.hideNavbarOnPinchToZoom = mRootJson.optBoolean("hideNavbarOnPinchToZoom");

            // Uses -999 when the key is missing or is not a number, so callers can tell an absent
            // value apart from any real one.
            results.autoHideNavBars = mRootJson.optInt("autoHideNavBars", -999);

            // displayNavBarOnLaunch, showPrevNextBtns and pageBrowserOnLaunch default to true; the
            // other boolean keys default to false.
            results.displayNavBarOnLaunch = mRootJson.optBoolean("displayNavBarOnLaunch", true);

            // Kept as the raw string, for example "#ffffff"; it is not converted to a color int
            // here.
            results.backgroundColor = mRootJson.optString("backgroundColor", "#ffffff");    // default to white

            results.showSearchSuggestions = mRootJson.optBoolean("showSearchSuggestions");

            results.showTutorial = mRootJson.optBoolean("showTutorial");

            results.alwaysShowTutorial = mRootJson.optBoolean("alwaysShowTutorial");

            results.showPrevNextBtns = mRootJson.optBoolean("showPrevNextBtns", true);

            results.pageBrowserOnLaunch = mRootJson.optBoolean("pageBrowserOnLaunch", true);

            results.isFlatDesign = mRootJson.optBoolean("isFlatDesign", false);

            JSONObject advertJson = mRootJson.optJSONObject("advert");
            // When there is no "advert" object, results.advert is left unset.
            if (advertJson != null) {

                PSAdvert advert = new PSAdvert();

                advert.showTopBarAd = advertJson.optBoolean("showTopBarAd");

                advert.showBottomBarAd = advertJson.optBoolean("showBottomBarAd");

                advert.adUnit = advertJson.optString("adUnit");

                advert.adType = advertJson.optString("adType");

                results.advert = advert;
            }

            try {
                // getBoolean is strict: a missing or non-boolean value throws, and the catch
                // leaves Consts.isDebug at whatever an earlier parse set, since the flag is shared
                // global state.
                Consts.isDebug = mRootJson.getBoolean("debug");
            } catch (JSONException ex) {
                //Continue
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mResult = results;
        return mResult;
    }
}
