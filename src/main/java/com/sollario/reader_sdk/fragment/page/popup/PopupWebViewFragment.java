/*
 * Directs links clicked inside the popup article's web view. Links on the infinity scheme are
 * consumed and, by host (share, print or texttospeech, any case), passed to the
 * ArticleInteractionListener that PopupPageFragment sets. Plain http and https links open outside
 * the app through an ACTION_VIEW intent. Every other link, or one that fails, is left to
 * WebViewFragment.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.sollario.reader_sdk.fragment.WebViewFragment;

public class PopupWebViewFragment extends WebViewFragment {
   public static final String ARGS_POPUP_CONTENT = "popupContent";
   private PopupPageFragment.ArticleInteractionListener mArticleInteractionListener;

   protected boolean overrideUrl(WebView view, Uri uri) {
      try {
         // Infinity links always count as handled, even with an unknown host or no listener set,
         // so the web view never tries to load them.
         if("infinity".equalsIgnoreCase(uri.getScheme())) {
            String host = uri.getHost();
            if("share".equalsIgnoreCase(host)) {
               if(this.mArticleInteractionListener != null) {
                  this.mArticleInteractionListener.share();
               }
            } else if("print".equalsIgnoreCase(host)) {
               if(this.mArticleInteractionListener != null) {
                  this.mArticleInteractionListener.print();
               }
            } else if("texttospeech".equalsIgnoreCase(host)) {
               if(this.mArticleInteractionListener != null) {
                  this.mArticleInteractionListener.textToSpeech();
               }
            }

            return true;
         }

         // Returning true after starting the external viewer keeps the popup on its article.
         if(uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      // Reached for other schemes, a null scheme, or after an exception in the checks above.
      return super.overrideUrl(view, uri);
   }

   public PopupPageFragment.ArticleInteractionListener getArticleInteractionListener() {
      return this.mArticleInteractionListener;
   }

   public void setArticleInteractionListener(PopupPageFragment.ArticleInteractionListener listener) {
      this.mArticleInteractionListener = listener;
   }
}
