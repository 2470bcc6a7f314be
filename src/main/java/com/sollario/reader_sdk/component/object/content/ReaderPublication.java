/*
 * Pairs a publication's content record with its editions. The setter stores the list reference it
 * is given without copying it, and the list stays null until it is set.
 */
package com.sollario.reader_sdk.component.object.content;

import java.util.List;

/**
 * A publication and its editions.
 */
public class ReaderPublication extends BaseContent {

    private List<ReaderEdition> mEditions;

    public List<ReaderEdition> getEditions() {
        return mEditions;
    }

    public void setEditions(List<ReaderEdition> editions) {
        this.mEditions = editions;
    }
}
