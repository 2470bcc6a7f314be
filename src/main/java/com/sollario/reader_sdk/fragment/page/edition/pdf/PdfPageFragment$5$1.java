package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.util.Log;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

class PdfPageFragment$5$1 implements ICacheManager.CacheDaoListener {
   final BaseReaderPage page;
   final PdfPageFragmentClosure5 closure;

   PdfPageFragment$5$1(PdfPageFragmentClosure5 closure, BaseReaderPage page) {
      this.closure = closure;
      this.page = page;
   }

   public void success(CachedObject object) {
      try {
         Log.d("PdfPageFragment", "savedGeneratedPdf: " +  object.getFullPath() + " & name: " + this.page.getDisplayName());

         this.closure.fragment.writeHasWrittenOverlays(this.page);
         PSThreadManager.getInstance().submitOnUiThread(() -> {
            try {
               this.closure.fragment.loadPageContent(object.getFullPath());
            }
            catch(Exception e) {
               e.printStackTrace();
            }

         });
      }
      catch(Exception e) {
         e.printStackTrace();
      }

   }

   public void failure(String message) {
      this.closure.fragment.onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, "PdfPageFragment"), false);
   }
}
