package com.nornetro.android.app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.callback.ProgressListener;
import com.nornetro.android.app.callback.WebViewCallback;
import com.nornetro.android.app.ui.web.PageWebViewClient;
import com.nornetro.android.app.ui.web.WebAppBridge;

/**
 * Store page in a WebView. The page comes from the READPOINT_BURL argument; a path that is not a
 * full URL is loaded from AppConstants.BASE_URL. The page title goes to the listener once loaded,
 * and a failed load steps back to the previous page.
 */
public class WebViewFragment extends Fragment implements WebViewCallback {

	private WebView webView;
	private ProgressListener listener;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		webView.setWebViewClient(new PageWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Pages can call WebAppBridge through the JavaScript object "Android".
		webView.addJavascriptInterface(new WebAppBridge(getActivity()), "Android");

		loadPage(getArguments().getString(AppConstants.ExtraKeys.EXTRA_BURL));
		return webView;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public WebView getWebView() {
		return webView;
	}

	public void loadPage(String page) {
		// The argument keeps the page as given, before any BASE_URL prefix, so a recreated view
		// loads it the same way.
		getArguments().putString(AppConstants.ExtraKeys.EXTRA_BURL, page);

		if (!page.startsWith("http")) {
			// For example, "store/list" and "/store/list" both become BASE_URL + "/store/list".
			page = AppConstants.BASE_URL + (page.startsWith("/") ? "" : "/") + page;
		}
		webView.loadUrl(page);
	}

	@Override
	public void onLoadStarted() {
	}

	@Override
	public void onPageLoaded(WebView view, String url) {
		if (listener != null && view.getTitle() != null) {
			listener.onMessage(view.getTitle());
		}
	}

	@Override
	public void onLoadFailed() {
		if (listener != null) {
			listener.onComplete();
		}
	}
}
