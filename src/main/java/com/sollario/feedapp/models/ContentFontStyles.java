/*
 * Groups one FontStyle for each text role, from headline to timestamp, each read from a lower-case
 * JSON key.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * FontsData holds two of these and WebViewProperties holds one; a role missing from the JSON stays
 * null.
 */
public class ContentFontStyles implements Serializable {

    @Expose
    @SerializedName("headline")
    public FontStyle headline;

    @Expose
    @SerializedName("subheadline")
    public FontStyle subheadline;

    @Expose
    @SerializedName("body")
    public FontStyle body;

    @Expose
    @SerializedName("imagecaption")
    public FontStyle imagecaption;

    @Expose
    @SerializedName("author")
    public FontStyle author;

    @Expose
    @SerializedName("authoremail")
    public FontStyle authoremail;

    @Expose
    @SerializedName("category")
    public FontStyle category;

    @Expose
    @SerializedName("timestamp")
    public FontStyle timestamp;


}
