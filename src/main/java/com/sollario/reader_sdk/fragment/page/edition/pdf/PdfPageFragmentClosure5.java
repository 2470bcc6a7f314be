package com.sollario.reader_sdk.fragment.page.edition.pdf;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.pdftron.sdf.SDFDoc;

class PdfPageFragmentClosure5 implements ICacheManager.CacheDaoListener {
   final BaseReaderPage page;
   final PdfPageFragment fragment;

   PdfPageFragmentClosure5(PdfPageFragment fragment, BaseReaderPage page) {
      this.fragment = fragment;
      this.page = page;
   }

   public void success(CachedObject object) {
      try {
         if(this.fragment.usable()) {
            Runnable saveTask = () -> {
               try {
                  if(this.fragment.usable()) {
                     boolean locked = false;

                     try {
                        // Save the document incrementally into the cache path while holding the doc lock
                        this.fragment.mPdfViewCtrl.docLock(true);
                        locked = true;
                        this.fragment.mPdfDoc.save(object.getFullPath(), SDFDoc.SaveMode.INCREMENTAL, null);
                        PdfPageFragment$5$1 cacheListener = new PdfPageFragment$5$1(this, this.page);
                        this.fragment.mReaderManager.getCacheManager().addToCache(object, this.page.getUrl(), cacheListener);
                     } catch (Exception e) {
                        this.fragment.onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, "PdfPageFragment", e), false);
                     } finally {
                        if(locked) {
                           this.fragment.mPdfViewCtrl.docUnlock();
                        }

                     }
                  }
               }
               catch(Exception e) {
                  e.printStackTrace();
               }

            };
            PSThreadManager.getInstance().submitOnUiThread(saveTask);
         }
      }
      catch(Exception e) {
         e.printStackTrace();
      }

   }

   public void failure(String message) {
      this.fragment.onPageLoadFailed(new ContentException(ContentException.Reason.CACHE_ERROR, "PdfPageFragment"), false);
   }
}
