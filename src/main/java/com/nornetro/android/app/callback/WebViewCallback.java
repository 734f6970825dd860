/*
 * Callbacks for a WebView load starting, finishing with its URL, or failing.
 */
package com.nornetro.android.app.callback;

import android.webkit.WebView;

public interface WebViewCallback {
	public void onLoadStarted();

	public void onPageLoaded(WebView webView, String url);

	public void onLoadFailed();
}
