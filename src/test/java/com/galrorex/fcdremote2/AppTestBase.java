package com.galrorex.fcdremote2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric keeps the app's static singletons from one test to the next; each test starts
 * from fresh ones, as a new process would.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
	private static final String[] SINGLETONS = {
		"com.galrorex.fcdremote2.AppPreferences",
		"com.galrorex.android.net.fcd.NetServiceManager",
		"com.galrorex.android.net.fcd.DeviceStatus",
		"com.galrorex.android.net.fcd.NetworkStatus",
		"com.galrorex.android.net.DeviceBrowser",
		"com.galrorex.android.update.UpdateManager",
		"com.galrorex.android.net.http.FcdHttpStorageManager",
		"com.galrorex.android.net.http.HttpFileTransferManager",
		"com.galrorex.android.net.http.HttpTransferHelper",
		"com.galrorex.android.StorageHelper",
	};

	@Before
	public void resetSingletons() {
		try {
			for (String name : SINGLETONS) {
				Field f = Class.forName(name).getDeclaredField("_instance");
				f.setAccessible(true);
				f.set(null, null);
			}
			Field queue = Class.forName("com.galrorex.android.net.fcd.FcdSessionThread").getDeclaredField("commandRequestQueue");
			queue.setAccessible(true);
			((java.util.List<?>) queue.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** ACRA initialises once per process; the next test's MyApplication initialises it anew. */
	@After
	public void releaseAcra() throws Exception {
		Field f = org.acra.ACRA.class.getDeclaredField("mApplication");
		f.setAccessible(true);
		f.set(null, null);
	}

	protected AppPreferences prefs() {
		AppPreferences p = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		p.updateValues();
		return p;
	}

	/**
	 * The start's own network work (update check unless asked, browser) off, and the licence
	 * accepted on a first start, as the user does it; then the app is closed, and the next start
	 * is a new process with its stored preferences.
	 */
	protected void acceptedStart(boolean checkUpdate) {
		AppPreferences p = prefs();
		p.storeBoolean("check_update", checkUpdate);
		p.storeBoolean("device_discovery", false);
		ActivityController<CDP2RemoteMainActivity> first = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		ShadowActivity.IntentForResult request = shadowOf(first.get()).getNextStartedActivityForResult();
		LicenceActivity licence = Robolectric.buildActivity(LicenceActivity.class, request.intent).setup().get();
		licence.findViewById(R.id.btnAccept).performClick();
		shadowOf(first.get()).receiveResult(request.intent, shadowOf(licence).getResultCode(), null);
		first.pause().stop().destroy();
		resetSingletons();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; replies come on other threads. */
	protected static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the app to start an activity of the given class, dropping other starts. */
	protected static Intent startedIntent(Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName(), () -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for the app to start an activity of the given class and starts it. */
	protected static <T extends android.app.Activity> ActivityController<T> started(Class<T> type) {
		return Robolectric.buildActivity(type, startedIntent(type)).setup();
	}

	/** A copy of a stand-in's data folder, so that what the tests change stays out of stubs/. */
	protected static java.io.File copyOf(String folder, java.io.File to) throws java.io.IOException {
		java.nio.file.Path from = new java.io.File(folder).toPath();
		try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from)) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths::iterator)
				java.nio.file.Files.copy(p, to.toPath().resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return to;
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
