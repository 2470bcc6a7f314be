/*
 * Hosts a popup article page in a child web view and wires the page's HTML controls to reader
 * actions. A Feed is parsed into a PopupContentObject, and its body is rewritten so the read-aloud
 * button and the text-size controls reach native code. The body is then handed to a
 * PopupWebViewFragment, whose link hooks call back here for share, print and text-to-speech. Text
 * size is stored in shared preferences and broadcast through the action manager, so other popup
 * pages restyle themselves in handleAction. Speech is requested by action and tagged with this
 * page's content id, so that icon updates and stop requests can be matched to the right popup.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentTransaction;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.parser.content.PopupContentParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.component.viewholders.PopupErrorCardVH;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.utilities.FileManipUtils;

import java.io.File;
import java.util.HashMap;

public abstract class PopupPageFragment extends PageFragment {
   private static final String TAG = "PS_" + PopupPageFragment.class.getSimpleName();
   private String cssString;
   private String jsString;
   /**
    * Parsed popup article; its body is rewritten in loadPageContent before it is loaded, printed
    * or read aloud.
    */
   protected PopupContentObject mPopupContentObject;
   protected ViewGroup mWebViewContainer;
   public PopupWebViewFragment mWebViewFragment;
   /**
    * Print-only web view, kept in a field so it stays referenced until onPageFinished starts the
    * print job.
    */
   private WebView mTempWebView;
   /**
    * Becomes true once this page has asked for speech, so onPause sends a stop request only for
    * pages that started speaking.
    */
   private boolean mHasTTS = false;
   /**
    * Set when the child web view reports its content loaded or failed, after the container is made
    * visible.
    */
   public boolean mPopUpPageLoaded = false;

   /**
    * Swaps the image of the btnSpeakAloud element between a pause icon (speaking) and a speech
    * icon (not speaking). The script is posted to the web view's own thread because
    * evaluateJavascript has to run there, and the web view is fetched again inside the post in
    * case it has gone since.
    */
   private void onTextToSpeechStatusChanged(boolean speaking) {
      try {
         if(this.usable() && this.mWebViewFragment != null && this.mWebViewFragment.getWebView() != null) {
            this.mWebViewFragment.getWebView().post(() -> {
               try {
                  WebView webView = this.mWebViewFragment.getWebView();
                  if(webView != null) {
                     String script;
                     if(speaking) {
                        script = "(function() { ";
                        script = script + "document.getElementById(\"btnSpeakAloud\")"
                                + ".src = \"https://media.reader-assets.example/managedservice/assets/icon_pause.png\";";
                     } else {
                        script = "(function() { ";
                        script = script + "document.getElementById(\"btnSpeakAloud\")"
                                + ".src = \"https://media.reader-assets.example/managedservice/assets/icon_speech.png\";";
                     }

                     script = script + " })();";
                     webView.evaluateJavascript(script, null);
                  }
               }
               catch(Exception e) {
                  e.printStackTrace();
               }

            });
         }
      }
      catch(Exception e) {
         e.printStackTrace();
      }

   }

   public String getContentEndpoint(BaseContent content) {
      return content.getUrl();
   }

   public int getLayout() {
      return R.layout.pspopup_page_fragment;
   }

   public void loadPageContent(SimpleContent<?> content) {
      if(content instanceof Feed) {
         Feed feed = (Feed)content;
         // Only Feed content is handled; anything else, or a parse result that is not a
         // PopupContentObject, leaves the page unloaded.
         Object parsed = this.mReaderManager.getParserManager().parse(new PopupContentParser(feed), feed.getContent(), null);
         if(parsed instanceof PopupContentObject) {
            this.mPopupContentObject = (PopupContentObject)parsed;
            // The page's own read() handler is replaced by a navigation to the infinity scheme,
            // which PopupWebViewFragment.overrideUrl catches (host compared case-insensitively)
            // and routes to handleTextToSpeech.
            if(this.mPopupContentObject.getBody().contains("onclick=\"read()\"")) {
               this.mPopupContentObject.setBody(this.mPopupContentObject.getBody().replace("onclick=\"read()\"", "onclick=\"window.location = 'infinity://TEXTTOSPEECH'\""));
            }

            // The text-size script must go in before loadWebView copies the body into the fragment
            // arguments.
            this.mPopupContentObject.setBody(this.injectTextSizeCallbacks(this.mPopupContentObject.getBody()));
            this.loadWebView();
         }
      }

   }

   // Inserts the text size script just before the closing body/html tags
   protected String injectTextSizeCallbacks(String html) {
      String result = html;

      try {
         // Nothing is injected unless the HTML ends exactly with the closing body and html tags;
         // otherwise the input comes back unchanged, and any failure also returns it unchanged.
         if(!TextUtils.isEmpty(html) && this.usable() && html.endsWith("</body></html>")) {
            String script = FileManipUtils.loadAssetTextAsString(this.getContext(), "article-text-size-injct.js");
            // The script's placeholder is filled with the stored size, so the page opens at the
            // reader's last choice (26px if none is stored).
            script = script.replace("[[FONTSIZE]]", this.getArticleTextSizePreference());
            int length = html.length();
            StringBuilder builder = new StringBuilder(html);
            // The script goes just before the 14-character suffix: for a 100-character page it is
            // inserted at index 86, inside the body.
            builder.insert(length - "</body></html>".length(), "<script>" + script + "</script>");
            result = builder.toString();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   public void loadPageContent(File file) {
   }

   public void onPageContentLoaded(IContent content) {
      super.onPageContentLoaded(content);
      // Visibility is changed on the UI thread because this may be called from a web view load
      // callback.
      PSThreadManager.getInstance().submitOnUiThread(() -> this.mWebViewContainer.setVisibility(View.VISIBLE));
      this.mPopUpPageLoaded = true;
   }

   public void setupViews(View view) {
      super.setupViews(view);
      this.mWebViewContainer = view.findViewById(R.id.webViewContainer);
   }

   protected void loadWebView() {
      try {
         if(this.usable()) {
            // A new child fragment is built each time; replace() in the transaction below swaps
            // out any earlier one in webViewContainer.
            this.mWebViewFragment = new PopupWebViewFragment();
            Bundle arguments = new Bundle();
            arguments.putString("url", this.mContent.getUrl());
            arguments.putString("htmlContent", this.mPopupContentObject.getBody());
            arguments.putBoolean("disableRedirectPrompt", true);
            this.mWebViewFragment.setArguments(arguments);
            this.mWebViewFragment.setWebViewLoadListener(new LoadingCallback() {
               public void loaded(boolean loaded) {
                  // The JavaScript bridge is attached under the name "Android" once the web view
                  // exists, so the injected text-size script can call increaseTextSize and
                  // decreaseTextSize.
                  PopupPageFragment.this.mWebViewFragment.getWebView().addJavascriptInterface(PopupPageFragment.this.new TextSizeChangeInterface(), "Android");
               }

               public void failed(ContentException exception) {
                  PopupPageFragment.this.hideProgressBar();
               }
            });
            this.mWebViewFragment.setWebViewContentLoadListener(new LoadingCallback() {
               public void loaded(boolean loaded) {
                  PopupPageFragment.this.hideProgressBar();
                  PopupPageFragment.this.onPageContentLoaded(PopupPageFragment.this.mPopupContentObject);
               }

               // A failed load still calls onPageContentLoaded, so the container is shown and the
               // progress bar hidden whatever the result.
               public void failed(ContentException exception) {
                  PopupPageFragment.this.hideProgressBar();
                  PopupPageFragment.this.onPageContentLoaded(PopupPageFragment.this.mPopupContentObject);
               }
            });
            this.mWebViewFragment.setArticleInteractionListener(new ArticleInteractionListener() {
               public void share() {
                  if(PopupPageFragment.this.usable() && PopupPageFragment.this.mPopupContentObject != null) {
                     PopupPageFragment.this.mReaderManager.getSharingManager().share(PopupPageFragment.this.getActivity(), PopupPageFragment.this.mPopupContentObject.getHeadline(), PopupPageFragment.this.mPopupContentObject.getHeadline(), PopupPageFragment.this.mPopupContentObject.getShareLink());
                  }

               }

               // Prints the rewritten body, which includes the injected text-size script.
               public void print() {
                  if(PopupPageFragment.this.mPopupContentObject != null) {
                     PopupPageFragment.this.doWebViewPrint(PopupPageFragment.this.mPopupContentObject.getBody());
                  }

               }

               public void textToSpeech() {
                  PopupPageFragment.this.handleTextToSpeech();
               }
            });
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.webViewContainer, this.mWebViewFragment);
            transaction.commit();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   public boolean handleAction(Action action) {
      if(action != null) {
         try {
            Action.ActionName name = action.getName();
            HashMap<Action.ActionParam, Object> params = action.getParams();
            String popupId;
            boolean speaking;
            switch(name) {
            // Only acts on icon changes tagged with this page's content id; an id that does not
            // match leaves the labelled block and the action still counts as handled.
            case TTS_ICONCHANGE:
               checkPopup:
               if(params != null) {
                  Object popupIdParam = params.get(Action.ActionParam.POPUP_ID);
                  if(popupIdParam instanceof String) {
                     popupId = (String)popupIdParam;
                     if(this.mContent == null || !this.mContent.getId().equals(popupId)) {
                        break checkPopup;
                     }

                     // TTS_BOOLEAN is read as a Boolean; if it is missing or of another type, the
                     // exception is caught below and the action falls through to the parent
                     // handler.
                     speaking = ((Boolean)params.get(Action.ActionParam.TTS_BOOLEAN)).booleanValue();
                     this.onTextToSpeechStatusChanged(speaking);
                  }
               }

               return true;
            case TEXT_SIZE_CHANGED:
               if(params != null) {
                  Object pageGuid = params.get(Action.ActionParam.PAGE_GUID);
                  // The page that sent the change carries its own id as PAGE_GUID and is skipped;
                  // every other popup page re-applies the stored size through the page's
                  // setFontSizeTo function.
                  if(pageGuid instanceof String && !((String)pageGuid).equals(this.mContent.getId()) && this.mWebViewFragment != null && this.mWebViewFragment.getWebView() != null) {
                     this.mWebViewFragment.getWebView().post(() -> {
                        WebView webView = this.mWebViewFragment.getWebView();
                        if(webView != null) {
                           String script = "setFontSizeTo(\"" + this.getArticleTextSizePreference() + "\")";
                           webView.evaluateJavascript(script, null);
                        }

                     });
                  }
               }

               Log.d(TAG, "Action: " + name);

               return true;
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Reached for other action names, a null action, or when handling above throws.
      return super.handleAction(action);
   }

   public String getUniqueId() {
      String uniqueId = null;
      // Only reader pages have an edition guid; any other content gives null.
      if(this.mContent instanceof BaseReaderPage) {
         BaseReaderPage page = (BaseReaderPage)this.mContent;
         uniqueId = page.getEditionGuid();
      }

      return uniqueId;
   }

   /**
    * Prints from a separate off-screen web view rather than the visible one; printing starts only
    * after onPageFinished, because a print adapter made before the page loads would print an empty
    * document.
    */
   private void doWebViewPrint(String html) {
      try {
         if(this.usable()) {
            this.cssString = "";
            this.jsString = "";
            WebView printView = new WebView(this.getActivity());
            this.mTempWebView = printView;   // held until its page has loaded and gone to print
            printView.setWebViewClient(new WebViewClient() {
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  return false;
               }

               public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                  return false;
               }

               public void onPageFinished(WebView view, String url) {
                  super.onPageFinished(view, url);
                  PopupPageFragment.this.createWebPrintJob(view);
               }
            });
            WebSettings settings = printView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setJavaScriptEnabled(true);
            // Puzzle pages are laid out at their full width and have their image controls hidden,
            // so those controls do not show on paper.
            if(html.contains("Puzzles -")) {
               settings.setLoadWithOverviewMode(true);
               settings.setUseWideViewPort(true);
               html = html.replace("class=\"imageControls\"", "class=\"imageControls\" style=\"display: none\"");
            }

            // A null base URL means relative links in the body are not resolved against the
            // article URL.
            printView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void createWebPrintJob(WebView view) {
      try {
         if(this.usable()) {
            PrintManager printManager = (PrintManager)this.getActivity().getSystemService(Context.PRINT_SERVICE);
            String jobName = this.getString(R.string.app_name) + " Document";
            PrintDocumentAdapter printAdapter;
            // The adapter that takes a document name exists from Lollipop on; older versions use
            // the unnamed one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               printAdapter = view.createPrintDocumentAdapter(jobName);
            } else {
               printAdapter = view.createPrintDocumentAdapter();
            }

            // The job name is the app name followed by " Document"; default print attributes let
            // the system dialog choose the settings.
            printManager.print(jobName, printAdapter, (new PrintAttributes.Builder()).build());
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void handleTextToSpeech() {
      try {
         if(this.usable() && this.mPopupContentObject != null && !TextUtils.isEmpty(this.mPopupContentObject.getBody())) {
            String body = this.mPopupContentObject.getBody();
            // Speech text is taken from between the first "<body" tag's closing ">" and "</body>";
            // newlines are removed first so that source formatting adds no pauses.
            int bodyStart = body.indexOf("<body");
            String bodyPart = body.substring(bodyStart).replace("\n", "");
            // Scripts and images are removed before Html.fromHtml so that script text and image
            // replacement characters are not spoken.
            Spanned spanned = Html.fromHtml(this.removeImages(this.removeScripts(bodyPart.substring(bodyPart.indexOf(">") + 1, bodyPart.indexOf("</body>")))));
            char[] chars = new char[spanned.length()];
            TextUtils.getChars(spanned, 0, spanned.length(), chars, 0);
            // Newlines left at this point come from Html.fromHtml's rendering of block elements
            // and become periods, giving the speech engine sentence breaks.
            String speech = (new String(chars)).replace("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&").replace("<", "").replace(">", "").replace("\\s\\s+", "").replace("\n", ".");
            this.mHasTTS = true;
            Action speakAction = new Action();
            speakAction.setName(Action.ActionName.TTS_SPEAK);
            speakAction.addParam(Action.ActionParam.TTS_SPEECH, speech);
            // The popup id lets the answering TTS_ICONCHANGE action and the later TTS_STOP reach
            // this page only.
            speakAction.addParam(Action.ActionParam.POPUP_ID, this.mContent.getId());
            this.mReaderManager.getActionManager().notify(speakAction);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Cuts each script element from its opening tag through the ">" of its "</script>". For
    * "a<script>x</script>b": start is 1, scriptEnd is 9 within the rest, and the ">" is 8 past
    * that, so end is 1+9+8+1 = 19, leaving "ab". Any exception returns the input unchanged.
    */
   private String removeScripts(String html) {
      String result = html;

      try {
         int length = html.length();

         for(int start = html.indexOf("<script"); start != -1; start = result.indexOf("<script")) {
            String rest = result.substring(start);
            int scriptEnd = rest.indexOf("</script>");
            int tagEnd = rest.substring(scriptEnd).indexOf(">");
            if(tagEnd != -1) {
               int end = scriptEnd + start + tagEnd;
               ++end;
               if(end <= length) {
                  result = result.substring(0, start) + result.substring(end);
               } else {
                  result = result.substring(0, start);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         result = html;
      }

      return result;
   }

   /**
    * Cuts each img tag from "<img" through its first ">", and stops when a tag has no closing ">".
    * For "a<img src=x>b": start is 1, the ">" is 10 into the rest, so end is 12, leaving "ab". Any
    * exception returns the input unchanged.
    */
   private String removeImages(String html) {
      String result = html;

      try {
         int length = html.length();

         for(int start = html.indexOf("<img"); start != -1; start = result.indexOf("<img")) {
            int tagEnd = result.substring(start).indexOf(">");
            if(tagEnd != -1) {
               int end = tagEnd + start;
               ++end;
               if(end <= length) {
                  result = result.substring(0, start) + result.substring(end);
               } else {
                  result = result.substring(0, start);
               }
            } else {
               break;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         result = html;
      }

      return result;
   }

   public void saveArticleTextSizePreference(String textSize) {
      try {
         if(this.usable()) {
            SharedPreferences.Editor editor = this.getActivity().getSharedPreferences(Consts.USER_PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putString(Consts.Internal.ARTICLE_TEXT_SIZE_KEY, textSize);
            // commit() writes synchronously, so a read straight afterwards in
            // getArticleTextSizePreference sees the new size.
            editor.commit();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }

   }

   public String getArticleTextSizePreference() {
      // The "26px" fallback is used when the fragment is not usable, the key is unset, or reading
      // fails.
      String textSize = "26px";

      try {
         if(this.usable()) {
            textSize = this.getActivity().getSharedPreferences(Consts.USER_PREFERENCES, Context.MODE_PRIVATE).getString(Consts.Internal.ARTICLE_TEXT_SIZE_KEY, "26px");
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      return textSize;
   }

   /**
    * Stores the size first so that pages reacting to the broadcast read the new value; the page's
    * own id marks it as the sender, and handleAction skips the sender.
    */
   public void updateTextSize(String textSize) {
      this.saveArticleTextSizePreference(textSize);
      Action action = new Action(Action.ActionName.TEXT_SIZE_CHANGED, TAG, Action.ActionParam.PAGE_GUID, this.mContent.getId());
      // Forced notification so that repeating the same size still reaches the other pages.
      action.setForceNotify(true);
      this.mReaderManager.getActionManager().notify(action);
   }

   public void adjustFontTextSize() {
      try {
         if(this.usable() && this.mWebViewFragment != null) {
            this.mWebViewFragment.adjustFontSize();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   protected ErrorCardVH createErrorCardVH(ViewGroup parent, View.OnClickListener listener, View.OnClickListener secondaryListener) {
      return new PopupErrorCardVH(parent, listener, secondaryListener);
   }

   public void printPage() {
      try {
         if(this.usable() && this.mPopupContentObject != null) {
            this.doWebViewPrint(this.mPopupContentObject.getBody());
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   public PopupContentObject getPopupContentObject() {
      return this.mPopupContentObject;
   }

   public void onPause() {
      try {
         // Speech started by this page is stopped when the page pauses; pages that never spoke
         // send nothing.
         if(this.mHasTTS) {
            Action stopAction = new Action();
            stopAction.setName(Action.ActionName.TTS_STOP);
            stopAction.addParam(Action.ActionParam.TTS_BOOLEAN, false);
            stopAction.addParam(Action.ActionParam.POPUP_ID, this.mContent.getId());
            this.mReaderManager.getActionManager().notify(stopAction);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      super.onPause();
   }

   public String getPageType() {
      return "popup";
   }

   public interface ArticleInteractionListener {
      void share();

      void print();

      void textToSpeech();
   }

   /**
    * Exposed to page script as "Android"; both methods only store and broadcast the value the
    * script passes, so the script decides the new size in both directions.
    */
   public class TextSizeChangeInterface {
      public TextSizeChangeInterface() {
      }

      @JavascriptInterface
      public void increaseTextSize(String textSize) {
         PopupPageFragment.this.updateTextSize(textSize);
      }

      @JavascriptInterface
      public void decreaseTextSize(String textSize) {
         PopupPageFragment.this.updateTextSize(textSize);
      }
   }
}
