/*
 * Top-level Gson payload for a web view: shared properties, a content type and the list of pages.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class WebViewData implements Serializable {

    /**
     * The field is static, so Gson and Java serialization both skip it.
     */
    public static final String tag = "webViewData";

    @Expose
    @SerializedName("webViewProperties")
    public WebViewProperties webViewProperties;

    @Expose
    @SerializedName("contentType")
    public String contentType;

    @Expose
    @SerializedName("webViewPages")
    public ArrayList<WebViewPage> webViewPages;

}
