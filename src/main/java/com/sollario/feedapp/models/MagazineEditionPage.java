/*
 * Gson-mapped page of a magazine edition, with its type, screenshot and content strings, section,
 * GUID, order and level, plus a nested Article.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MagazineEditionPage implements Serializable {

    @Expose
    @SerializedName("type")
    public String type;

    /**
     * Defaults to false when the key is absent.
     */
    @Expose
    @SerializedName("isfullpage")
    public boolean isFullPage;

    @Expose
    @SerializedName("screenshoturl")
    public String screenshotUrl;

    @Expose
    @SerializedName("contenturl")
    public String contentUrl;

    @Expose
    @SerializedName("section")
    public String section;

    @Expose
    @SerializedName("pageguid")
    public String pageGuid;

    /**
     * The JSON key "orderof" is read as an int, which is 0 when absent.
     */
    @Expose
    @SerializedName("orderof")
    public int orderOf;

    @Expose
    @SerializedName("level")
    public String level;

    @Expose
    @SerializedName("article")
    public Article article;

}
