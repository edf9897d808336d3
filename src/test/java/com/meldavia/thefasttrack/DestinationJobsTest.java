package com.meldavia.thefasttrack;

import static com.meldavia.thefasttrack.WaypointJobsTest.assertToast;
import static com.meldavia.thefasttrack.WaypointJobsTest.choose;
import static com.meldavia.thefasttrack.WaypointJobsTest.fill;
import static com.meldavia.thefasttrack.WaypointJobsTest.fix;
import static com.meldavia.thefasttrack.WaypointJobsTest.latest;
import static com.meldavia.thefasttrack.WaypointJobsTest.prefs;
import static com.meldavia.thefasttrack.WaypointJobsTest.startOnGps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J13, J14, J16: sailing to a waypoint, the arrival alarm and the wind direction. */
@RunWith(RobolectricTestRunner.class)
public class DestinationJobsTest {

	// Marks 1.1 km north, 0.8 km east and 1.1 km south of the boat at 41.38 N 2.17 E
	private static TheFastTrackActivity startWithMarks() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		// Indexes 0, 1 and 2 of myWpt: the waypoint items below and getCurrentWpt count in this
		// order.
		tft.myWpt.add(new Waypoint(0, 41.39, 2.17, 41.39, 2.17, 0, "North"));
		tft.myWpt.add(new Waypoint(0, 41.38, 2.18, 41.38, 2.18, 0, "East"));
		tft.myWpt.add(new Waypoint(0, 41.37, 2.17, 41.37, 2.17, 0, "South"));
		return tft;
	}

	/** Target button, then the given option of dialog 500 and its OK; the next dialog. */
	private static AlertDialog destination(TheFastTrackActivity tft, int option) {
		tft.findViewById(R.id.buttonTgt).performClick();
		return choose(latest(), option);
	}

	private static Location at(double lat, double lon) {
		Location loc = new Location("");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	@Test
	public void sailingToAWaypointFollowsTheFixesUntilStopped() throws Exception {
		TheFastTrackActivity tft = startWithMarks();
		// Units type 1 gives the distance in metres, which the check below expects.
		prefs(tft).edit().putString("unitsType", "1").commit();
		// Option 1 of the target dialog, then item 1, East.
		choose(destination(tft, 1), 1);
		assertEquals("East", ShadowToast.getTextOfLatestToast());
		assertEquals(1, tft.getCurrentWpt());
		// appState, as used here: 0 with no destination, 1 sailing to a waypoint, 2 with a start
		// line.
		assertEquals(1, tft.appState);

		for (double lon : new double[] {2.172, 2.175}) {
			fix(tft, 41.38, lon, 90);
			Location boat = at(41.38, lon);
			// KPI 4 is whole metres, cut like the (int) cast; KPI 0 gets a leading 0 that fits a
			// two-digit bearing such as east's 89 or 90.
			assertEquals((int) boat.distanceTo(at(41.38, 2.18)) + " m", tft.myKPIMgr.getKPI(4).getFullValue());
			assertEquals("0" + (int) boat.bearingTo(at(41.38, 2.18)) + "\u00BA", tft.myKPIMgr.getKPI(0).getFullValue());
		}
		// Sailing away from the waypoint gives no time to reach it
		fix(tft, 41.38, 2.175, 270);
		assertEquals("--h--'--'' ", tft.myKPIMgr.getKPI(11).getFullValue());

		// Option 3 stops navigation: no waypoint (-1), state 0 and the distance shown as ---.
		destination(tft, 3);
		assertEquals(-1, tft.getCurrentWpt());
		assertEquals(0, tft.appState);
		assertEquals("---", tft.myKPIMgr.getKPI(4).getFullValue());
	}

	@Test
	public void arrivalAlarmBeepsOnceWithItsToastInsideTheSetDistance() throws Exception {
		TheFastTrackActivity tft = startWithMarks();
		final List<ShadowMediaPlayer> beeps = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer the app creates is collected; each beep makes a new one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
		choose(destination(tft, 1), 0);

		fix(tft, 41.3895, 2.17, 0);	// 55 m short: outside the default 50 m
		assertTrue(beeps.isEmpty());
		fix(tft, 41.3897, 2.17, 0);	// 33 m short
		assertEquals(1, beeps.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(0).getState());
		assertToast(tft, R.string.st_prox_alert);
		int toasts = ShadowToast.shownToastCount();
		// Closer still but inside the distance: neither a second beep nor a second toast, as the
		// alarm fires once per arming.
		fix(tft, 41.3899, 2.17, 0);
		assertEquals(1, beeps.size());
		assertEquals(toasts, ShadowToast.shownToastCount());

		// Choosing the waypoint again re-arms the alarm; the next beep releases the last one's player
		choose(destination(tft, 1), 0);
		fix(tft, 41.3898, 2.17, 0);
		assertEquals(2, beeps.size());
		assertEquals(ShadowMediaPlayer.State.END, beeps.get(0).getState());
	}

	@Test
	public void eachWindOptionSetsTheWind() throws Exception {
		TheFastTrackActivity tft = startWithMarks();
		Location boat = at(41.38, 2.17);

		// 370 is stored as 10, while the toast keeps the typed text.
		fill(wind(tft, 0), R.id.et_bearing, "370");
		assertEquals(10f, tft.myBoat.getWindDir(), 0);
		assertFalse(tft.myBoat.isWindDirAuto());
		assertEquals("370\u00BA", ShadowToast.getTextOfLatestToast());

		// Option 1 goes back to automatic wind; asked again, it only says the wind is already
		// cancelled.
		wind(tft, 1);
		assertTrue(tft.myBoat.isWindDirAuto());
		assertToast(tft, R.string.st_cancel_wind);
		assertEquals(View.INVISIBLE, tft.findViewById(R.id.windStatus).getVisibility());
		wind(tft, 1);
		assertToast(tft, R.string.st_already_cancel_wind);

		// Boat to waypoint: a cancelled list, then OK on the preselected first waypoint
		wind(tft, 2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// With no item, OK takes the preselected first waypoint, North; the wind is the bearing
		// from the waypoint to the boat, about 180.
		choose(wind(tft, 2));
		assertEquals(deg(at(41.39, 2.17).bearingTo(boat)), tft.myBoat.getWindDir(), 0.01);
		assertFalse(tft.myBoat.isWindDirAuto());
		// Option 3 is the other way, from the boat to the chosen waypoint: East gives about 90.
		choose(wind(tft, 3), 1);
		assertEquals(deg(boat.bearingTo(at(41.38, 2.18))), tft.myBoat.getWindDir(), 0.01);
		// Option 4 takes two waypoints: first North (0), then South (2); the wind is the bearing
		// from the second to the first, about 0.
		choose(choose(wind(tft, 4), 0), 2);
		assertEquals(deg(at(41.37, 2.17).bearingTo(at(41.39, 2.17))), tft.myBoat.getWindDir(), 0.01);

		// The start line ones say so without a start line, then work with one between North and South
		float before = tft.myBoat.getWindDir();
		wind(tft, 5);
		assertEquals("Define Start Line first", ShadowToast.getTextOfLatestToast());
		wind(tft, 6);
		assertEquals("Define Start Line first", ShadowToast.getTextOfLatestToast());
		assertEquals(before, tft.myBoat.getWindDir(), 0);
		// Option 0 makes a start line from waypoints 0 and 2, North and South, and sets appState
		// to 2.
		choose(destination(tft, 0), 0, 2);
		assertEquals(2, tft.appState);
		// Item 1 sets the wind square to the North-South line: 90 for option 5 and the opposite
		// 270 for option 6.
		choose(wind(tft, 5), 1);
		assertEquals(90, tft.myBoat.getWindDir(), 0.5);
		choose(wind(tft, 6), 1);
		assertEquals(270, tft.myBoat.getWindDir(), 0.5);

		// A mark north of a line from East to South: the buoys' bearings straddle north
		choose(destination(tft, 0), 1, 2);
		// Averaged as bearingTo's signed values before deg(): about -37 and 0 give about -18, that
		// is 342; averaged as 323 and 0 they would give 161.
		float mean = deg((at(41.38, 2.18).bearingTo(at(41.39, 2.17)) + at(41.37, 2.17).bearingTo(at(41.39, 2.17))) / 2);
		choose(wind(tft, 5), 0);
		assertEquals(mean, tft.myBoat.getWindDir(), 0.5);
		choose(wind(tft, 6), 0);
		// Option 6 is the opposite direction, about 162.
		assertEquals(mean - 180, tft.myBoat.getWindDir(), 0.5);
	}

	/**
	 * bearingTo gives -180..180; adding 360 before % puts it in 0..360, so -90 becomes 270.
	 */
	private static float deg(float bearing) {
		return (bearing + 360) % 360;
	}

	/** Wind button, then the given option of dialog 7 and its OK; the next dialog. */
	private static AlertDialog wind(TheFastTrackActivity tft, int option) {
		tft.findViewById(R.id.buttonWindDir).performClick();
		return choose(latest(), option);
	}
}
