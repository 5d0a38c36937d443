/*
 * Checks single rules of the model and helper classes without driving whole screens: device status
 * parsing, a time dialog's default, discovery filtering, library grouping and order, storage entry
 * formatting, local listings, upload planning, update data parsing and log rotation. Each test
 * builds or fetches one object, feeds it sample input and asserts on its fields or return values.
 * The file cases first write into the emulated external storage or the app cache.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;
import android.widget.TimePicker;

import com.galrorex.android.StorageHelper;
import com.galrorex.android.log.LogOutputFile;
import com.galrorex.android.net.DeviceBrowser;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.http.FcdHttpStorageManager.FileInfo;
import com.galrorex.android.net.http.FcdHttpStorageManager.MediaInfo;
import com.galrorex.android.net.http.HttpBulkTransfer;
import com.galrorex.android.net.http.HttpTransferHelper;
import com.galrorex.android.update.UpdateInfo;
import com.galrorex.fcd.Library;
import com.galrorex.fcd.Playlist;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.PlayerDeviceStub;

/** The rules the jobs rest on: device state, library, storage listings, uploads, updates, log. */
public class RulesTest extends AppTestBase {

	@Test
	public void deviceStatusReadsSourcesPlaybackAndSongs() {
		// DeviceStatus is a shared singleton, so each assertion below sees the effect of every
		// earlier call on the same instance.
		DeviceStatus d = DeviceStatus.getInstance();
		d.updateSource("Radio");
		// A bare source name counts as active radio. A source with a suffix after a colon keeps
		// only the part before the colon as currentSource, yet is not active radio.
		assertTrue(d.isRadioActive());
		d.updateSource("Radio:FM 1");
		assertEquals("Radio", d.currentSource);
		assertFalse(d.isRadioActive());

		d.setPlaybackStatus("PAUSED");
		assertEquals(DeviceStatus.PLAYBACK_STATE.PLAYBACK_PAUSED, d.playbackStatus);
		// An unrecognised word such as buffering sets the state to stopped rather than keeping the
		// earlier paused state.
		d.setPlaybackStatus("buffering");
		assertEquals(DeviceStatus.PLAYBACK_STATE.PLAYBACK_STOPPED, d.playbackStatus);

		d.playlist.addSong("a.mid", null, "First", "Ann", null, null, 0, 0);
		// The song number may pass the playlist size: setting 5 after 1 keeps 5 as the number,
		// while the title stays First, the title of the only song added.
		d.setCurrentSong(1);
		d.setCurrentSong(5);
		assertEquals(5, d.currentSongNum);
		assertEquals("First", d.currentSongTitle);

		// Only a minutes:seconds value is taken. The bad text and the value with an hours field
		// are both ignored, so the time stays 3:07, which is 3 * 60 + 7 = 187 seconds.
		d.setSongTime("3:07");
		d.setSongTime("bad");
		d.setSongTime("1:02:03");
		assertEquals("3:07", d.currentSongTime);
		assertEquals(187, d.songTimeSec);
	}

	@Test
	public void timeDialogWithoutADateTimeValueStartsAtZero() {
		// The GUI list item carries the text none instead of a date or time, and the time dialog
		// reads that as hour 0.
		DeviceStatus.getInstance().addGuiListItem(1, "none");
		GenericTimeActivity time = Robolectric.buildActivity(GenericTimeActivity.class).setup().get();
		assertEquals(0, (int) ((TimePicker) time.findViewById(R.id.TimePicker1)).getCurrentHour());
	}

	@Test
	public void discoveryLeavesOutAServiceWithoutAnIPv4Address() {
		DeviceBrowser browser = DeviceBrowser.getInstance(RuntimeEnvironment.getApplication());
		// The service is created with an empty host address, so it resolves with no IPv4 address
		// and the browser's device list stays empty.
		browser.handleMessage(Message.obtain(null, DeviceBrowser.MSG_DEV_RESOLVED,
				ServiceInfo.create(PlayerDeviceStub.SERVICE_TYPE, "no IPv4", PlayerDeviceStub.CMD_PORT, "")));
		assertTrue(browser.devices.isEmpty());
	}

	@Test
	public void libraryGroupsAndSortsPlaylists() {
		Library lib = new Library();
		// Group 7 gets only the playlists whose pgroups contain 7. Group 0 collects the playlists
		// with no group, the USB one included.
		lib.addGroup("Styles", 7);
		Playlist usb = lib.addPlaylist("Stick", null, "USB", null, 1, false, false);
		Playlist jazz = lib.addPlaylist("Jazz", null, null, null, 2, false, false);
		Playlist grouped = lib.addPlaylist("Swing", null, null, null, 3, false, false);
		grouped.pgroups = Arrays.asList(7L);
		assertEquals(Arrays.asList(usb, jazz), lib.getGroupPlaylists(lib.findGroupById(0)));
		assertEquals(Arrays.asList(grouped), lib.getGroupPlaylists(lib.findGroupById(7)));
		// The full list puts the playlist whose third argument is USB after the others, so the
		// order is not by name alone.
		assertEquals(Arrays.asList(jazz, grouped, usb), lib.getPlaylists());
	}

