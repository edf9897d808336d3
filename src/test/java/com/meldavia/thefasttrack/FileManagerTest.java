/*
 * Checks that GPX files written by FileManager read back as the activity loads them. The first
 * test saves three waypoints, a leg and a route, then reloads them through loadWptFile and
 * loadRteWptFile. The second autosaves a three-point track and reads it back with XmlManager and
 * TrackManager. Before each test, external storage is pointed at the parent of the app folder.
 * After each test, the three files the tests can create are deleted, so one test's files never
 * reach the other.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

	private Context ctx;
	private File appDir;
	private final Boat boat = new Boat(41.38, 2.17, 0, 0);
	/**
	 * The names contain "&" and "<", so saving must escape XML text for them to read back. Gate
	 * lies close to 0,0.
	 */
	private final List<Waypoint> wpts = new ArrayList<Waypoint>(Arrays.asList(
			new Waypoint(0, 0, 0, 41.37, 2.19, 0, "Buoy A"),
			new Waypoint(0, 0, 0, 41.365, 2.205, 0, "B & <1>"),
			new Waypoint(0, 0, 0, 0.0005, -0.0001, 0, "Gate")));
	private final List<Leg> legs = Arrays.asList(new Leg(1000, 41.38, 2.17, 'b', 0));

	@Before
	public void pointStorageAtConstants() throws IOException {
		// Storage is the app run's (AppRun.SDCARD): Constants keeps the first folder it sees
		ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
		// appDir is the folder of the autosave file. Its parent becomes external storage, which is
		// why a save named "nav_test" ends up as appDir/nav_test.gpx.
		appDir = new File(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME).getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(appDir.getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void deleteFiles() {
		// Delete results are ignored, so a file a test never wrote does no harm.
		for (String name : new String[]{"nav_test.gpx", "rte_test.gpx", "TFT_AutoSave.GPX"}) new File(appDir, name).delete();
	}

	/**
	 * Only the name and coordinates are compared, with zero tolerance, so the GPX round trip must
	 * keep every digit.
	 */
	private static void assertSameWpt(Waypoint expected, Waypoint actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getLatitude(), actual.getLatitude(), 0);
		assertEquals(expected.getLongitude(), actual.getLongitude(), 0);
	}

	@Test
	public void waypointsAndRouteReadBackAsTheActivityLoadsThem() {
		FileManager fm = new FileManager(ctx, "nav_test", null);
		// The route indices are 1, 0, 1. saveFile returns true on success and adds the .gpx
		// extension that the next line expects.
		assertTrue(fm.saveFile(wpts, legs, new ArrayList<TrkPt>(), Arrays.asList(1, 0, 1),
				new Boolean[]{true, true, false, true}, false));
		assertTrue(new File(appDir, "nav_test.gpx").exists());

		// Load waypoints (request 1): every waypoint, legs left out
		FileManager loader = new FileManager(ctx, new File(appDir, "nav_test.gpx").getPath(), null);
		List<Waypoint> loaded = new ArrayList<Waypoint>();
		assertEquals(3, loader.loadWptFile(loaded, boat, false));
		for (int i = 0; i < 3; i++) assertSameWpt(wpts.get(i), loaded.get(i));

		// Autoload order: route first, then the waypoints not loaded yet
		List<Waypoint> target = new ArrayList<Waypoint>();
		List<Integer> route = new ArrayList<Integer>();
		// The route 1,0,1 loads into an empty list. Waypoint 1 becomes index 0 and waypoint 0
		// becomes index 1, so the route reads 0,1,0; the count 3 is the number of route points.
		assertEquals(3, loader.loadRteWptFile(target, route, boat, true));
		assertEquals(Arrays.asList(0, 1, 0), route);
		assertSameWpt(wpts.get(1), target.get(0));
		assertSameWpt(wpts.get(0), target.get(1));
		// With two waypoints already in target, only Gate is added, at index 2, and the count is
		// 1.
		assertEquals(1, loader.loadWptFile(target, boat, true));
		assertSameWpt(wpts.get(2), target.get(2));

		// A saved route alone loads back in route order
		new FileManager(ctx, "rte_test", null).saveRoute(wpts, Arrays.asList(2, 0));
		List<Integer> route2 = new ArrayList<Integer>();
		List<Waypoint> target2 = new ArrayList<Waypoint>(wpts);
		// target2 already holds all three waypoints. The route comes back as 2,0 and the list
		// stays at 3, so nothing is added twice.
		assertEquals(2, new FileManager(ctx, new File(appDir, "rte_test.gpx").getPath(), null).loadRteWptFile(target2, route2, boat, true));
		assertEquals(Arrays.asList(2, 0), route2);
		assertEquals(3, target2.size());
	}

	@Test
	public void autosaveLandsOnTheAutoloadFileAndTheTrackReadsBack() {
		long t0 = 1399975200000L;	// whole seconds: the reader keeps seconds only
		List<TrkPt> trk = Arrays.asList(new TrkPt(41.38, 2.17, t0, 1.5),
				new TrkPt(41.379, 2.172, t0 + 30000, 2.0), new TrkPt(41.378, 2.174, t0 + 60000, 2.5));
		// Saved under its bare name with a null route. It is then opened through
		// TRACK_AUTO_SAVE_FULL_FILE_NAME, so both names must lead to the same file.
		new FileManager(ctx, "TFT_AutoSave.GPX", null).saveFile(wpts, legs, trk, null,
				new Boolean[]{true, true, true, true}, true);

		FileManager fm = new FileManager(ctx, Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME, null);
		assertTrue(fm.exists());
		assertTrue(fm.length() > 0);
		// The autosave holds no route, so the route loader counts 0 while the waypoint loader
		// finds all 3.
		assertEquals(0, fm.loadRteWptFile(new ArrayList<Waypoint>(), new ArrayList<Integer>(), boat, true));
		assertEquals(3, fm.loadWptFile(new ArrayList<Waypoint>(), boat, true));

		List<TrkPt> read = new XmlManager(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME).readTrkXml("trkpt");
		assertEquals(3, read.size());
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(new double[]{trk.get(i).getLatitude(), trk.get(i).getLongitude(), trk.get(i).getAltitude()},
					new double[]{read.get(i).getLatitude(), read.get(i).getLongitude(), read.get(i).getAltitude()}, 0);
			assertEquals(trk.get(i).getTime(), read.get(i).getTime());
		}
		TrackManager tm = new TrackManager(true);
		// loadTrackFile returns 0 here, and its last point carries the third point's time, t0 +
		// 60000.
		assertEquals(0, tm.loadTrackFile(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME));
		assertEquals(t0 + 60000, tm.getMyTrkPtListLastElement().getTime());
	}
}
