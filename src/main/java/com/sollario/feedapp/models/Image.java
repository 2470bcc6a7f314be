/*
 * Gson-mapped image entry: a main image string, a thumbnail string, a caption and nested
 * Properties.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable {

    @Expose
    @SerializedName("ImageCaption")
    public String imageCaption;

    @Expose
    @SerializedName("Image")
    public String image;

    @Expose
    @SerializedName("ThumbnailImage")
    public String thumbnailImage;

    /**
     * Properties is Serializable as well, so the nested object can go through Java serialization.
     */
    @Expose
    @SerializedName("properties")
    public Properties properties;

    /**
     * The arguments come in a different order from the fields: image, thumbnail, caption, then
     * properties.
     */
    public Image(String image, String thumbnailImage, String imageCaption, Properties properties){
        this.imageCaption =imageCaption;
        this.image = image;
        this.thumbnailImage = thumbnailImage;
        this.properties = properties;
    }

}