	@Test
	public void storageEntriesReadModesAndSpace() {
		// The modes are octal Unix file modes: 040 marks a directory and 0100 a regular file, and
		// the low nine bits become the rwx string.
		assertTrue(new FileInfo("Jazz", 040755, 0).isDir());
		assertEquals("drwxr-xr-x", new FileInfo("Jazz", 040755, 0).getAttribString());
		assertFalse(new FileInfo("a.mid", 0100644, 10).isDir());
		assertEquals("-rw-r--r--", new FileInfo("a.mid", 0100644, 10).getAttribString());
		// A medium whose size is 0 reads as having no media.
		assertEquals("No media", new MediaInfo("usb", 0, 0, 0, "").getSpaceString());
		// Sizes are shown in binary units with one decimal. The 1536 free bytes give 1536 / 1024 =
		// 1.5 K, and the 2 * 1024 * 1024 + 1 total bytes round to 2.0 M. The comma is replaced so
		// that a locale's decimal comma still matches.
		assertEquals("Free 1.5 K of 2.0 M", new MediaInfo("lib", 0, 2 * 1024 * 1024 + 1, 1536, "").getSpaceString().replace(',', '.'));
	}

	@Test
	public void localListingOffersUpOnlyBelowTheBaseFoldersFirst() throws Exception {
		File base = Environment.getExternalStorageDirectory();
		new File(base, "b-folder").mkdirs();
		Files.write(new File(base, "a-file.txt").toPath(), "x".getBytes());
		// Null lists the base folder, and folders come before files whatever their names, since
		// b-folder precedes a-file.txt.
		List<File> top = StorageHelper.getInstance().getDirContents(null);
		assertEquals(Arrays.asList("b-folder", "a-file.txt"), Arrays.asList(top.get(0).getName(), top.get(1).getName()));
		List<File> inside = StorageHelper.getInstance().getDirContents(new File(base, "b-folder"));
		// Below the base, the first entry is .., which leads back up.
		assertEquals("..", inside.get(0).getName());
		// up from the folder is the base again, with nothing above it
		assertEquals("b-folder", StorageHelper.getInstance().getDirContents(inside.get(0)).get(0).getName());
		// A folder that does not exist yields null, not an empty list.
		assertNull(StorageHelper.getInstance().getDirContents(new File(base, "missing")));
	}

	@Test
	public void uploadOfAFolderPutsTheFolderThenItsFilesUnderTheShownPath() throws Exception {
		File base = Environment.getExternalStorageDirectory();
		File set = new File(base, "my set");
		new File(set, "sub").mkdirs();
		Files.write(new File(set, "sub/x.mid").toPath(), "12345".getBytes());
		HttpTransferHelper helper = HttpTransferHelper.getInstance();
		// Adding the same folder a second time is refused, so the selection holds it once.
		assertTrue(helper.addToLocalSelection(set));
		assertFalse(helper.addToLocalSelection(set));
		HttpBulkTransfer bulk = helper.prepareUpload("127.0.0.1", "lib", "/Pop");
		// The count covers the folder, its sub folder and the one file, 3 in all. The byte total
		// counts only the file's 5 bytes.
		assertEquals(3, bulk.getItemCount());
		assertEquals(5, bulk.getTotalBytes());
		// The destination joins host, medium and shown path, then adds the folder name with its
		// space encoded as %20. Both calls here yield the folder's own entry, which is read from
		// its local path.
		assertEquals("http://127.0.0.1/media/lib/Pop/my%20set", bulk.getNextFileTransfer().dst);
		assertEquals(new File(base, "my set").getPath(), bulk.getNextFileTransfer().src);
	}

	@Test
	public void updateInfoNeedsThePackageAndItsUrl() {
		// The size field maps to fileSize, and min_sdk_version is kept even when it is far above
		// any device.
		UpdateInfo info = UpdateInfo.fromJSON("{\"package_name\":\"p\",\"apk_url\":\"http://h/a.apk\",\"version_code\":3,\"version_name\":\"1.3\",\"size\":9,\"min_sdk_version\":99,\"force_update\":true}");
		assertEquals(3, info.versionCode);
		assertEquals(99, info.minSdkVersion);
		assertTrue(info.forceUpdate);
		assertEquals(9, info.fileSize);
		// JSON without apk_url gives null, and so does text that is not JSON.
		assertNull(UpdateInfo.fromJSON("{\"package_name\":\"p\",\"version_code\":3}"));
		assertNull(UpdateInfo.fromJSON("not json"));
	}

	@Test
	public void logFileRotatesPast32KiB() {
		File dir = temp();
		File log = new File(dir, "fcdremote.log");
		LogOutputFile out = new LogOutputFile(log);
		char[] line = new char[1000];
		Arrays.fill(line, 'x');
		// Forty lines of 1000 characters each write well over 32 * 1024 = 32768 bytes, so the file
		// must cross the limit once.
		for (int i = 0; i < 40; i++)
			out.log(com.galrorex.android.log.LogLevel.LOG_INFO, "T", new String(line), null);
		// Crossing the limit moves the full log to the numbered .0 name and starts a fresh file,
		// which ends below the limit.
		assertTrue(new File(dir, "fcdremote.0.log").length() > 32 * 1024);
		assertTrue(log.length() < 32 * 1024);
	}

	private static File temp() {
		// This is a logs folder in the app cache. It is created if needed so the log file can be
		// opened.
		File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "logs");
		dir.mkdirs();
		return dir;
	}
}
