/*
 * Displays a URL in a WebView with JavaScript, DOM storage, file access and a 16 MB app cache in
 * the app's cache directory, and shows a non-cancelable "Loading..." dialog while a page loads.
 * The fragment passes itself to PageWebViewClient as the WebViewCallback whose onLoadStarted,
 * onPageLoaded and onLoadFailed show or dismiss that dialog; a failure loads the bundled fail.html
 * asset. setUrl must be called before the view is built, because onCreateView loads the stored url
 * and loadUrl does nothing while the WebView is null.
 */
package com.nornetro.android.app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornetro.android.app.R;
import com.nornetro.android.app.callback.ActionListener;
import com.nornetro.android.app.callback.WebViewCallback;
import com.nornetro.android.app.ui.web.PageWebViewClient;

public class LinkFragment extends Fragment implements WebViewCallback {

	private WebView webView;
	private ProgressDialog loadingDialog;
	private ActionListener listener;
	private String url;
	
	//------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_link, container, false);

		webView = (WebView) v.findViewById(R.id.webViewId);
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		
		webView.setWebViewClient(new PageWebViewClient(LinkFragment.this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// 16 * 1024 * 1024 is 16,777,216 bytes.
		webView.getSettings().setAppCacheMaxSize(16 * 1024 * 1024);
		String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		TextView closeView = (TextView) v.findViewById(R.id.close_view);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close label does nothing unless a listener was set.
				if(listener != null){
					listener.onCancel();
				}
			}
		});
		loadUrl();
		return v;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void loadUrl() {
		if(webView != null){
			webView.loadUrl(url);
		}
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onPageLoaded(WebView view, String url) {
		if(loadingDialog != null && loadingDialog.isShowing()){
			// Exceptions from dismiss are printed and swallowed so a load callback cannot crash
			// the fragment.
			try{
				loadingDialog.dismiss();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoadFailed() {
		if(loadingDialog != null && loadingDialog.isShowing()){
			try{
				loadingDialog.dismiss();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The failure page replaces whatever the WebView was showing.
		webView.loadUrl("file:///android_asset/fail.html");
	}

	@Override
	public void onLoadStarted() {
		// Rebuilds the dialog with the same message and cancel setting if the field is null.
		if(loadingDialog != null){
			loadingDialog.show();
		}
		else {
			loadingDialog = new ProgressDialog(getActivity());
			loadingDialog.setMessage("Loading...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}
}
