/*
 * Runs the app under Robolectric with hand-made GPS fixes and hand-driven app cycles to check legs
 * and tacks, the start line with distance and time to line, and the race countdown's buttons,
 * sounds and speech. Each test first calls start, then feeds fixes through fix, whose shared
 * fixTime clock keeps fixes 200 s apart. Dialog answers go through choose and screen text is read
 * through drawnTexts. The last three tests call the calculation and notification classes directly.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldavia.notifications.TheFastTrackNotifications;
import com.meldavia.stubs.RawSounds;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** J15 legs and tacks, J17 start line and time to line, J18 countdown chronometer. */
@RunWith(RobolectricTestRunner.class)
public class RaceJobsTest {

	private TheFastTrackActivity tft;
	/**
	 * A fake fix clock in milliseconds: start sets it 1,000,000 ms in the past and each fix adds
	 * 200,000, so five fixes bring it back to the start time.
	 */
	private long fixTime;

	/** Starts the app on GPS, with no saved navigation and the given boolean preferences on. */
	private void start(String... on) throws Exception {
		AppRun.prepare("41.38", "2.17");
		// No saved navigation to bring back: a start with no waypoints or legs.
		new File(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME).delete();
		// Simulation is switched off so that only the fixes fed by fix move the boat.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("simulationOn", false).putBoolean("trackAutoSave", false);
		for (String key : on) prefs.putBoolean(key, true);
		prefs.commit();
		tft = AppRun.start().get();
		tft.stopThread();
		fixTime = System.currentTimeMillis() - 1000000;
	}

	/** A GPS fix at 5 m/s, 200 s after the previous one, then one app cycle. */
	private void fix(double lat, double lon, float bearing) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setBearing(bearing);
		loc.setSpeed(5);
		loc.setAccuracy(5);
		// Both clocks come from fixTime, so consecutive fixes are 200 s apart; at 5 m/s that is
		// 1000 m, the step ahead uses.
		loc.setTime(fixTime += 200000);
		loc.setElapsedRealtimeNanos(fixTime * 1000000);
		shadowOf((LocationManager) tft.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		cycle();
	}

	private void cycle() {
		// Idling first runs the callbacks posted to the main looper, such as the location
		// delivery, and the handled message then stands for one app cycle.
		shadowOf(Looper.getMainLooper()).idle();
		tft.handler.handleMessage(Message.obtain());
	}

	private void wpt(double lat, double lon) {
		tft.newLatitude = lat;
		tft.newLongitude = lon;
		tft.createWpt(2);
	}

