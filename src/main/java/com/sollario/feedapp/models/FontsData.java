/*
 * Pairs the font styles for article pages, under key "article", with those for section fronts,
 * under "sectionfront".
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FontsData implements Serializable {

    @Expose
    @SerializedName("article")
    public ContentFontStyles articleContentFontStyles;

    @Expose
    @SerializedName("sectionfront")
    public ContentFontStyles sectionFrontContentFontStyles;

}
