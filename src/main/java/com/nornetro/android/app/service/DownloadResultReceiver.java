/*
 * Passes results sent to this receiver on to a BundleCallback that can be swapped at any time.
 */
package com.nornetro.android.app.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

import com.nornetro.android.app.callback.BundleCallback;

@SuppressLint("ParcelCreator")
public class DownloadResultReceiver extends ResultReceiver {
    private BundleCallback listener;

    public DownloadResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(BundleCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result is not stored for later. If the listener is null or not ready when the result
        // arrives, that result is lost.
        if (listener != null && listener.isReady()) {
            listener.onResult(resultCode, resultData);
        }
    }
}
