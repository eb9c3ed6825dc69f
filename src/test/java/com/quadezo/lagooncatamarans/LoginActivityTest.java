/*
 * Drives LoginActivity under Robolectric against BoatsServer. loginWith fills both fields, clicks
 * the login button and idles the main looper so the request's result reaches the activity. The
 * tests then check field errors, toasts, the stored session and which activity starts next. A
 * session that is already stored skips the login screen, and a wrong password leaves no session
 * and keeps the screen open.
 */
package com.quadezo.lagooncatamarans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import example.boats.BoatsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

	private LoginActivity loginWith(String username, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.et_username)).setText(username);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		// Without this idle, the login result would not yet have reached the activity when the
		// asserts run.
		idle();
		return activity;
	}

	private void assertStarted(LoginActivity activity, Class<?> next) {
		// Takes the next intent off Robolectric's list of started activities; if nothing was
		// started it is null and the next line throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void launchShowsTheLoginScreen() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et_username).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launchWithAStoredSessionOpensTheMainScreen() {
		// Any stored value counts: "any" was never registered with BoatsServer, yet the main
		// screen opens.
		AppPreference.get(app).setSession("any");
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertStarted(activity, MainActivity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyFieldsAreBothFlaggedAndNothingIsSent() {
		// Both empty fields are flagged at once, not just the first.
		LoginActivity activity = loginWith("", "");
		assertEquals(app.getString(R.string.enter_username),
				((EditText) activity.findViewById(R.id.et_username)).getError().toString());
		assertEquals(app.getString(R.string.enter_password),
				((EditText) activity.findViewById(R.id.et_password)).getError().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightLoginSavesTheSessionAndOpensTheMainScreen() {
		// skipper/catamaran must be a name=password line in the users file that BoatsServer loads.
		LoginActivity activity = loginWith("skipper", "catamaran");
		AppPreference preference = AppPreference.get(app);
		assertEquals("skipper", preference.getUsername());
		// The stored session must be the PHPSESSID that the server registered for skipper, not the
		// SMFCookie500 cookie it also sets.
		assertEquals("skipper", BoatsServer.sessions.get(preference.getSession()));
		assertStarted(activity, MainActivity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordToastsTheServersReason() {
		LoginActivity activity = loginWith("skipper", "wrong");
		// The toast shows the reason field of the server's failure reply.
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		// The failure reply also sets a PHPSESSID cookie, yet no session is stored.
		assertNull(AppPreference.get(app).getSession());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The button is enabled again, and a new LoginActivity does not skip ahead.
		assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
		assertFalse(Robolectric.setupActivity(LoginActivity.class).isFinishing());
	}
}
