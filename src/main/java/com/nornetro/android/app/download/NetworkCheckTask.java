package com.nornetro.android.app.download;

import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.callback.VisibilityListener;
import com.nornetro.android.app.utility.AppUtils;

/**
 * Checks the network and the server's status page: onShow when the page answers OK, onHide when
 * there is no network, no answer, or the page says NOTOK.
 */
public class NetworkCheckTask extends AsyncTask<Void, Void, Boolean> {

	private VisibilityListener listener;

	public NetworkCheckTask(VisibilityListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Without a network, no request is tried and onHide follows.
		if (!AppUtils.isNetworkAvailable()) {
			return false;
		}

		Pair<Exception, String> response = AppUtils.fetch(AppUtils.toUrl(AppConstants.BASE_URL));

		// A missing response body, as when the fetch fails, counts as down, just like a NOTOK
		// page.
		return response.second != null && !AppUtils.isResponseNotOk(response.second);
	}

	@Override
	protected void onPostExecute(Boolean serverOk) {
		if (serverOk) {
			listener.onShow();
		} else {
			listener.onHide();
		}
	}
}
