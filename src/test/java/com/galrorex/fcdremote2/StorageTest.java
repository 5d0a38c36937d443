/*
 * Exercises the storage screen against a connected device: listing the device's media and folders,
 * downloading a tapped file, and selecting local entries to paste as uploads into a device folder.
 * Before each test, a main screen connected by the base class opens the storage screen through its
 * transfer menu item. Device work finishes in the background, so the tests poll with waitFor until
 * the expected lists, labels or files appear. Tab switches run pending fragment transactions
 * before any views are read.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.galrorex.android.net.http.FcdHttpStorageManager.NodeInfo;
import com.galrorex.android.net.http.HttpFileTransfer;
import com.galrorex.android.net.http.HttpTransferHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17–20: device storage, local files, paste and transfers. */
public class StorageTest extends DeviceTestBase {
	/**
	 * The storage screen is opened fresh before each test.
	 */
	private StorageActivity storage;

	@Before
	public void openStorage() {
		CDP2RemoteMainActivity main = connectedMain();
		shadowOf(main).clickMenuItem(R.id.itemTransfer);
		storage = Robolectric.buildActivity(StorageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private void tab(String title) {
		// Tabs are picked by their shown title. A title that no tab has leaves the selection as it
		// was.
		ActionBar bar = storage.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			if (bar.getTabAt(i).getText().equals(title))
				bar.selectTab(bar.getTabAt(i));
		// Runs the tab's fragment transaction now, so its views exist before the caller reads
		// them.
		storage.getFragmentManager().executePendingTransactions();
		idle();
	}

	private ListView list() {
		// Each tab shows its list under the same view id, so this returns the list of the tab
		// shown now.
		return (ListView) storage.findViewById(R.id.listView1);
	}

	private boolean listShows(String name) {
		// Items are cast to NodeInfo, so this is only called while a device listing is shown.
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (name.equals(((NodeInfo) list().getAdapter().getItem(i)).getName()))
				return true;
		return false;
	}

	private void open(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (name.equals(((NodeInfo) list().getAdapter().getItem(i)).getName())) {
				// Clicks the first row with the given name. A name that is not listed fails the
				// test.
				shadowOf(list()).performItemClick(i);
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	private void deviceRoot() {
		// The spinner must hold one medium, and its root must list both folders, before a test
		// goes on.
		waitFor("the media", () -> ((Spinner) storage.findViewById(R.id.spinner1)).getAdapter().getCount() == 1);
		waitFor("the media's folders", () -> listShows("Jazz") && listShows("Pop"));
	}

	@Test
	public void deviceTabListsMediaOpensAFolderAndGoesUp() {
		deviceRoot();
		// The only medium, lib, is the one selected.
		assertEquals("lib", ((NodeInfo) ((Spinner) storage.findViewById(R.id.spinner1)).getSelectedItem()).getName());
		open("Jazz");
		waitFor("Jazz's songs", () -> listShows("Duke Band - Blue Night.mid") && label(storage, R.id.textView1).equals("/Jazz"));
		// The Jazz folder lists 3 entries.
		assertEquals(3, list().getAdapter().getCount());
		// Up returns to the root, which the path label shows as /.
		storage.findViewById(R.id.btnUp).performClick();
		waitFor("the root again", () -> listShows("Pop") && label(storage, R.id.textView1).equals("/"));
	}

	@Test
	public void aTappedFileDownloadsAndShowsInTransfers() {
		deviceRoot();
		open("Jazz");
		waitFor("Jazz's songs", () -> listShows("Mila Stone - Slow Rain.mid"));
		open("Mila Stone - Slow Rain.mid");
		// A download lands in external storage under the same folder path it has on the device.
		File local = new File(Environment.getExternalStorageDirectory(), "Jazz/Mila Stone - Slow Rain.mid");
		waitFor("the download", () -> local.length() > 0);
		tab("Transfers");
		ListView transfers = list();
		assertEquals(1, transfers.getAdapter().getCount());
		// The transfers tab holds the one download, with the local file as its destination.
		assertEquals(local.getPath(), ((HttpFileTransfer) transfers.getAdapter().getItem(0)).dst);
	}

	@Test
	public void localTabSelectsAndPasteUploadsIntoTheDeviceFolder() throws Exception {
		File base = Environment.getExternalStorageDirectory();
		Files.write(new File(base, "notes.txt").toPath(), "my notes".getBytes());
		new File(base, "set1").mkdirs();
		Files.write(new File(base, "set1/new song.mid").toPath(), "a new song".getBytes());
		deviceRoot();

		tab("Local");
		ListView local = list();
		// The base holds only notes.txt and set1, so the local list has 2 rows.
		assertEquals(2, local.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View row = local.getAdapter().getView(i, null, local);
			// Each checkbox is clicked on a freshly built row view, and the click adds that entry
			// to the shared selection.
			row.findViewById(R.id.checkBox1).performClick();
		}
		assertEquals(2, HttpTransferHelper.getInstance().getLocalSelectionCount());

		tab("Device");
		Button paste = (Button) storage.findViewById(R.id.btnPaste);
		// the tab lists the media's root again on its return; Pop is opened once that is shown
		waitFor("Pop opened", () -> {
			// Once /Pop is shown, the test waits for paste to be enabled.
			if (label(storage, R.id.textView1).equals("/Pop"))
				return paste.isEnabled();
			if (listShows("Pop"))
				open("Pop");
			return false;
		});
		// The label counts the selected entries, here the file and the folder.
		assertTrue(paste.getText().toString().startsWith("Paste 2 items"));
		paste.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		File pop = new File(device.mediaFolder(), "lib/Pop");
		// Both uploads land under lib/Pop in the device's media folder with their byte sizes: 10
		// for a new song and 8 for my notes.
		waitFor("the uploads", () -> new File(pop, "set1/new song.mid").length() == 10 && new File(pop, "notes.txt").length() == 8);
		waitFor("the progress dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
