/*
 * Robolectric tests of signing in through NewsstandRule.login. A good password logs the user in
 * and, when asked to remember, stores the name so a new LoginManager finds the id. A wrong
 * password leaves the user logged out after one login call, and an HttpRequest on an address
 * without a scheme yields null content.
 */
package com.nornetro.android.app.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.NewsstandRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
	@Rule
	public NewsstandRule newsstand = new NewsstandRule();

	@Test
	public void logsInAndRemembersTheUser() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The third argument, true, asks for the login to be remembered, which the preference
		// checks below rely on.
		assertEquals("OK", NewsstandRule.login("alice", "reading-lamp", true));
		assertTrue(AppHelper.getInstance().getLoginManager().isLoggedIn());
		assertEquals("7", AppHelper.getInstance().getLoginManager().getUserId());
		// the next start finds the remembered user
		assertTrue(AppUtils.getBooleanPref(context, "READPOINT_REMEMBER", false));
		assertEquals("alice", AppUtils.getStringPref(context, "READPOINT_USERNAME", null));
		// A LoginManager built fresh from the context, not the one AppHelper holds, still reports
		// 7, so the id is read from stored state.
		assertEquals("7", new LoginManager(context).getUserId());
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		assertEquals("INVALID", NewsstandRule.login("alice", "reading-lump", false));
		assertFalse(AppHelper.getInstance().getLoginManager().isLoggedIn());
		assertEquals("[login alice INVALID]", newsstand.server.getCalls().toString());
	}

	@Test
	public void malformedAddressGivesNoContent() {
		assertNull(new HttpRequest("", null, false, "t.library.example/android/", null, null, null).getContent());
	}
}
