/*
 * Covers the update check and the server browser against a local HTTP server started for each test
 * on a loopback address. The server's data is first copied into a temporary folder, so a test may
 * edit or rename files without touching the source copy. The tests read the requests the app
 * queued with the DownloadManager. For an update, a test sets a request's status and sends the
 * completion broadcast itself to move the update screen on to install.
 */
package com.galrorex.fcdremote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.update.UpdateActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServerStub;

/** Jobs 21, 22 and 26 against the vendor servers' stand-in; the host's DownloadManager is read. */
public class VendorTest extends AppTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private VendorServerStub vendor;
	private File data;

	@Before
	public void startVendor() throws Exception {
		// Each test gets a fresh copy, since one test rewrites the version file and another
		// renames a folder.
		data = copyOf("stubs/vendor", temp.newFolder("vendor"));
		vendor = new VendorServerStub(InetAddress.getByName("127.0.0.2"), data);
		vendor.start();
	}

	@After
	public void stopVendor() {
		// The server is stopped after each test so the next one can bind the same address.
		vendor.stop();
	}

	private static DownloadManager downloads() {
		return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** The newest request the app handed to the DownloadManager. */
	private static long lastDownload() {
		// Starts at the request count and walks down to the highest id that has a recorded
		// request, returning 0 if there is none. With 2 requests, id 2 is checked first.
		long id = shadowOf(downloads()).getRequestCount();
		while (shadowOf(downloads()).getRequest(id) == null && id > 0)
			id--;
		return id;
	}

	private static String downloadUri(long id) {
		// Returns the queued request's source URI as text.
		return shadowOf(shadowOf(downloads()).getRequest(id)).getUri().toString();
	}

	/** UpdateActivity's views: the text, then the button. */
	private static android.view.View updateView(UpdateActivity a, int index) {
		android.view.ViewGroup content = (android.view.ViewGroup) a.findViewById(android.R.id.content);
		// The update screen's content is one view group whose child 0 is the text and child 1 the
		// button.
		return ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void startWithANewerVersionOffersDownloadThenInstall() {
		acceptedStart(true);
		Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		// A newer version on the server makes the main screen open the update screen.
		UpdateActivity offer = started(UpdateActivity.class).get();
		String text = ((TextView) updateView(offer, 0)).getText().toString();
		// The text begins with the version name and its code in brackets, followed by the release
		// notes.
		assertTrue(text, text.startsWith("Version 2.1 (21)\nFaster device search."));
		assertEquals(offer.getString(R.string.download), ((TextView) updateView(offer, 1)).getText().toString());

		((TextView) updateView(offer, 1)).performClick();
		// The download button queues the APK with the DownloadManager.
		long id = lastDownload();
		assertEquals("http://updates.vendor.example/fcd_remote2-2.1.apk", downloadUri(id));

		// the download service's part: the download succeeds and says so
		shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The completion broadcast for that id brings up the update screen again, now offering
		// install.
		UpdateActivity install = started(UpdateActivity.class).get();
		assertEquals(install.getString(R.string.install), ((TextView) updateView(install, 1)).getText().toString());
		((TextView) updateView(install, 1)).performClick();
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Install opens a view intent typed as an Android package archive, which hands the file to
		// the system installer.
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void aboutCheckWithTheSameVersionSaysNoUpdate() throws Exception {
		File info = new File(data, "fcd_remote2.json");
		// The served version code is lowered from 21 to 20, so the server offers the app's own
		// version, as the test name says.
		Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath())).replace("\"version_code\":21", "\"version_code\":20").getBytes());
		acceptedStart(false);
		Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btnCheckUpdate).performClick();
		// The answer arrives as a toast once the check returns.
		waitFor("the answer", () -> "No update available.".equals(ShadowToast.getTextOfLatestToast()));
	}

	private StorageActivity storageTab(String title) {
		// The tab is picked by its title, and its fragment transaction runs at once so its views
		// can be read.
		StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
		ActionBar bar = storage.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			if (bar.getTabAt(i).getText().equals(title))
				bar.selectTab(bar.getTabAt(i));
		storage.getFragmentManager().executePendingTransactions();
		return storage;
	}

	@Test
	public void serverBrowserListsOpensAFolderAndDownloadsAFile() {
		// a folder name with a space
		assertTrue(new File(data, "files/Songs").renameTo(new File(data, "files/My Songs")));
		StorageActivity storage = storageTab("Server");
		ListView list = (ListView) storage.findViewById(R.id.fileList);
		// The server root lists 3 entries, with the renamed folder first.
		waitFor("the root", () -> list.getAdapter().getCount() == 3);
		shadowOf(list).performItemClick(0);
		// The path label shows the opened folder with its space kept.
		waitFor("My Songs", () -> ((TextView) storage.findViewById(R.id.textPath)).getText().toString().equals("/My Songs"));
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		long id = lastDownload();
		// Tapping a file queues a download whose query keeps the path unencoded, space included.
		assertEquals("http://dl.melodix.example/?p=/My Songs/Evening Waltz.mid", downloadUri(id));
		String destination = shadowOf(shadowOf(downloads()).getRequest(id)).getDestination().getPath();
		// The destination mirrors the server path under a library folder in the download location.
		assertTrue(destination, destination.endsWith("/Melodix/Lib/My Songs/Evening Waltz.mid"));
	}

	@Test
	public void serverTestDownloadsTheTestData() {
		StorageActivity storage = storageTab("Server test");
		storage.findViewById(R.id.btnDownload).performClick();
		// The test data button queues one download of a zip file.
		assertEquals("http://sk.melodix.example/TestData.zip", downloadUri(lastDownload()));
	}
}
