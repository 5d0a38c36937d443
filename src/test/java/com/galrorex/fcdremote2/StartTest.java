/*
 * Drives the app's start and settings screens through Robolectric: the licence gate on first
 * start, the preference list, the keep awake window flag, the about, changelog and help screens,
 * the app log viewer and the crash report. Screens are built with activity controllers, and the
 * next screen a test reaches is built from the intent the previous one started. After each user
 * action the stored preferences are read back through prefs(), so the tests check both what is
 * shown and what is kept.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.log.Log;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 1–3 and 23–25: licence, preferences, keep awake, about, log, crash report. */
public class StartTest extends AppTestBase {

	/**
	 * Reads a view's current text by id. The view must be a TextView, or the cast fails.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartShowsLicenceAcceptIsRememberedExitFinishes() {
		// With no accepted licence in the preferences, the main screen's first act is to start the
		// licence screen for a result.
		CDP2RemoteMainActivity main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup().get();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LicenceActivity.class.getName(), request.intent.getComponent().getClassName());

		LicenceActivity licence = Robolectric.buildActivity(LicenceActivity.class, request.intent).setup().get();
		licence.findViewById(R.id.btnAccept).performClick();
		assertTrue(licence.isFinishing());
		// The licence result is passed back by hand, because the two activities are built
		// separately. Accepting stores licence_agreement and leaves the main screen open.
		shadowOf(main).receiveResult(request.intent, shadowOf(licence).getResultCode(), null);
		assertTrue(prefs().licence_agreement);
		assertFalse(main.isFinishing());

		CDP2RemoteMainActivity again = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup().get();
		IntentForResult next = shadowOf(again).getNextStartedActivityForResult();
		// Once the licence is accepted, a later start skips it and opens the device browser
		// instead.
		assertEquals(DeviceBrowserActivity.class.getName(), next.intent.getComponent().getClassName());

		// Clearing the flag brings the licence back on the next start.
		prefs().storeBoolean("licence_agreement", false);
		ActivityController<CDP2RemoteMainActivity> thirdStart = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		CDP2RemoteMainActivity third = thirdStart.get();
		IntentForResult request3 = shadowOf(third).getNextStartedActivityForResult();
		LicenceActivity refused = Robolectric.buildActivity(LicenceActivity.class, request3.intent).setup().get();
		refused.findViewById(R.id.btnExit).performClick();
		shadowOf(third).receiveResult(request3.intent, shadowOf(refused).getResultCode(), null);
		// Exit finishes the main screen and leaves the flag false.
		assertTrue(third.isFinishing());
		assertFalse(prefs().licence_agreement);
		// a later main screen that is destroyed first leaves the earlier one free to close
		Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup().destroy();
		thirdStart.destroy();
		// the next start listens to network changes again
		Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		// A receiver for connectivity changes is registered again after the earlier main screens
		// are destroyed.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}

	@Test
	public void preferencesStoreEachChange() {
		acceptedStart(false);
		prefs().storeString("last_device_address", "127.0.0.3");
		ActivityController<CDP2RemoteMainActivity> main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		// The main screen is paused and stopped so that the preference screen sits on top of it.
		main.pause().stop();
		PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// The preference fragment fills the content view, and its rows are clicked by position, so
		// reordering the preferences changes which setting each click hits.
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		assertFalse(prefs().keep_awake);
		// Row 1 is the keep awake checkbox. One click both ticks it and stores it.
		shadowOf(list).performItemClick(1);
		assertTrue(((CheckBoxPreference) fragment.findPreference("prefKeepAwake")).isChecked());
		assertTrue(prefs().keep_awake);
		shadowOf(list).performItemClick(0);
		// Row 0 toggles auto connect, which reads false after the click.
		assertFalse(prefs().auto_connect);

		EditTextPreference address = (EditTextPreference) fragment.findPreference("prefLastDeviceAddress");
		// Row 5 opens the address editor, and its positive button saves the typed text.
		shadowOf(list).performItemClick(5);
		address.getEditText().setText("127.0.0.9");
		((AlertDialog) address.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("127.0.0.9", prefs().last_device_address);
		// the main screen, back on top, takes the typed address and keeps it when it stops
		main.restart().resume().pause().stop();
		assertEquals("127.0.0.9", prefs().last_device_address);
		// the system recreates the screen, as on a rotation
		Robolectric.buildActivity(PrefsActivity.class).setup().recreate();
	}

	@Test
	public void keepAwakeSetsTheWindowFlag() {
		acceptedStart(false);
		prefs().storeBoolean("keep_awake", true);
		CDP2RemoteMainActivity main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup().get();
		// FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is tested with a mask.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void aboutShowsNetworkAndOpensChangelogAndHelp() {
		acceptedStart(false);
		ActivityController<CDP2RemoteMainActivity> main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		// Menu item3 opens the about screen, which is built from the intent the main screen
		// started.
		shadowOf(main.get()).clickMenuItem(R.id.item3);
		Intent aboutIntent = nextStarted(main.get());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
		// With no connected device, the network info shows N/A for the device IP.
		assertTrue(text(about, R.id.txtNetworkInfo).contains("Device IP: N/A"));

		about.findViewById(R.id.btnChangelog).performClick();
		ChangelogActivity changelog = Robolectric.buildActivity(ChangelogActivity.class, nextStarted(about)).setup().get();
		// The changelog text begins with its title line.
		assertTrue(text(changelog, R.id.txtChangeLog).startsWith("FCD Remote 2 changelog\n"));

		// Menu item4 opens help.
		shadowOf(main.get()).clickMenuItem(R.id.item4);
		Intent help = nextStarted(main.get());
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Robolectric.buildActivity(HelpActivity.class, help).setup();
	}

	@Test
	public void appLogShowsLoggedLinesAndClearRemovesFiles() {
		// Logging through the app's Log writes to fcdremote.log in the app files folder.
		Log.i("StartTest", "a line for the app log");
		File logFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fcdremote.log");
		assertTrue(logFile.exists());

		ApplogActivity log = Robolectric.buildActivity(ApplogActivity.class).setup().get();
		// The viewer shows the tag and the message on one line, separated by a space.
		assertTrue(text(log, R.id.txtLog).contains("StartTest a line for the app log"));
		shadowOf(log).clickMenuItem(R.id.itemSend);
		Intent chooser = shadowOf(log).getNextStartedActivity();
		// Send wraps the mail in a chooser. The mail intent itself is the chooser's EXTRA_INTENT,
		// and the scheme-specific part of its data is the recipient.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("a line for the app log"));
		shadowOf(log).clickMenuItem(R.id.itemCopy);
		ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the log text on the clipboard as the first item of the primary clip.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("a line for the app log"));
		shadowOf(log).clickMenuItem(R.id.itemClear);
		// Clear deletes the log file itself, not only the text shown.
		assertFalse(logFile.exists());
	}

	@Test
	public void crashReportLeavesAsAnEmail() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The report mail does not start at once, so the test polls the activities the application
		// started.
		about.findViewById(R.id.btnACRA).performClick();
		// The one-element array lets the lambda hand out the found intent, because locals a lambda
		// captures must be effectively final.
		Intent[] mail = new Intent[1];
		waitFor("the report e-mail", () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Other started activities are skipped; only ACTION_SENDTO counts as the report mail.
			if (i != null && Intent.ACTION_SENDTO.equals(i.getAction()))
				mail[0] = i;
			return mail[0] != null;
		});
		assertEquals("support@vendor.example", mail[0].getData().getSchemeSpecificPart());
	}
}
