package com.sollario.reader_sdk.component.listener;

/**
 * The page of a spread that the user chose.
 */
public interface PageSelectedListener {

    /**
     * Left and right are the two pages of the spread.
     */
    void leftPageSelected();

    void rightPageSelected();
}
