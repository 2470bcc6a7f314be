/*
 * Declares reads, inserts and deletes for DownloadEntry rows, plus one concrete helper that
 * filters the live list of all entries.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;

import java.util.List;

public abstract class EditionDao {

    //Queries.
    public abstract LiveData<List<DownloadEntry>> getAllEntries();

    /**
     * Emits a list only when it is not equal to the previous one, comparing with List.equals and
     * so DownloadEntry.equals element by element; the first value always passes.
     */
    public LiveData<List<DownloadEntry>> getDistinctEntries(){
        return Transformations.distinctUntilChanged(getAllEntries());
    }

    public abstract List<DownloadEntry> getDownloadEntries();

    public abstract DownloadEntry getDownloadEntry(String localEditionId);

    public abstract DownloadEntry deleteDownloadEntry(String localEditionId);

    //Insert / update / delete
    public abstract void insert(DownloadEntry downloadEntry);

    public abstract void delete(DownloadEntry downloadEntryToDelete);

}
