/*
 * An immutable, serializable float width and height that can travel in Bundles; getShortestSide
 * returns the smaller of the two.
 */
package com.sollario.feedapp.models;

import java.io.Serializable;

public class Size implements Serializable {
    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getShortestSide() {
        return Math.min(width, height);
    }
}
