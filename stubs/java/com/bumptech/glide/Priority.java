// Stands in for com.bumptech.glide.Priority (Glide).
package com.bumptech.glide;

public enum Priority {
    IMMEDIATE, HIGH, NORMAL, LOW
}
