// Stand-in for the Facebook SDK's access token (sign-in is not rebuilt): nobody is ever signed in here.
package com.facebook;

public class AccessToken {
	/**
	 * Always null; the SDK returns the current token if there is one.
	 */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}
}