	private void click(int id) {
		tft.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the given items of the latest list dialog, then OK. */
	private void choose(int... items) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int item : items) shadowOf(dialog).clickOnItem(item);
		// After OK the looper idles, so whatever the dialog triggers, such as the next dialog,
		// exists before the test reads it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> drawnTexts() {
		final List<String> texts = new ArrayList<String>();
		// The anonymous Canvas only records each drawText string and draws nothing, which gives
		// the texts the view would show; the bitmap takes the view's size.
		tft.myView.draw(new Canvas(Bitmap.createBitmap(tft.myView.getWidth(), tft.myView.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	private String text(int id) {
		return ((TextView) tft.findViewById(id)).getText().toString();
	}

	/** 1 km from lat/lon towards bearing. */
	private static double[] ahead(double[] from, float bearing) {
		return new double[] {FuncionesNauticas.ProyectaLatidud(from[0], from[1], bearing, 1000), FuncionesNauticas.ProyectaLongitud(from[0], from[1], bearing, 1000)};
	}

	@Test
	public void aTackLastingPastThreeFixesClosesTheLegAndOpensANewOneShownInCourseViewAndMap() throws Exception {
		start();
		double[] boat = {41.38, 2.17};
		// The boat gets a position before the target waypoint is created one degree of latitude
		// due north of it.
		fix(boat[0], boat[1], 45);
		wpt(42.38, 2.17);
		click(R.id.buttonTgt);
		choose(1);
		choose(0);
		assertEquals(1, tft.getLegList().size());
		for (int i = 0; i < 4; i++) fix((boat = ahead(boat, 45))[0], boat[1], 45);
		Leg first = tft.getLegList().get(0);
		// 4 km on 45 with the waypoint dead upwind: 5 m/s * cos 45 made good, 45 degrees off.
		assertEquals(3.54, first.getVmg(), 0.15);
		assertEquals(45, first.getAvgBearing(), 1);

		for (int i = 0; i < 3; i++) fix((boat = ahead(boat, 315))[0], boat[1], 315);
		assertEquals("three fixes on the other tack are not yet a tack", 1, tft.getLegList().size());
		fix((boat = ahead(boat, 315))[0], boat[1], 315);
		// The fifth fix in a row on 315 makes the tack: the first leg ends at that fix and a
		// second leg opens.
		fix((boat = ahead(boat, 315))[0], boat[1], 315);
		assertEquals(2, tft.getLegList().size());
		assertEquals(boat[0], first.getEndLatitude(), 1e-9);
		assertEquals('e', tft.getLegList().get(1).getLegType());

		// Each left-arrow press changes the view: the first is expected to draw the current and
		// previous legs, the second to show both legs on the map.
		click(R.id.btLeftArrow);
		cycle();
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.contains("Current leg") && texts.contains("Previous leg"));

		click(R.id.btLeftArrow);
		cycle();
		assertEquals(2, tft.mMapViewController.mItemizedOverlayManager.getmOSMLegItemizedOverlay().size());
	}

	/** Waypoints 0 and 1 are 555.6 m north of the boat, east-west; 2 is a mark upwind. */
	private void waypoints() {
		// 0.005 degrees of latitude is 0.3 minutes, and 0.3 * 1852 = 555.6 m; at longitude 2.175
		// the boat sits midway between waypoints 0 and 1.
		fix(41.37, 2.175, 0);
		wpt(41.375, 2.17);
		wpt(41.375, 2.18);
		wpt(41.40, 2.17);
	}

	private void startLine(int... checked) {
		click(R.id.buttonTgt);
		choose(0);
		choose(checked);
	}

	@Test
	public void twoWaypointsMakeTheStartLineAndEachFixGivesDistanceAndTimeToLine() throws Exception {
		start();
		waypoints();
		// Three checked waypoints are refused; exactly two set the line and put the app in state
		// 2.
		startLine(0, 1, 2);
		assertEquals("Start line not set", ShadowToast.getTextOfLatestToast());
		assertNull(tft.myStartLine);
		startLine(0, 1);
		assertEquals("Start line set", ShadowToast.getTextOfLatestToast());
		assertEquals(2, tft.appState);

		fix(41.37, 2.175, 0);
		// Heading due north at 5 m/s, 555.6 m gives 111.1 s, kept as 111 and drawn as 1'51''.
		assertEquals(555.6, tft.myStartLine.getLastBoatDistance(), 0.1);
		assertEquals(111, tft.myStartLine.getTimeToLine(), 0);
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.contains("TTL") && texts.contains("1'51''"));

		click(R.id.btRightArrow);
		// 0.004 degrees short of the line is 444.5 m, or 0.240 NM, and 444.5 / 5 = 88.9 s shows as
		// 1'28'', so the seconds are truncated.
		fix(41.371, 2.175, 0);
		assertEquals("Dist. to line 0.240 NM", text(R.id.tvTTL1));
		assertEquals("Time to line 1'28''", text(R.id.tvTTL3));
	}

	/**
	 * Filled by the MediaPlayer create listener with each player the app makes; lastSound reads
	 * the raw resource of the newest one.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	private int lastSound() {
		return players.get(players.size() - 1).getSourceResId();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the countdown run until leftMillis is left, then one app cycle. */
	private void runTo(long leftMillis) {
		idleFor(tft.raceChrono.getLeftMillis() - leftMillis);
		cycle();
	}

	@Test
	public void chronoButtonsDoWhatTheySayAndTheCountdownSoundsSpeaksAndClearsTheLine() throws Exception {
		start("notificationsOn", "ttsOn");
		waypoints();
		startLine(0, 1);
		// The listener is registered after the start line is set, so only sounds from the
		// countdown are counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Button startStop = (Button) tft.findViewById(R.id.buttonCronoStart);
		Button sync = (Button) tft.findViewById(R.id.buttonCronoSync);
		click(R.id.buttonCronoStart);
		assertEquals("Stop", startStop.getText().toString());
		assertEquals("Sync", sync.getText().toString());
		// From five minutes: 300 - 20.5 + 60 - 1 = 338.5 s after Min+, then 338.5 - 60 - 1 = 277.5
		// s after Min-, and a stopped countdown keeps 277.5.
		idleFor(20500);
		click(R.id.buttonCronoMinPlus);
		idleFor(1000);
		assertEquals(338.5, tft.raceChrono.getLeftMillis() / 1000.0, 0.15);
		click(R.id.buttonCronoMinMinus);
		idleFor(1000);
		assertEquals(277.5, tft.raceChrono.getLeftMillis() / 1000.0, 0.15);
		click(R.id.buttonCronoStart);
		assertEquals("Start", startStop.getText().toString());
		assertEquals("Reset", sync.getText().toString());
		idleFor(1000);
		assertEquals(277.5, tft.raceChrono.getLeftMillis() / 1000.0, 0.15);
		click(R.id.buttonCronoSync);
		// Reset while stopped drops 277.5 s to the whole minute below, 4 min; Sync while running
		// drops 240 - 40.5 = 199.5 s to 3 min.
		assertEquals(4 * 60000, tft.raceChrono.getLeftMillis());
		click(R.id.buttonCronoStart);
		idleFor(40500);
		click(R.id.buttonCronoSync);
		assertEquals(3 * 60000, tft.raceChrono.getLeftMillis());
		cycle();
		assertTrue(drawnTexts().contains("3'00''"));

		runTo(60500);
		assertEquals(R.raw.horn, lastSound());
		runTo(10500);
		runTo(500);
		assertEquals(R.raw.firework, lastSound());
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		assertEquals(Arrays.asList("ten", "zero"), spoken.subList(spoken.size() - 2, spoken.size()));
		// One second and one cycle after zero, the button reads Start again, the line is cleared
		// and the app state is 0.
		idleFor(1000);
		cycle();
		assertEquals("Start", startStop.getText().toString());
		assertNull(tft.myStartLine);
		assertEquals(0, tft.appState);
	}

	@Test
	public void atZeroADefinedRouteStartsInsteadOfClearingTheLine() throws Exception {
		start();
		waypoints();
		// The route to waypoint 2 is defined before the line, so at zero it is expected to take
		// over: route active, current waypoint 2 and state 1.
		tft.createRouteManager(Arrays.asList(2));
		startLine(0, 1);
		click(R.id.buttonCronoStart);
		cycle();
		// 301 s covers the five-minute countdown plus one second.
		idleFor(301000);
		cycle();
		assertTrue(tft.mRouteMgr.isRouteActive());
		assertEquals(2, tft.getCurrentWpt());
		assertEquals(1, tft.appState);
		assertNull(tft.myStartLine);
	}

	@Test
	public void legTypeSplitsAtTheWindAcrossNorthAndATackNeedsFiveFixesInARow() {
		TheFastTrackCalculations calcs = new TheFastTrackCalculations();
		Waypoint mark = new Waypoint(42, 2);
		Boat boat = new Boat(41, 2, 5, 10);
		boat.setWindDir(200, false);
		// With wind from 200 and the mark due north, bearings 10 and 250 give 'b' and 100 gives
		// 'e'.
		assertEquals('b', calcs.calculateLegType(mark, boat));
		boat.setBearing(250);
		assertEquals('b', calcs.calculateLegType(mark, boat));
		boat.setBearing(100);
		assertEquals('e', calcs.calculateLegType(mark, boat));

		boat.setLegType('b');
		// The boat's leg type is 'b' while bearing 100 gives 'e'; four such calls in a row are not
		// yet a change, and the fifth is.
		for (int i = 0; i < 4; i++) assertTrue(!calcs.calculateLegChange(mark, boat));
		boat.setBearing(250);
		assertTrue("back on the old tack: the count starts again", !calcs.calculateLegChange(mark, boat));
		boat.setBearing(100);
		for (int i = 0; i < 4; i++) assertTrue(!calcs.calculateLegChange(mark, boat));
		assertTrue(calcs.calculateLegChange(mark, boat));
	}

	@Test
	public void distanceToLineRunsAlongTheCourseOrToTheBuoyNearerTheHeading() {
		TheFastTrackCalculations calcs = new TheFastTrackCalculations();
		StartLine line = new StartLine(0, new Waypoint(41.375, 2.17), 1, new Waypoint(41.375, 2.18));
		Boat boat = new Boat(41.37, 2.175, 5, 30);
		// 555.6 m south of the line on 30 degrees: 555.6 / cos 30.
		assertEquals(641.6, calcs.calculateStartLineCrossing(boat, line), 1);
		// Heading east misses the line: the east buoy, 555.6 m north and 417 m east.
		boat.setBearing(90);
		assertEquals(694.7, calcs.calculateStartLineCrossing(boat, line), 2);
	}

	@Test
	public void countdownSoundsOnceAtEachFullMinuteAndSpeaksEachOfTheLastTenSecondsOnce() {
		Context context = RuntimeEnvironment.getApplication();
		RawSounds.register(context);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		TheFastTrackNotifications notifications = new TheFastTrackNotifications(context, PreferenceManager.getDefaultSharedPreferences(context));
		// Calls every 250 ms from 61 s down to 0 pass the one-minute mark and each second several
		// times, yet only two sounds and eleven words may result.
		for (long left = 61000; left >= 0; left -= 250) notifications.handleChronoNotification(left, true);
		assertEquals(2, players.size());
		assertEquals(R.raw.horn, players.get(0).getSourceResId());
		assertEquals(R.raw.firework, players.get(1).getSourceResId());
		assertEquals(Arrays.asList("ten", "nine", "eight", "seven", "six", "five", "four", "three", "two", "one", "zero"),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}
}
