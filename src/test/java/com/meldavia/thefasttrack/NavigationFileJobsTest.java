/*
 * Drives the app under Robolectric to check three things: ticked parts of the navigation are
 * written to one GPX file or deleted, the track autosaves once its interval has passed, and a
 * later start reads the autosave file back. The recovery tests rely on the autosave file and the
 * exitOk flag in PrefTFT lasting across two activity starts, so each test deletes the file at its
 * end.
 */
package com.meldavia.thefasttrack;

import static com.meldavia.thefasttrack.TrackJobsTest.choose;
import static com.meldavia.thefasttrack.TrackJobsTest.press;
import static com.meldavia.thefasttrack.TrackJobsTest.sail;
import static com.meldavia.thefasttrack.TrackJobsTest.startOnGps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J24 save and delete navigation; J25 autosave, recovery after an unclean exit, large file. */
@RunWith(RobolectricTestRunner.class)
public class NavigationFileJobsTest {

	/** Two waypoints and the route B, A. */
	private static void addWaypointsAndRoute(TheFastTrackActivity tft) {
		// Waypoints are appended, so Buoy A gets index 0 and Buoy B index 1; the route holds these
		// indices, which makes it B then A.
		tft.myWpt.add(new Waypoint(0, 0, 0, 41.39, 2.18, 0, "Buoy A"));
		tft.myWpt.add(new Waypoint(0, 0, 0, 41.4, 2.19, 0, "Buoy B"));
		tft.createRouteManager(new ArrayList<Integer>(Arrays.asList(1, 0)));
	}

	/** Prepares a start on GPS with the autosave file holding a four-point track. */
	private static File writeAutosave(String padding) throws IOException {
		TrackJobsTest.prepareOnGps();
		File autosave = new File(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME);
		// The parent directory is created first, since Files.write fails when it does not exist.
		autosave.getParentFile().mkdirs();
		Files.write(autosave.toPath(), TrackJobsTest.gpx(padding).getBytes());
		return autosave;
	}

	private static void tick(AlertDialog dialog, int... ids) {
		// Each id must be a CheckBox in this dialog, otherwise the cast or the setChecked call
		// throws.
		for (int id : ids) ((CheckBox) dialog.findViewById(id)).setChecked(true);
	}

	@Test
	public void savesTheTickedPartsToOneGpxAndDeletesTheTickedParts() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		sail(tft, 4);
		addWaypointsAndRoute(tft);
		// A leg is added by hand so the checks below can tell whether unticked legs stay out of
		// the file and ticked ones are removed.
		tft.myLegList.add(new Leg(1000, 41.38, 2.17, 'b', 0));

		// 110 -> 0 -> 111: waypoints, track and route ticked, legs not
		tft.findViewById(R.id.buttonAdmin).performClick();
		choose(0);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		tick(save, R.id.cbWpt, R.id.cbTrk, R.id.cbRte);
		((EditText) save.findViewById(R.id.etFileName)).setText("nav_j24");
		// The positive button writes the typed name plus .gpx into the app directory, which is
		// where the next line looks for it.
		press(save, DialogInterface.BUTTON_POSITIVE);
		File file = new File(TrackJobsTest.appDir(), "nav_j24.gpx");
		String gpx = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		FileManager fm = new FileManager(tft, file.getPath(), null);
		List<Waypoint> wpts = new ArrayList<Waypoint>();
		List<Integer> route = new ArrayList<Integer>();
		// Read back as a route file, the count is 2, and the route indices must still point at B
		// and then A.
		assertEquals(2, fm.loadRteWptFile(wpts, route, tft.myBoat, true));
		assertEquals("Buoy B", wpts.get(route.get(0)).getName());
		assertEquals("Buoy A", wpts.get(route.get(1)).getName());
		assertEquals(2, fm.loadWptFile(new ArrayList<Waypoint>(), tft.myBoat, false));
		// The file's trkpt element count must equal the live track size, so no track point is
		// lost.
		assertEquals(tft.mTrackMgr.getTrackSize(), new XmlManager(file.getPath()).readTrkXml("trkpt").size());
		assertFalse(gpx.contains("Leg 1"));
		file.delete();

