/*
 * Gson model of a puzzle payload: the JSON "items" array becomes the list of Item.
 */
package com.sollario.feedapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Puzzle implements Serializable {
    @SerializedName("items")
    private List<Item> items;

    @SerializedName("items")
    public List<Item> getItems() {
        return items;
    }
}
