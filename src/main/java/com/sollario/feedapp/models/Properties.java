/*
 * Gson-mapped size and media details for an image: width, height, their unit strings, mime, type
 * and length.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Properties implements Serializable {

    /**
     * The initializers of 0 run before either constructor body, which then overwrites both values.
     */
    @Expose
    @SerializedName("width")
    public float width = 0;

    @Expose
    @SerializedName("height")
    public float height = 0;

    @Expose
    @SerializedName("mime")
    public String mime;

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("hunits")
    public String hunits;

    @Expose
    @SerializedName("wunits")
    public String wunits;

    @Expose
    @SerializedName("length")
    public int length;

    /**
     * Sets size only; mime, type, the units and length keep their defaults of null and 0.
     */
    public Properties(float width, float height){
        this.width = width;
        this.height = height;
    }

    /**
     * The argument order puts width and height between type and the unit strings.
     */
    public Properties(String mime, String type, float width, float height, String hunits, String wunits, int length){
        this.mime = mime;
        this.type = type;
        this.width = width;
        this.height = height;
        this.hunits = hunits;
        this.wunits = wunits;
        this.length = length;
    }
}
