/*
 * A text style made of a size, a font name and a colour string.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FontStyle implements Serializable {

    /**
     * Set to 0 when the JSON omits size.
     */
    @Expose
    @SerializedName("size")
    public int size;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("color")
    public String color;
}
