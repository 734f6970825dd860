package com.nornetro.android.app.ui.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornetro.android.app.callback.WebViewCallback;

/**
 * Forwards WebView page lifecycle events to a WebViewCallback; every callback is skipped when the
 * listener is null.
 */
public class PageWebViewClient extends WebViewClient {
    private WebViewCallback listener;

    public PageWebViewClient(WebViewCallback listener) {
        this.listener = listener;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        if(listener!=null)
            listener.onPageLoaded(view,url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(listener!=null)
            listener.onLoadStarted();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(listener!=null)
            listener.onLoadFailed();
    }
    /**
     * On API 23 and later this overload receives resource errors; it funnels those of the main
     * frame into the legacy overload, which older levels call for the main frame only, so
     * onLoadFailed fires the same way on every SDK level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Redirect to deprecated method, so you can use it in all SDK versions
        if (request.isForMainFrame())
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }



}
