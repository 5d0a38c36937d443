package com.galrorex.fcdremote2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.PlayerDeviceStub;
import stubs.VendorServerStub;

/**
 * Not a test: the README's start command. Starts the player device stand-in on 127.0.0.1, the
 * vendor servers' on 127.0.0.2, and
 * the app as Android would (MyApplication, then the launcher activity), prints the texts of the
 * screens it shows and writes a PNG of the last to target/start.png. With -Daccept=true the
 * user accepts the licence and the app finds and connects to the stand-in.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		PlayerDeviceStub device = new PlayerDeviceStub(InetAddress.getByName("127.0.0.1"), new File("stubs/data"));
		device.start();
		VendorServerStub vendor = new VendorServerStub(InetAddress.getByName("127.0.0.2"), new File("stubs/vendor"));
		vendor.start();
		DeviceTestBase.wifiOnLoopback();

		ActivityController<CDP2RemoteMainActivity> main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		Activity screen = main.get();
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		if (request != null && LicenceActivity.class.getName().equals(request.intent.getComponent().getClassName())) {
			screen = Robolectric.buildActivity(LicenceActivity.class, request.intent).setup().get();
			show(screen);
			if (!Boolean.getBoolean("accept"))
				return;
			// -Daccept=true: the user presses Accept, and the app comes back to the main screen
			screen.findViewById(R.id.btnAccept).performClick();
			main.pause().stop();
			shadowOf(main.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
			main.restart().start().resume();
			request = shadowOf(main.get()).getNextStartedActivityForResult();
			screen = main.get();
		}
		if (request != null && DeviceBrowserActivity.class.getName().equals(request.intent.getComponent().getClassName())) {
			// the device browser finds the stand-in and auto-connect returns it
			Activity browser = Robolectric.buildActivity(DeviceBrowserActivity.class, request.intent).setup().get();
			for (int i = 0; i < 100 && !browser.isFinishing(); i++) {
				if (browser.findViewById(R.id.btnRetry).isEnabled())
					browser.findViewById(R.id.btnRetry).performClick();
				wait(100);
			}
			show(browser);
			shadowOf(main.get()).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		}
		for (int i = 0; i < 30; i++)
			wait(100);
		show(screen);
		device.stop();
		vendor.stop();
	}

	private static void wait(int ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void show(Activity screen) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());

		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/start.png");
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
