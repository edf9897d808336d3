package com.meldavia.thefasttrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meldavia.stubs.RawSounds;
import com.meldavia.stubs.TftStubServer;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as Android does, with Robolectric as its host: storage, the stand-in servers and
 * sounds are set up, then TheFastTrackActivity is built, started and resumed.
 */
public class AppRun {

	/** The external storage; Constants keeps the first one it sees, so it is the same for all. */
	static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	/**
	 * Created only on the first prepare and then kept, because tft.hosts.base is set only then and
	 * every later run in this JVM must use the same server.
	 */
	static TftStubServer server;

	/** Storage, stand-ins and the app's own preferences for a simulated start at lat/lon. */
	static void prepare(String lat, String lon) throws IOException {
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (server == null) {
			server = new TftStubServer(0);
			System.setProperty("tft.hosts.base", server.base());
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		RawSounds.register(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("simulationOn", true).putString("simulationLat", lat).putString("simulationLon", lon).commit();
		app.getSharedPreferences("PrefTFT", 0).edit().putInt("startNewsRelease", 85).commit();
	}

	static ActivityController<TheFastTrackActivity> start() {
		ActivityController<TheFastTrackActivity> controller = Robolectric.buildActivity(TheFastTrackActivity.class).setup();
		// setup() leaves work posted on the main looper; idling runs it so the activity has
		// settled before a test touches it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Lets the app's own 250 ms cycle run for the given real time. */
	static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Counts real time, not looper time: the app's own thread keeps posting to the main
		// looper, which is drained every 50 ms.
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
