/*
 * Gson-mapped page shown in a web view, carrying titles, section, type, GUID, cover image, a
 * gallery of Image entries, action strings, an access level and HTML content.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class WebViewPage implements Serializable {

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("subtitle")
    public String subtitle;

    @Expose
    @SerializedName("section")
    public String section;

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("guid")
    public String guid;

    @Expose
    @SerializedName("coverImage")
    public String coverImage;

    @Expose
    @SerializedName("gallery")
    public ArrayList<Image> gallery;

    /**
     * Actions are plain strings; nothing here interprets them.
     */
    @Expose
    @SerializedName("actions")
    public ArrayList<String> actions;

    /**
     * Kept as a raw string, like contentAccessLevel on Article.
     */
    @Expose
    @SerializedName("accessLevel")
    public String accessLevel;

    @Expose
    @SerializedName("htmlContent")
    public String htmlContent;
}