		// 110 -> 1 -> 112: track, legs and route ticked; the waypoints stay
		tft.findViewById(R.id.buttonAdmin).performClick();
		choose(1);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		tick(delete, R.id.cbTrk, R.id.cbLeg, R.id.cbRte);
		press(delete, DialogInterface.BUTTON_POSITIVE);
		// The ticked track, legs and route are emptied, while the unticked waypoints stay at 2.
		assertEquals(0, tft.mTrackMgr.getTrackSize());
		assertEquals(0, tft.myLegList.size());
		assertEquals(0, tft.mRouteMgr.size());
		assertEquals(2, tft.getWptListSize());
	}

	@Test
	public void autosavesOnItsIntervalAndAStartAfterAnUncleanExitRecoversFromTheFile() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		// The interval is stored as a string, and the checks below expect "1" to act as one
		// minute: no save at 55 s, a save at 61 s.
		PreferenceManager.getDefaultSharedPreferences(tft).edit().putString("trackAutoSaveInterval", "1").commit();
		sail(tft, 4);
		addWaypointsAndRoute(tft);
		File autosave = new File(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME);
		tft.lastTrkAutoSave = System.currentTimeMillis() - 55000;
		// One handled message stands for one app cycle, and a cycle is where the autosave is
		// expected to happen.
		tft.handler.handleMessage(Message.obtain());
		assertFalse(autosave.exists());
		tft.lastTrkAutoSave = System.currentTimeMillis() - 61000;
		tft.handler.handleMessage(Message.obtain());
		assertTrue(autosave.exists());
		TrkPt last = tft.mTrackMgr.getMyTrkPtListLastElement();

		// The app is gone without the double back press: the next start offers the recovery
		ShadowAlertDialog.reset();
		// The exit flag is not set to clean before this start, so it is expected to show the
		// recovered-track dialog and restore waypoints, route and track from the file.
		TheFastTrackActivity next = AppRun.start().get();
		next.stopThread();
		AlertDialog recovered = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(next.getString(R.string.tt_recovered_trk), shadowOf(recovered).getMessage());
		assertEquals(2, next.getWptListSize());
		assertEquals(2, next.mRouteMgr.size());
		assertEquals("Buoy B", next.myWpt.get(next.mRouteMgr.wptList.get(0)).getName());
		assertEquals(tft.mTrackMgr.getTrackSize(), next.mTrackMgr.getTrackSize());
		TrkPt back = next.mTrackMgr.getMyTrkPtListLastElement();
		assertEquals(last.getLatitude(), back.getLatitude(), 1e-9);
		// Times are compared in whole seconds, so only second precision is expected to survive the
		// trip through the file.
		assertEquals(last.getTime() / 1000, back.getTime() / 1000);

		// "Drop track" empties it
		press(recovered, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, next.mTrackMgr.getTrackSize());
		autosave.delete();
	}

	@Test
	public void aStartAfterACleanExitLoadsTheSavedTrackOnlyWhenAsked() throws Exception {
		File autosave = writeAutosave("");
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();
		// With the file present but initValuesTrack not yet on, the start shows no dialog and
		// loads no track.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, tft.mTrackMgr.getTrackSize());

		// exitOk marks the previous run as a clean exit, and initValuesTrack asks for the saved
		// track at start; with both set, the next start loads points.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefTFT", 0).edit().putBoolean("exitOk", true).commit();
		PreferenceManager.getDefaultSharedPreferences(tft).edit().putBoolean("initValuesTrack", true).commit();
		TheFastTrackActivity next = AppRun.start().get();
		next.stopThread();
		assertTrue(next.mTrackMgr.getTrackSize() > 0);
		autosave.delete();
	}

	@Test
	public void aRecoveredFileOver500000BytesAsksBeforeTheTrackLoads() throws Exception {
		// 500000 spaces of padding push the file past 500000 bytes, and exitOk false makes this a
		// start after an unclean exit.
		File autosave = writeAutosave(new String(new char[500000]).replace('\0', ' '));
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefTFT", 0).edit().putBoolean("exitOk", false).commit();
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tft.getString(R.string.tt_large_initial_load), shadowOf(ask).getTitle());
		// Nothing loads until the large-file dialog is answered, and its positive button loads the
		// track.
		assertEquals(0, tft.mTrackMgr.getTrackSize());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(tft.mTrackMgr.getTrackSize() > 0);
		autosave.delete();
	}
}
