/*
 * Callback with one no-argument method, onEvent, for a page event.
 */
package com.sollario.feedapp;

public interface PageEventListener {
    void onEvent();
}
