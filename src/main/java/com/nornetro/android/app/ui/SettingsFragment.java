/*
 * Builds the preference screen from R.xml.preferences and wires four entries: Twitter and Facebook
 * login toggles, a downloader status entry and a clear-library option. Twitter state comes from
 * TwitterLoginActivity.isLoggedIn, and logging out removes the stored OAuth token and secret;
 * Facebook state comes from AccessToken.getCurrentAccessToken, with login through the Facebook
 * LoginManager and results routed through callbackManager. The host must pass its activity results
 * to handleActivityResult for a Facebook login to complete. onResume refreshes all three titles
 * and the downloader's queued-document summary whenever the screen returns.
 */
package com.nornetro.android.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.service.DownloaderService;

import java.util.Collections;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat {

	private Preference twitterPreference;
	private Preference facebookPreference;
	private Preference downloaderPreference;
	private Preference clearLibraryPreference;
	
	CallbackManager callbackManager;
    LoginManager loginManager;

//------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// PreferenceFragmentCompat calls this from onCreate, before onCreateView, so the
		// preference fields and Facebook objects exist when the listeners below use them.
		addPreferencesFromResource(R.xml.preferences);
		twitterPreference = findPreference("login_to_twitter");
		facebookPreference = findPreference("login_to_facebook");
		downloaderPreference = findPreference("downloader_running");
		clearLibraryPreference = findPreference("clear_library");

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if(v != null){
			// Removes the padding of the list view when the layout contains one with
			// android.R.id.list.
			ListView listView = (ListView) v.findViewById(android.R.id.list);
			if(listView != null)
				listView.setPadding(0, 0, 0, 0);
		}
		
		twitterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// When logged in, a click logs out, and the title changes only if removing the
				// stored token was committed; otherwise TwitterLoginActivity is started from the
				// activity with ShareFragment.TWITTER_LOGIN as request code.
				if(TwitterLoginActivity.isLoggedIn(getActivity())){
					boolean status = clearTwitterSession();
					if(status){
						twitterPreference.setTitle(getActivity().getResources().getString(R.string.preferences_view_login_to_twitter));
					}
				}
				else {
					Intent returnIntent = new Intent(getActivity(),TwitterLoginActivity.class);
					getActivity().startActivityForResult(returnIntent, ShareFragment.TWITTER_LOGIN);
				}
				return true;
			}
		});

		facebookPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// With a current token a click logs out; without one it asks for the
				// "publish_actions" permission.
				if(AccessToken.getCurrentAccessToken() != null){
					loginManager.logOut();
					facebookPreference.setTitle(getActivity().getResources().getString(R.string.preferences_view_login_to_facebook));
				}
				else {
					List<String> permissions = Collections.singletonList("publish_actions");
					loginManager.logInWithPublishPermissions(getActivity(), permissions);

					// Results reach this callback only after handleActivityResult passes them to
					// callbackManager; success with a token switches the title to logout.
					loginManager.registerCallback(callbackManager,new FacebookCallback<LoginResult>() {
								@Override
								public void onSuccess(LoginResult result) {
									AccessToken accessToken = result.getAccessToken();
									if(accessToken != null){
										facebookPreference.setTitle(getActivity().getResources().getString(R.string.preferences_view_logout_from_facebook));
									}
								}
								@Override
								public void onCancel() {
								}
								@Override
								public void onError(FacebookException error) {
									Toast.makeText(getActivity(),"There was en error with your request. Please try again.",Toast.LENGTH_LONG).show();
								}
							});
				}
				return true;
			}
		});

		downloaderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A click acts only while the downloader is running, and then asks for
				// confirmation before stopping it.
				if(DownloaderService.running){
					showStopDialog();
				}
				return true;
			}
		});

		clearLibraryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean status = true;
				// Only the value "0" clears selected items and removes "old_difference"; returning
				// the commit result lets the preference keep the new value only when the write
				// succeeded.
				if("0".equals(newValue)){
					AppHelper.getInstance().clearSelectedItems();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove("old_difference");
					status = editor.commit();
				}
				return status;
			}
		});

		return v;
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	
	private boolean clearTwitterSession() {

		// Clear the shared preferences
		SharedPreferences settings = getActivity().getSharedPreferences("demo_twitter_oauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove("demo_oauth_token");
		edit.remove("demo_oauth_token_secret");
		// commit reports whether the write succeeded; the click handler updates the title only
		// then.
		return edit.commit();
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	
	private void showStopDialog() {
		// The dialog cannot be cancelled, so only OK, which stops the downloader, or cancel closes
		// it.
		final Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);
		dialog.setContentView(R.layout.dialog_delete);
		dialog.setTitle("Readpoint");
		dialog.setCancelable(false);

		// init views
		TextView infoText = (TextView) dialog.findViewById(R.id.dialog_info_text);
		infoText.setText(getActivity().getResources().getString(R.string.stop_downloader));
		RelativeLayout okbutton = (RelativeLayout) dialog.findViewById(R.id.dialog_ok_button);
		RelativeLayout cancelbutton = (RelativeLayout) dialog.findViewById(R.id.dialog_cancel_button);

		okbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopDownloader();
				dialog.dismiss();
			}
		});

		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void stopDownloader() {
		// Stops the service by sending it a "close" command; the title is changed at once, without
		// waiting for the service.
		Intent intent = new Intent(getActivity(), DownloaderService.class);
		intent.putExtra("command", "close");
		getActivity().startService(intent);
		Toast.makeText(getActivity(), "Downloader stopped.", Toast.LENGTH_SHORT).show();

		downloaderPreference.setTitle(getActivity().getResources().getString(R.string.downloader_not_running));
		downloaderPreference.setSummary("");
	}

	// ----------------------------------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();


		if(TwitterLoginActivity.isLoggedIn(getActivity())){
			twitterPreference.setTitle(getActivity().getResources().getString(R.string.preferences_view_logout_from_twitter));
		}
		else {
			twitterPreference.setTitle(getActivity().getResources().getString(R.string.preferences_view_login_to_twitter));
		}

		if(AccessToken.getCurrentAccessToken() != null){
			facebookPreference.setTitle(getActivity().getResources().getString(R.string.preferences_view_logout_from_facebook));
		}
		else {
			facebookPreference.setTitle(getActivity().getResources().getString(R.string.preferences_view_login_to_facebook));
		}

		if(DownloaderService.running){
			int count = DownloaderService.getQueuedCount();
			// The count is both the plural quantity and the format argument, so 3 picks the plural
			// form and prints 3.
			String docs = getActivity().getResources().getQuantityString(R.plurals.number_of_documents, count, count);
			downloaderPreference.setTitle(getActivity().getResources().getString(R.string.downloader_running));
			downloaderPreference.setSummary(docs);
		}
		else {
			downloaderPreference.setTitle(getActivity().getResources().getString(R.string.downloader_not_running));
		}
	}

	//------------------------------------------------------------------------------------------------------------------------------------


	public void handleActivityResult(int requestCode, int resultCode,Intent data) {

        // Callbacks exist only after onCreatePreferences has run; before that the result is
        // dropped.
        if(callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
