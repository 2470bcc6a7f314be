/*
 * Declares the storage operations for reader pages and editions as abstract queries, in blocking,
 * single-row and LiveData forms, and adds concrete helpers built only from those queries. Page
 * writes enter through insertPages or upsertPage, which try insertReaderPage first and fall back
 * to updateReaderPage when it returns -1. Before that fallback, a page without content is compared
 * with its stored copy and merged with it. Deleting an edition removes its pages before the
 * edition row. The read helpers attach pages to editions or wrap each page's live query in a
 * DistinctLiveData. No state is shared besides the log tag.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import android.util.Log;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.util.Consts;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentDao {

    /**
     * Log tag; every log call in this class sits behind Consts.isDebug, so nothing is logged while
     * that flag is false.
     */
    private static final String TAG = "PS_" + ContentDao.class.getSimpleName();

    //region READER PAGE

    public abstract List<ReaderPage> getPages(String editionGuid);

    public abstract LiveData<List<ReaderPage>> getLivePages(String editionGuid);

    public abstract List<ReaderPage> getPages(boolean includeAds);

    public abstract LiveData<List<ReaderPage>> getLivePages(boolean includeAds);

    public abstract List<ReaderPage> getPages(List<String> editionGuids);

    public abstract List<ReaderPage> getPages(List<String> editionGuids, String pageType);

    public abstract List<ReaderPage> getPages(List<String> editionGuids, String pageType, int pageNumber);

    public abstract List<ReaderPage> getPages(String editionGuid, String pageType);

    public abstract LiveData<List<ReaderPage>> getLivePages(String editionGuid, String pageType);

    public abstract List<ReaderPage> getPages(String editionGuid, boolean downloaded);

    public abstract LiveData<List<ReaderPage>> getLivePages(String editionGuid, boolean downloaded);

    public abstract List<ReaderPage> getBookmarkedPages(String editionGuid, boolean bookmarked);

    public abstract List<ReaderPage> getPages(String editionGuid, String pageType, boolean downloaded);

    public abstract LiveData<List<ReaderPage>> getLivePages(String editionGuid, String pageType, boolean downloaded);

    public abstract LiveData<List<ReaderPage>> getLiveBookmarkedPages(String editionGuid, boolean bookmarked);

    public abstract LiveData<List<ReaderPage>> getLivePageInList(String pageId);

    public abstract LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, int pageNumber);

    public abstract ReaderPage getPage(String pageId);

    public abstract ReaderPage getPage(String editionGuid, int pageNumber);

    public abstract ReaderPage getPage(String editionGuid, String pageType, String pageId);

    public abstract ReaderPage getPage(String editionGuid, String pageType);

    public abstract ReaderPage getPage(String editionGuid, String pageType, int pageNumber);

    public abstract LiveData<ReaderPage> getLivePage(String pageId);

    public abstract LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, String pageId);

    public abstract LiveData<ReaderPage> getLivePage(String editionGuid, String pageType);

    public abstract LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, int pageNumber);

    public abstract LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, String pageType);

    public abstract LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, String pageType, int pageNumber);

    public abstract LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, String pageType, String pageId);

    public abstract LiveData<ReaderPage> getLivePage(String editionGuid, int pageNumber);

    public abstract List<ReaderPage> getDownloadedPages(boolean downloaded);

    public abstract List<ReaderPage> getDownloadedPages(String editionGuid, boolean downloaded);

    /**
     * Returns the new row id. upsertPage reads -1 as a row that was not inserted and switches to
     * its update path. Within this class it is reached only through insertPage.
     */
    protected abstract long insertReaderPage(ReaderPage page);

    /**
     * Within this class it is reached only through updatePage, which filters out anything that is
     * not a ReaderPage.
     */
    protected abstract void updateReaderPage(ReaderPage page);

    public abstract void deleteReaderPage(ReaderPage page);

    public abstract void deletePages(String editionGuid);

    public abstract void deletePages(String editionGuid, boolean downloaded);

    //endregion

    //region READER EDITION
    public abstract ReaderEdition getEdition(String editionGuid);

    public abstract LiveData<ReaderEdition> getLiveEdition(String editionGuid);

    public abstract List<ReaderEdition> getEditions();

    public abstract LiveData<List<ReaderEdition>> getLiveAllEditions();

    public abstract List<ReaderEdition> getEditions(List<String> editionGuids);

    public abstract List<ReaderEdition> getEditions(boolean downloaded);

    public abstract List<ReaderEdition> getEditions(List<String> editionGuids, boolean downloaded);

    public abstract void insertEdition(ReaderEdition edition);

    public abstract void updateEdition(ReaderEdition edition);

    public abstract void deleteReaderEdition(ReaderEdition edition);

    public abstract String getPubGuidForEditionGuid(String editionGuid);

    public abstract String getPopupListUrlForEditionGuid(String editionGuid);

    //endregion

    // Only ReaderPage instances can be stored; anything else reports a failed insert.
    private long insertPage(BaseReaderPage page){
        if(page instanceof ReaderPage){
            return insertReaderPage((ReaderPage)page);
        }
        // The -1 sends such pages down upsertPage's update path, where updatePage ignores them
        // too, so they are never written.
        return -1L;
    }

    /**
     * Mirrors insertPage: a BaseReaderPage that is not a ReaderPage is dropped with no write and
     * no error.
     */
    private void updatePage(BaseReaderPage page){
        if(page instanceof ReaderPage){
            updateReaderPage((ReaderPage)page);
        }
    }

    /**
     * Pages go first, matched by the edition's guid, then the edition row itself. A null edition
     * throws NullPointerException before anything is deleted.
     */
    public void deleteEdition(ReaderEdition edition){
        // Delete Pages within edition.
        deletePages(edition.getEditionGuid());
        // Delete Edition.
        deleteReaderEdition(edition);
    }

    /**
     * Same type filter as updatePage; other page types are ignored silently.
     */
    public void deletePage(BaseReaderPage page){
        if(page instanceof ReaderPage){
            deleteReaderPage((ReaderPage)page);
        }
    }

    /**
     * Returns all distinct live pages for a given edition and type
     */
    public List<LiveData<ReaderPage>> getDistinctPages(String editionGuid, String pageType){
        // The page list is read once here, so the result holds one LiveData per page that exists
        // at call time; pages stored later get no entry.
        List<LiveData<ReaderPage>> distinctPages = new ArrayList<LiveData<ReaderPage>>();

        List<ReaderPage> pages =  getPages(editionGuid, pageType);

        for(final ReaderPage page : pages){

            distinctPages.add(new DistinctLiveData<ReaderPage>(){

                @Override
                protected boolean equals(ReaderPage local, ReaderPage api) {
                    return local != null ? local.equals(api) : false;
                }

                @Override
                protected LiveData<ReaderPage> load() {
                    // Loads by this page's id within the edition guid and page type passed to
                    // getDistinctPages, both captured from the enclosing call.
                    return ContentDao.this.getLivePage(editionGuid, pageType, page.getId());
                }
            }.asLiveData());

        }
        return distinctPages;
    }

    public ReaderEdition getEditionWithPages(String localEditionId, String pageType) {
        // Returns null when no edition has this id; the same id is used as the edition guid to
        // load pages of the given type.
        ReaderEdition readerEdition = getEdition(localEditionId);
        if(readerEdition != null){
            readerEdition.setPages(getPages(localEditionId, pageType));
        }
        return readerEdition;
    }

    //region BULK INSERTS

    /**
     * Returns existing Editions, with Reader Pages
     */
    public List<ReaderEdition> getEditionsWithPages(List<String> localEditionIds, String pageType) {
        // Ids with no edition are skipped, so the list can be shorter than the input. If a lookup
        // throws, the exception is printed and the editions gathered so far are returned. A null
        // id list yields an empty list.
        List<ReaderEdition> readerEditions = new ArrayList<ReaderEdition>();
        try{
            for(String readerEditionId : localEditionIds){
                ReaderEdition readerEdition = getEditionWithPages(readerEditionId, pageType);
                if(readerEdition != null){
                    readerEditions.add(readerEdition);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return readerEditions;
    }

    /**
     * For each reader page, attempts to insert into the DB, if it fails it will update
     */
    public void insertPages(List<? extends BaseReaderPage> itemsToInsert){
        // upsertPage catches its own exceptions, so one failing page does not stop the rest. This
        // outer catch covers failures of the loop itself, such as a null list.
        try{
            for(BaseReaderPage page : itemsToInsert){
                upsertPage(page);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Attempts to insert a page. If that fails and the page has no content, it is compared with
     * what is currently in the DB and only updated when they differ; a page with content is updated directly.
     */
    public void upsertPage(BaseReaderPage itemToInsert){
        try{
            long id = insertPage(itemToInsert);

            // Any id other than -1 counts as a fresh insert and nothing more is done. With -1, a
            // page that has content is updated outright, while a page without content is checked
            // against the stored copy first.
            if(id == -1){

                boolean updatable = true;
                if(!itemToInsert.hasContent()){
                    if(Consts.isDebug) Log.d(TAG, "!hasContent");
                    // The stored copy is found by edition guid, page type and id. If it exists and
                    // differs, combineWith merges its data into the incoming page before the
                    // update. If it is missing or equal, the else branch sets updatable to false
                    // and no write happens.
                    BaseReaderPage readerPageToCompare = getPage(itemToInsert.getEditionGuid(), itemToInsert.getPageType(), itemToInsert.getId());

                    if(readerPageToCompare != null && !readerPageToCompare.equals(itemToInsert)){
                        if(Consts.isDebug) Log.d(TAG, "!existingPageEqual");
                        itemToInsert.combineWith(readerPageToCompare);
                    } else{
                        if(Consts.isDebug) Log.d(TAG, "existingPageEqual");
                        updatable = false;
                    }
                } else if(Consts.isDebug) Log.d(TAG, "hasContent");


                if(updatable){
                    if(Consts.isDebug) Log.d(TAG, "updating");
                    updatePage(itemToInsert);
                } else{
                    if(Consts.isDebug) Log.d(TAG, "!updating");
                }
                // Runs whenever the insert returned -1, including when the update was skipped.
                if(Consts.isDebug) Log.d(TAG, "upsertPage: update " + itemToInsert.getPageType() + ", " + itemToInsert.getId());
            }
            else{
                if(Consts.isDebug) Log.d(TAG, "upsertPage: insert " + itemToInsert.getPageType() + ", " + itemToInsert.getId());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //endregion


}
