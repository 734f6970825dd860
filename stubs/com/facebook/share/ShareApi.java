// Stand-in for the Facebook SDK's share API (Facebook is a sign-in service, not rebuilt here): nothing is
// posted; the callback hears an error.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.SharePhotoContent;

public class ShareApi {
	public static void share(SharePhotoContent content, final FacebookCallback<Sharer.Result> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onError(new FacebookException("Facebook sharing is not available"));
			}
		});
	}
}
