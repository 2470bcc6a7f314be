/*
 * Gson-mapped settings sent with a web view payload: login and entitlement strings, metering
 * limits and flags, page browser options, toolbar colours, an icon folder, a navigation label, a
 * user token, a start index and a text size multiplier.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WebViewProperties implements Serializable {

    @Expose
    @SerializedName("loginState")
    public String loginState;

    /**
     * Despite its name, this holds one ContentFontStyles, not a FontsData, read from key "fonts".
     */
    @Expose
    @SerializedName("fonts")
    public ContentFontStyles fontsData;

    @Expose
    @SerializedName("entitlements")
    public String entitlements;

    /**
     * The int and boolean fields here default to 0 and false when their keys are absent.
     */
    @Expose
    @SerializedName("meteringMaxCount")
    public int meteringMaxCount;

    /**
     * The key keeps this exact spelling, so changing the spelling in the annotation would stop it
     * matching.
     */
    @Expose
    @SerializedName("jumpToLoginOnMeteringExceded")
    public boolean jumpToLoginOnMeteringExceded;

    @Expose
    @SerializedName("meterFreeArticles")
    public boolean meterFreeArticles;

    @Expose
    @SerializedName("meteringStartCount")
    public int meteringStartCount;

    @Expose
    @SerializedName("hasPageBrowser")
    public boolean hasPageBrowser;

    @Expose
    @SerializedName("pageBrowserTitleString")
    public String pageBrowserTitleString;

    @Expose
    @SerializedName("toolbarColor")
    public String toolbarColor;

    @Expose
    @SerializedName("toolbarIconColor")
    public String toolbarIconColor;

    @Expose
    @SerializedName("iconFolder")
    public String iconFolder;

    @Expose
    @SerializedName("bottomNavigationLabel")
    public String bottomNavigationLabel;

    @Expose
    @SerializedName("userToken")
    public String userToken;

    @Expose
    @SerializedName("startIndex")
    public int startIndex;

    @Expose
    @SerializedName("textSizeMultiplier")
    public float textSizeMultiplier;

}
