package com.nornetro.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.nornetro.android.app.R;
import com.nornetro.android.app.utility.TwitterShare;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Shows the page being read and shares its image with the title: on Twitter through
 * TwitterShare, signing in first with TwitterLoginActivity, or on Facebook. The setters are called
 * before the view is created.
 */
public class ShareFragment extends Fragment {
	/** The request code of the Twitter sign-in, whose result the viewer activity hands on here. */
	public static final int TWITTER_LOGIN = 965;

	private LoginManager loginManager;
	private CallbackManager callbackManager;
	private String imagePath;
	private String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share, container, false);
		((TextView) view.findViewById(R.id.shareTitle)).setText(title);
		((ImageView) view.findViewById(R.id.shareImage)).setImageBitmap(pageImage());
		view.findViewById(R.id.shareTwitterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOnTwitter();
			}
		});
		view.findViewById(R.id.shareFacebookButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOnFacebook();
			}
		});
		view.findViewById(R.id.shareBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return view;
	}

	private void shareOnTwitter() {
		if (!TwitterLoginActivity.isLoggedIn(getActivity())) {
			getActivity().startActivityForResult(new Intent(getActivity(), TwitterLoginActivity.class), TWITTER_LOGIN);
			return;
		}
		TwitterShare.shareToTwitter(getActivity(), getActivity(), imagePath, title, new TwitterShare.ResultCallback() {
			@Override
			public void onResult(Boolean result) {
				showResult(result);
			}
		});
	}

	private void shareOnFacebook() {
		if (AccessToken.getCurrentAccessToken() != null) {
			postOnFacebook();
			return;
		}
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				postOnFacebook();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				showResult(false);
			}
		});
		loginManager.logInWithPublishPermissions(getActivity(), Arrays.asList("publish_actions"));
	}

	private void postOnFacebook() {
		SharePhoto photo = new SharePhoto.Builder().setBitmap(pageImage()).setCaption(title).build();
		ShareApi.share(new SharePhotoContent.Builder().addPhoto(photo).build(), new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				showResult(true);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				showResult(false);
			}
		});
	}

	private Bitmap pageImage() {
		try {
			FileInputStream in = new FileInputStream(imagePath);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private void showResult(boolean shared) {
		if (getActivity() != null)
			Toast.makeText(getActivity(), shared ? R.string.share_done : R.string.share_failed, Toast.LENGTH_LONG).show();
	}

	/** After signing in to Twitter the page is shared there; other results go to Facebook's callbacks. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TWITTER_LOGIN) {
			if (resultCode == Activity.RESULT_OK) shareOnTwitter();
		} else if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setLoginManager(LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	public void setCallbackManager(CallbackManager callbackManager) {
		this.callbackManager = callbackManager;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
