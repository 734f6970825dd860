/*
 * Holds the current user's login state and credentials, and sends the login request to a remote
 * endpoint on a background thread. login encrypts the password and the installation ID and sends
 * them in a GET query string. On an "OK" reply it records the returned user ID, optionally
 * persists the credentials, and copies the session cookies into the web cookie manager; any other
 * reply clears the web cookies. The outcome reaches the caller's Handler as a Bundle holding
 * "result" and "data". loadSavedCredentials, saveCredentials, logout and saveLoginPreferences all
 * use the same keys in the default SharedPreferences.
 */
package com.nornetro.android.app.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.callback.Refreshable;

import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoginManager {

	private final String baseUrl = "http://t.library.example/android/";

	private final String keySuffix = "SECRET!!";
	/**
	 * %1$s is the username, %2$s the encrypted password and %3$s the encrypted installation ID;
	 * login URL-encodes each one.
	 */
	private final String loginUrlFormat = baseUrl
			+ "login.aspx?u=%1$s&p=%2$s&s=%3$s";

	private Refreshable listener;
	
	private Context context;
	
	/**
	 * Starts false on every construction; only a successful login sets it true, and
	 * saveCredentials and logout clear it.
	 */
	private boolean loggedIn;

	public boolean isLoggedIn() {
		return loggedIn;
	}

	private String password, userId, userName;
	private boolean rememberMe;

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public LoginManager(Context context) {
		this.context = context;
		loggedIn = false;
		loadSavedCredentials();
	}

	/**
	 * Restores the user ID, name and password from preferences; each is null if it was never
	 * saved. loggedIn is not restored, so a new instance starts logged out even when credentials
	 * are stored.
	 */
	private void loadSavedCredentials() {
		userId = AppUtils
				.getStringPref(context, "READPOINT_USERID", null);
		userName = AppUtils.getStringPref(context, "READPOINT_USERNAME", null);
		password = AppUtils.getStringPref(context, "READPOINT_PASSWORD", null);
	}
	

	/**
	 * Called after a failed login: marks the session logged out and writes the current fields
	 * back, keeping the stored remember flag unchanged.
	 */
	public void saveCredentials() {
		loggedIn = false;
		rememberMe = false;
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putString("READPOINT_USERID", userId);
		editor.putString("READPOINT_PASSWORD", password);
		editor.putString("READPOINT_USERNAME", userName);
		editor.putBoolean("READPOINT_REMEMBER", AppUtils.getBooleanPref(context, "READPOINT_REMEMBER", false));
		editor.apply();
	}
	
	/**
	 * Works like saveCredentials but also clears the remember flag and notifies the listener, so
	 * the UI can refresh.
	 */
	public void logout(){
		loggedIn = false;
		rememberMe = false;
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putString("READPOINT_USERID", userId);
		editor.putString("READPOINT_PASSWORD", password);
		editor.putString("READPOINT_USERNAME", userName);
		editor.putBoolean("READPOINT_REMEMBER", false);
		editor.apply();
		
		if(listener != null)
			listener.onUpdate();
	}
	
	public void setListener(Refreshable listener) {
		this.listener = listener;
	}

	/**
	 * Returns false at once; the real outcome arrives later through handler. The thread writes
	 * userId and loggedIn on this object, so callers should wait for the handler message before
	 * relying on them.
	 */
	public boolean login(final String username, final String password,
			final boolean rememberme, final boolean save,
			final Context context, final Handler handler) {

		new Thread() {

			@Override
			public void run() {
				String epwd = encrypt(password);
				String etoken = encrypt(InstallationId.getInstallationId(context));
				String theurl = "";
				theurl = String.format(loginUrlFormat,
						UrlEncoder.encode(username),
						UrlEncoder.encode(epwd), UrlEncoder.encode(etoken));

				HttpRequest httpRequest = new HttpRequest("", null, false,
						theurl, null, null, null, false);
				String response = httpRequest.getContent();
				String status, data;
				if (response != null) {
					// The reply is split at its first colon: "OK:42:x" gives status "OK" and data
					// "42:x". A reply without a colon becomes the status with empty data, and no
					// reply at all becomes "Failed".
					int pos = response.indexOf(':');

					if (pos != -1) {
						status = response.substring(0, pos);
						data = response.substring(pos + 1);
					} else {
						status = response;
						data = "";
					}
				} else {
					status = "Failed";
					data = "";
				}

				if (status.equals("OK")) {
					
					try {
						String tmp[] = data.split(":");
						// The user ID is the first colon-separated field of data.
						userId = tmp[0];
						loggedIn = true;
						// Credentials are persisted only when save is true, and
						// saveLoginPreferences writes them to disk only if rememberme is also
						// true.
						if (save) {
							setUserId(userId);
							setUserName(username);
							setPassword(password);
							setRememberMe(rememberme);
							saveLoginPreferences();
						}

						URI uri = new URI(theurl);
						List<HttpCookie> cookies = AppHelper.getInstance()
								.getCookieManager().getCookieStore()
								.get(uri);
						// Each cookie the Java cookie store holds for the login URL is rewritten
						// with its domain and path and handed to the web cookie manager under
						// baseUrl, so web views share the login session.
						for (HttpCookie cookie : cookies) {
							String coo = new StringBuilder(cookie.toString())
									.append("; domain=")
									.append(cookie.getDomain())
									.append("; path=")
									.append(cookie.getPath()).toString();
							AppHelper.getInstance()
									.getWebCookieManager()
									.setCookie(baseUrl,
											coo);
						}

					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

				} else {
					AppHelper.getInstance().getWebCookieManager().removeAllCookie();
					saveCredentials();
				}

				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("result", status);
				b.putString("data", data);
				msg.setData(b);
				if (handler != null)
					handler.sendMessage(msg);

			}

		}.start();

		return false;
	}

	/**
	 * Builds a new 16-byte AES key on each call: 6 random bytes are Base64-encoded into 8
	 * characters, followed by the 8-character keySuffix. The result is that 8-character salt
	 * followed by the Base64 AES/CBC ciphertext. If encryption throws, only the salt is returned.
	 */
	private String encrypt(String toEncrypt) {
		byte[] output = new byte[0];
		byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0 };
		byte[] seed = new byte[] { 0, 0, 0, 0, 0, 0 };

		StringBuilder saltBuilder = new StringBuilder();
		byte[] rand;
		SecureRandom random = new SecureRandom();
		// toByteArray may return 7 bytes (with a sign byte) or fewer than 6. The loop copies up to
		// 6 low-order bytes in reverse order and leaves any missing seed bytes at zero.
		rand = new BigInteger(48, random).toByteArray();
		for (int i = 0; i < seed.length && i < rand.length; i++)
			seed[i] = rand[rand.length - 1 - i];
		saltBuilder.append(android.util.Base64.encodeToString(seed,
				android.util.Base64.NO_WRAP));

		byte[] temp = (saltBuilder.toString() + keySuffix).getBytes();
		SecretKeySpec keySpec = new SecretKeySpec(temp, "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			output = cipher.doFinal(toEncrypt.getBytes());
		} catch (Exception e) {
			output = new byte[0];
		}
		saltBuilder.append(android.util.Base64.encodeToString(output,
				android.util.Base64.NO_WRAP));

		return saltBuilder.toString();
	}


	/**
	 * With rememberMe set, the fields and the flag are written; otherwise only the flag is set
	 * false, and previously stored credentials stay.
	 */
	private void saveLoginPreferences() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		if (rememberMe) {
			editor.putString("READPOINT_USERID", userId);
			editor.putString("READPOINT_USERNAME", userName);
			editor.putString("READPOINT_PASSWORD", password);
			editor.putBoolean("READPOINT_REMEMBER", true);
		} else {
			editor.putBoolean("READPOINT_REMEMBER", false);
		}
		editor.apply();
	}

}
