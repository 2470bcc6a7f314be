/*
 * Hosts a WebView whose page comes from the arguments: setupArguments reads the URL and the HTML,
 * setupViews configures the WebView and its client, and setupComponents starts the load, so it
 * needs mWebView from setupViews first. The client sends link clicks to overrideUrl and turns page
 * results into calls on the content load listener. mMainFrameFailed is shared between the client's
 * error and finish callbacks. The lifecycle overrides pause, resume and destroy the WebView along
 * with the fragment.
 */
package com.sollario.reader_sdk.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.Consts;

/**
 * Shows a URL, or HTML ("htmlContent", with "url" as its base), in a WebView with JavaScript; links go through
 * {@link #overrideUrl(WebView, Uri)}. The load listener hears when the WebView is ready (before the content loads),
 * the content load listener when the content has loaded.
 */
public class WebViewFragment extends BaseFragment {

    private static final String TAG = "PS_" + WebViewFragment.class.getSimpleName();

    protected WebView mWebView;
    protected String mUrl;
    protected String mHtmlContent;
    protected LoadingCallback mWebViewLoadListener;
    protected LoadingCallback mWebViewContentLoadListener;
    /**
     * Set once any main-frame request fails and never cleared here, so onPageFinished, which the
     * WebView still calls after an error, does not also report the page as loaded.
     */
    private boolean mMainFrameFailed;

    @Override
    public int getLayout() {
        return R.layout.ps_webview_fragment;
    }

    @Override
    public void setupArguments(Bundle arguments) {
        if (arguments != null) {
            mUrl = arguments.getString("url");
            mHtmlContent = arguments.getString("htmlContent");
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void setupViews(View view) {
        mWebView = view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return overrideUrl(webView, request.getUrl());
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (mWebViewContentLoadListener != null && !mMainFrameFailed) {
                    mWebViewContentLoadListener.loaded(true);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                // Errors from subresources such as images leave the flag and the listener alone;
                // only a failed main document counts as a content failure.
                mMainFrameFailed |= request.isForMainFrame();
                if (request.isForMainFrame() && mWebViewContentLoadListener != null) {
                    mWebViewContentLoadListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR,
                            String.valueOf(error.getDescription()), TAG));
                }
            }
        });
        adjustFontSize();
    }

    @Override
    public void setupComponents() {
        // Fires before any load starts, and even when there is nothing to load, so it only means
        // that the WebView exists.
        if (mWebViewLoadListener != null) {
            mWebViewLoadListener.loaded(true);
        }
        if (!TextUtils.isEmpty(mHtmlContent)) {
            // HTML wins when both are given; mUrl then serves only as the base for relative links,
            // and it may be null.
            mWebView.loadDataWithBaseURL(mUrl, mHtmlContent, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else if (mWebViewContentLoadListener != null) {
            // With neither HTML nor a URL nothing is loaded, and a content listener, if set, gets
            // an INVALID_URL failure.
            mWebViewContentLoadListener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
        }
    }

    /**
     * @return TRUE if this fragment took care of the link, FALSE to let the WebView load it
     */
    protected boolean overrideUrl(WebView view, Uri uri) {
        return false;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Sets the text zoom to the user's font size (percent; {@link Consts.Internal#POPUP_FONT_SIZE}).
     */
    public void adjustFontSize() {
        // Does nothing before setupViews, after onDestroyView or while detached; setupViews calls
        // it once the WebView exists.
        if (mWebView != null && getActivity() != null) {
            // The value is a percentage with 100 as the default, so a stored 120 shows text at
            // 120% and an unset preference leaves the size unchanged.
            int fontSize = getActivity().getSharedPreferences(Consts.USER_PREFERENCES, Context.MODE_PRIVATE)
                    .getInt(Consts.Internal.POPUP_FONT_SIZE, 100);
            mWebView.getSettings().setTextZoom(fontSize);
        }
    }

    public void setWebViewLoadListener(LoadingCallback listener) {
        mWebViewLoadListener = listener;
    }

    public void setWebViewContentLoadListener(LoadingCallback listener) {
        mWebViewContentLoadListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment's own pause, mirroring onResume, which resumes
        // it after super.
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Nulling the field after destroy makes onResume, onPause, adjustFontSize and
            // getWebView see no WebView rather than a destroyed one.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
