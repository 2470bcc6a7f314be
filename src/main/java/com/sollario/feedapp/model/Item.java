/*
 * Gson-mapped puzzle list entry: each private String field is bound to a JSON key by
 * @SerializedName, and the getters and setters read and write those fields directly.
 */
package com.sollario.feedapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements Serializable and holds only String fields, so an instance can be written with Java
 * serialization as it is.
 */
public class Item implements Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("url")
    private String url;

    @SerializedName("puzzlerType")
    private String puzzlerType;

    @SerializedName("zipname")
    private String zipname;

    @SerializedName("puzzleid")
    private String puzzleid;

    @SerializedName("imageUrl")
    private String imageUrl;

    /**
     * The annotations on the accessors only repeat the key names of the fields they touch.
     */
    @SerializedName("url")
    public String getUrl() {
        return url;
    }

    @SerializedName("url")
    public void setUrl(String url) {
        this.url = url;
    }

    @SerializedName("puzzleid")
    public void setPuzzleid(String puzzleid) {
        this.puzzleid = puzzleid;
    }

    @SerializedName("puzzleid")
    public String getPuzzleid() {
        return puzzleid;
    }

    @SerializedName("name")
    public String getName() {
        return name;
    }

    @SerializedName("puzzlerType")
    public String getPuzzlerType() {
        return puzzlerType;
    }

    @SerializedName("name")
    public void setName(String name) {
        this.name = name;
    }

    @SerializedName("puzzlerType")
    public void setPuzzlerType(String puzzlerType) {
        this.puzzlerType = puzzlerType;
    }

    @SerializedName("zipname")
    public String getZipname() {
        return zipname;
    }

    @SerializedName("zipname")
    public void setZipname(String zipname) {
        this.zipname = zipname;
    }
}
