/*
 * Gson-mapped article with its headline, text, HTML content, images and styling strings, each
 * field bound by @SerializedName to a JSON key whose case must match exactly.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Unlike the other models here, it does not implement Serializable.
 */
public class Article {

    @Expose
    @SerializedName("contentAccessLevel")
    public String contentAccessLevel;

    @Expose
    @SerializedName("articleguid")
    public String articleguid;

    @Expose
    @SerializedName("Images")
    public ArrayList<Image> images;

    @Expose
    @SerializedName("Headline")
    public String headline;

    @Expose
    @SerializedName("Description")
    public String description;

    @Expose
    @SerializedName("Summary")
    public String summary;

    /**
     * Kept as the raw string; no date parsing happens here.
     */
    @Expose
    @SerializedName("PublishDateTime")
    public String publishDateTime;

    @Expose
    @SerializedName("UniqueID")
    public String uniqueid;

    @Expose
    @SerializedName("htmlContent")
    public String htmlContent;

    @Expose
    @SerializedName("Section")
    public String section;

    @Expose
    @SerializedName("SectionColor")
    public String sectionColor;

    @Expose
    @SerializedName("Author")
    public String author;

    /**
     * The key contains a space and is matched as written.
     */
    @Expose
    @SerializedName("Last Updated")
    public String lastUpdated;

    @Expose
    @SerializedName("Buzzword")
    public String buzzword;

    @Expose
    @SerializedName("ShareLink")
    public String shareLink;

    @Expose
    @SerializedName("ArticleColour")
    public String articleColour;

    @Expose
    @SerializedName("ArticleLogo")
    public String articleLogo;
}
