/*
 * Base for the app's Robolectric tests. Before each test, resetApp drops the AppPreference and
 * HttpClient singletons and empties the entries BoatsServer has stored, so no test sees another's
 * data. logIn registers a session on the server and stores the same session in the preferences, so
 * later requests carry a known user.
 */
package com.quadezo.lagooncatamarans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import example.boats.BoatsServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fresh app for each test, with the server stand-in running. AsyncTasks run at once, and
 * idle() delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static INSTANCE fields are cleared so that nothing from an earlier test is reached
		// through them.
		ReflectionHelpers.setStaticField(AppPreference.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(HttpClient.class, "INSTANCE", null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BoatsServer.start();
		// start builds the server only on its first call in the JVM, so entries stored by earlier
		// tests have to be cleared here.
		BoatsServer.entries.clear();
	}

	protected void logIn() {
		BoatsServer.sessions.put("test-session", "skipper");
		AppPreference.get(app).setSession("test-session");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
