/*
 * Each test drives the real screens against the stub: discovery and manual entry in
 * DeviceBrowserActivity, reconnecting at start, the lost-connection dialog, the transport, volume,
 * expression and option controls, the sources and playlist pickers, and test mode. Robolectric
 * only records an activity started for a result, so the tests build it from the captured intent
 * and pass its result back with receiveResult. The assertions pair the exact JSON commands the
 * stub received with the screen state it reports back.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.view.View;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.NetServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4–13 and 16 against the player device stand-in. */
public class RemoteTest extends DeviceTestBase {

	/**
	 * The resource id the ImageButton's drawable was made from, compared against R.drawable ids.
	 */
	private static int icon(Activity a, int id) {
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Only the listener is called, with fromUser true; the bar's own progress is left alone, so
	 * tests wait for the device's report to move it.
	 */
	private static void drag(Activity a, int id, int progress) {
		SeekBar bar = (SeekBar) a.findViewById(id);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	@Test
	public void discoveryFindsTheDeviceAndAutoConnectConnects() {
		acceptedStart(false);
		// acceptedStart turned discovery off; it is switched on again so that this start opens the
		// browser.
		prefs().storeBoolean("device_discovery", true);
		CDP2RemoteMainActivity main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup().get();
		IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
		DeviceBrowserActivity browser = Robolectric.buildActivity(DeviceBrowserActivity.class, browse.intent).setup().get();
		// a search lasts two seconds; Retry searches again, as a user would
		waitFor("the device found", () -> {
			if (!browser.isFinishing() && browser.findViewById(R.id.btnRetry).isEnabled())
				click(browser, R.id.btnRetry);
			return browser.isFinishing();
		});
		assertEquals("127.0.0.1", shadowOf(browser).getResultIntent().getStringExtra("dev_addr"));
		shadowOf(main).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		waitFor("the stand-in's song", () -> label(main, R.id.lbSong).equals("#1 Blue Night"));
	}

	@Test
	public void manualEntryConnectsOrSaysWhy() {
		// A null address, so the browser offers no earlier device.
		Intent intent = new Intent().putExtra("last_device_address", (String) null);
		DeviceBrowserActivity browser = Robolectric.buildActivity(DeviceBrowserActivity.class, intent).setup().get();
		click(browser, R.id.btnManual);
		browser.txtHostAddress.setText("no-such-host.invalid");
		click(browser, R.id.btnManualConnect);
		// A name under the reserved .invalid domain never resolves, so the resolve error shows.
		waitFor("no address", () -> label(browser, R.id.textManualEntry).startsWith("Could not resolve device address."));

		browser.txtHostAddress.setText("127.0.0.3");
		click(browser, R.id.btnManualConnect);
		waitFor("no connection", () -> label(browser, R.id.textManualEntry).startsWith("Failed connecting device."));
		// The failed test takes no part in the pairing, even with the status socket reporting first.
		NetServiceManager net = NetServiceManager.getInstance();
		List<Integer> reported = new ArrayList<>();
		net.registerListener((source, event, obj) -> {
			if (event == NetServiceManager.EVENT_CONNECTION_INIT_COMPLETED)
				reported.add(((NetServiceManager.ConnectionInitiatorThread) obj).getPort());
		});
		// 9002 finishes before 9001 is even started, which forces the status socket to report
		// first.
		net.initConnection("127.0.0.1", 9002);
		waitFor("the status socket", () -> reported.contains(9002));
		net.initConnection("127.0.0.1", 9001);
		waitFor("a session", () -> net.getSession() != null && net.getSession().isConnected);

		browser.txtHostAddress.setText("localhost");
		click(browser, R.id.btnManualConnect);
		waitFor("the connection", browser::isFinishing);
		assertEquals("Connecting to  (127.0.0.1)", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals("127.0.0.1", shadowOf(browser).getResultIntent().getStringExtra("dev_addr"));
	}

	@Test
	public void startReconnectsToTheLastDeviceOrOpensTheBrowser() {
		CDP2RemoteMainActivity main = connectedMain();
		// The field holds the stored address the start reconnected to.
		assertEquals("127.0.0.1", main.last_device_address);

		mainController.pause().stop().destroy();
		// A reset after destroy stands for a new process; with the last address unreachable, the
		// start falls back to opening the browser.
		resetSingletons();
		prefs().storeString("last_device_address", "127.0.0.3");
		Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		startedIntent(DeviceBrowserActivity.class);
	}

	@Test
	public void lostConnectionOffersReconnectAndAfterCloseTheBrowserConnectsAgain() {
		CDP2RemoteMainActivity main = connectedMain();
		AlertDialog dialog = lostConnectionDialog(main);
		// The count of received commands before reconnecting; the new session's commands raise it.
		int sessions = device.received().size();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("a new session", () -> device.received().size() > sessions && DeviceStatus.getInstance().isConnected);

		dialog = lostConnectionDialog(main);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(main).clickMenuItem(R.id.item2);
		IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
		DeviceBrowserActivity browser = Robolectric.buildActivity(DeviceBrowserActivity.class, browse.intent).setup().get();
		click(browser, R.id.btnManual);
		browser.txtHostAddress.setText("127.0.0.1");
		click(browser, R.id.btnManualConnect);
		waitFor("the pick", browser::isFinishing);
		shadowOf(main).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		waitFor("connected again", () -> DeviceStatus.getInstance().isConnected && label(main, R.id.lbSong).equals("#1 Blue Night"));
	}

	private AlertDialog lostConnectionDialog(CDP2RemoteMainActivity main) {
		// ProgressDialog is a subclass of AlertDialog, so it is ruled out to keep a connecting
		// spinner from passing for the lost-connection dialog.
		device.dropSessions();
		waitFor("the lost-connection dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dialog_connection_lost), shadowOf(dialog).getMessage().toString());
		// The time label goes back to "-:--" once the connection is gone.
		waitFor("the labels reset", () -> label(main, R.id.lbTime).equals("-:--"));
		return dialog;
	}

	@Test
	public void transportButtonsReachTheDeviceAndItsStatusRedraws() {
		CDP2RemoteMainActivity main = connectedMain();
		waitFor("the artist", () -> label(main, R.id.lbArtist).equals("Duke Band"));
		assertEquals(R.drawable.icon_stop_1, icon(main, R.id.btnStop));
		click(main, R.id.btnPlay);
		waitFor("playing", () -> icon(main, R.id.btnPlay) == R.drawable.icon_play_1);
		// A clock that has moved off 0:00 shows the device is really playing.
		waitFor("the clock", () -> !label(main, R.id.lbTime).equals("0:00"));
		click(main, R.id.btnPause);
		waitFor("paused", () -> icon(main, R.id.btnPause) == R.drawable.icon_pause_1);
		click(main, R.id.btnNext);
		waitFor("song 2", () -> label(main, R.id.lbSong).equals("#2 Late Train"));
		assertEquals("Duke Band", label(main, R.id.lbArtist));
		click(main, R.id.btnPrev);
		// Two presses from song 2 go to song 1 and then wrap to song 3, the last of the three.
		click(main, R.id.btnPrev);
		waitFor("the last song", () -> label(main, R.id.lbSong).equals("#3 Slow Rain"));
		click(main, R.id.btnStop);
		waitFor("stopped", () -> icon(main, R.id.btnStop) == R.drawable.icon_stop_1);
		// Repeat cycles: the first press shows variant 1, the second variant 2.
		click(main, R.id.btnRepeat);
		waitFor("repeat one", () -> icon(main, R.id.btnRepeat) == R.drawable.icon_repeat_1);
		click(main, R.id.btnRepeat);
		waitFor("repeat all", () -> icon(main, R.id.btnRepeat) == R.drawable.icon_repeat_2);
		click(main, R.id.btnShuffle);
		waitFor("shuffle", () -> icon(main, R.id.btnShuffle) == R.drawable.icon_shuffle_1);
	}

	@Test
	public void volumeSlidersSendLevelsAndFollowTheDevice() {
		CDP2RemoteMainActivity main = connectedMain();
		SeekBar volume = (SeekBar) main.findViewById(R.id.sliderVolume);
		SeekBar accompaniment = (SeekBar) main.findViewById(R.id.sliderAccompaniment);
		assertEquals(50, volume.getProgress());
		drag(main, R.id.sliderVolume, 100);
		// A drag to 100 sends 0; the slider reaches 100 only when the device reports the new level
		// back.
		waitReceived("{\"c\":\"smv\",\"p\":0}");
		waitFor("the volume slider", () -> volume.getProgress() == 100);
		drag(main, R.id.sliderAccompaniment, 20);
		// A drag to 20 sends 24.
		waitReceived("{\"c\":\"sav\",\"p\":24}");
		waitFor("the accompaniment slider", () -> accompaniment.getProgress() == 20);
	}

	@Test
	public void expressionButtonsStepTheDeviceAndColourTheActiveOne() {
		CDP2RemoteMainActivity main = connectedMain();
		int active = main.getResources().getColor(R.color.text_active_color);
		Button medium = (Button) main.findViewById(R.id.btnPlayMedium);
		Button soft = (Button) main.findViewById(R.id.btnPlaySoft);
		assertEquals(active, medium.getCurrentTextColor());
		click(main, R.id.btnPlaySoft);
		waitFor("soft", () -> soft.getCurrentTextColor() == active);
		click(main, R.id.btnPlayDeep);
		waitFor("deep", () -> ((Button) main.findViewById(R.id.btnPlayDeep)).getCurrentTextColor() == active);
		// Soft and deep each send key 63 once, so each press steps the device by one; exactly two
		// such commands are expected.
		assertEquals(2, device.received().stream().filter(c -> c.equals("{\"c\":\"sks\",\"p\":63}")).count());
		assertTrue(soft.getCurrentTextColor() != active);
	}

	@Test
	public void optionsPanelSendsItsKeys() {
		CDP2RemoteMainActivity main = connectedMain();
		click(main, R.id.btnOptions);
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameOptions).getVisibility());
		click(main, R.id.btnEject);
		// The panel hides after any option is picked.
		assertEquals(View.GONE, main.findViewById(R.id.frameOptions).getVisibility());
		waitReceived("{\"c\":\"sks\",\"p\":30}");
		click(main, R.id.btnLock);
		waitReceived("{\"c\":\"sks\",\"p\":50}");
		click(main, R.id.btnRadio);
		waitReceived("{\"c\":\"sks\",\"p\":87}");
		click(main, R.id.btnRecord);
		waitReceived("{\"c\":\"sks\",\"p\":29}");
		click(main, R.id.btnMidiIOOutputLxr);
		// The first press turns the output on; the second sends 0 to turn it off.
		waitFor("MIDI output on", () -> main.findViewById(R.id.btnMidiIOOutputLxr).isActivated());
		click(main, R.id.btnMidiIOOutputLxr);
		waitReceived("{\"c\":\"set_midi_io_output_lxr\",\"p\":0}");
	}

	@Test
	public void sourcesListThePlaylistsAndAPickSwitchesSource() {
		CDP2RemoteMainActivity main = connectedMain();
		click(main, R.id.btnSources);
		waitFor("the sources list", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		SourcesListActivity sources = Robolectric.buildActivity(SourcesListActivity.class, request.intent).setup().get();
		ListView list = (ListView) sources.findViewById(R.id.sourcesList);
		// The stub has two playlists; item 1 is "Pop", sent by name with "acp".
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		shadowOf(main).receiveResult(request.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
		waitReceived("{\"c\":\"acp\",\"p\":\"Pop\"}");
		waitFor("the new source's song", () -> label(main, R.id.lbSong).equals("#1 Sunny Day") && label(main, R.id.lbArtist).equals("Ann Lee"));
		assertEquals("Pop", DeviceStatus.getInstance().playlist.name);
	}

	@Test
	public void playlistListsTheSongsAndAPickPlaysIt() {
		CDP2RemoteMainActivity main = connectedMain();
		click(main, R.id.btnPlaylist);
		waitFor("the playlist", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, request.intent).setup().get();
		ListView list = (ListView) playlist.findViewById(R.id.songList);
		// Three songs; picking index 2 returns song_id 3, which the main screen sends as "acs" 3.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(2);
		shadowOf(main).receiveResult(request.intent, shadowOf(playlist).getResultCode(), shadowOf(playlist).getResultIntent());
		waitReceived("{\"c\":\"acs\",\"p\":3}");
		waitFor("song 3 playing", () -> label(main, R.id.lbSong).equals("#3 Slow Rain") && icon(main, R.id.btnPlay) == R.drawable.icon_play_1);
	}

	@Test
	public void testModeScreenPlaysAndStopsAndOpensTheDevicePage() {
		CDP2RemoteMainActivity main = connectedMain();
		// test_mode is stored after connecting, and the test menu item then opens TestActivity.
		prefs().storeBoolean("test_mode", true);
		shadowOf(main).clickMenuItem(R.id.itemTest);
		TestActivity test = Robolectric.buildActivity(TestActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// This screen shows the number without the "#" of the main screen's label.
		assertEquals("1 Blue Night", label(test, R.id.textSongInfo));
		click(test, R.id.btnPlay);
		waitFor("the play icon", () -> icon(test, R.id.btnPlay) == R.drawable.icon_play_1);
		click(test, R.id.btnStop);
		waitReceived("dostop");
		shadowOf(main).clickMenuItem(R.id.itemBrowser);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The device page is plain HTTP on the connected device's address.
		assertEquals("http://127.0.0.1", page.getDataString());
	}
}
