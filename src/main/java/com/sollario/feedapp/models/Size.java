package com.sollario.feedapp.models;

public class Size {
    private float width;
    private float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getShortestSide() {
        return Math.min(width, height);
    }
}
