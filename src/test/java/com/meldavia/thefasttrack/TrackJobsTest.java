/*
 * Covers the current track, its statistics and chart, the shared report and loaded GPX tracks,
 * each test starting the activity on GPS with its loop stopped. fix feeds one simulated GPS
 * location and then runs one app cycle by hand, and sail chains fixes into a zig-zag. choose,
 * press and pickRedWidth8 drive the dialogs the track buttons open, idling the main looper after
 * each click so the next dialog exists. The default time zone is set before each test and restored
 * after it.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldavia.linechart.Dynamics;
import com.meldavia.linechart.LineChartViewStatic;
import com.meldavia.thefasttrack.colorpicker.ColorPickerView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J20-J23: the current track, its statistics and chart, the shared report, a loaded GPX track. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

	/**
	 * Holds the default zone found before the test, so restoreZone can put it back.
	 */
	private TimeZone savedZone;

	/** Track jobs run an hour east of UTC: GPX times are UTC whatever the device's zone. */
	@Before
	public void zoneEastOfUtc() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	/** The app folder the autosave and loaded files use (Constants keeps the first storage it saw). */
	static File appDir() {
		// The parent of the autosave file's path, which is also where saved and loaded GPX files
		// are put.
		return new File(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME).getParentFile();
	}

	/** Prepares a start on GPS, without simulation and without an autosave file left by another test. */
	static void prepareOnGps() throws IOException {
		AppRun.prepare("41.38", "2.17");
		// Points the shadowed external storage at the parent of the app folder, so storage lookups
		// reach the same folder as Constants.
		ShadowEnvironment.setExternalStorageDirectory(appDir().getParentFile().toPath());
		new File(Constants.TRACK_AUTO_SAVE_FULL_FILE_NAME).delete();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("simulationOn", false).commit();
	}

	static TheFastTrackActivity startOnGps() throws IOException {
		prepareOnGps();
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();
		return tft;
	}

	/**
	 * GPS fix i at north/east metres from 41.38, 2.17, timed t0 + i s and given 1 s after the last
	 * one in real time too (the app's clock), then one app cycle.
	 */
	static void fix(TheFastTrackActivity tft, long t0, int i, double north, double east, float speed, float bearing, float accuracy)
			throws InterruptedException {
		if (i > 0) Thread.sleep(1000);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		// Converts metres to degrees with fixed metres per degree. For example, 3.571 m north adds
		// 3.571 / 111061 ≈ 3.2e-5 degrees of latitude.
		loc.setLatitude(41.38 + north / 111061);
		loc.setLongitude(2.17 + east / 83668);
		// Altitude rises 10 m per fix, from 10 m at fix 0.
		loc.setAltitude(10 + 10 * i);
		loc.setAccuracy(accuracy);
		loc.setTime(t0 + i * 1000L);
		// Offsets the fix's elapsed-realtime stamp by i seconds, in step with its wall-clock time
		// t0 + i s.
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 1000000000L);
		loc.setSpeed(speed);
		loc.setBearing(bearing);
		shadowOf((LocationManager) tft.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Delivers the simulated location to the activity's listeners before the cycle runs.
		shadowOf(Looper.getMainLooper()).idle();
		tft.lastTrkMetricsUpdate = 0;
		tft.handler.handleMessage(Message.obtain());
	}

	/** n fixes on 5.05 m zig-zag legs at 5.05 m/s. */
	static void sail(TheFastTrackActivity tft, int n) throws InterruptedException {
		// Fix i is 3.571·i m north and alternately 0 or 3.571 m east, so each leg is √(3.571² +
		// 3.571²) ≈ 5.05 m. Its bearing is 45 on the legs heading north-east (odd i) and 315 on
		// those heading north-west (even i).
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < n; i++)
			fix(tft, t0, i, i * 3.571, (i % 2) * 3.571, 5.05f, i % 2 == 0 ? 315 : 45, 5);
	}

	/** Ticks item of the latest list dialog and presses OK. */
	static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so the work the click posted, such as opening the next dialog,
		// runs before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** In the open colour dialog: width 8, a touch on the red of the ring, then OK. */
	static void pickRedWidth8() {
		Dialog picker = ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.track_edit_prop_size)).setProgress(8);
		ColorPickerView wheel = (ColorPickerView) picker.findViewById(R.id.track_edit_prop_color);
		// Gives the wheel a 200 × 200 size. The touch at (185, 100) then lies 85 px right of its
		// centre at (100, 100).
		wheel.layout(0, 0, 200, 200);
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 185, 100, 0));
		// The dialog's button confirms colour and width, and the idle that follows applies them.
		picker.findViewById(R.id.bt_track_prop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsTheTrackSavesItAsGpxChangesItsLookAndDeletesIt() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		sail(tft, 6);
		List<TrkPt> track = tft.mTrackMgr.getMyTrkPtList();

		// Save: 200 -> 0 -> 201 with the name typed
		tft.findViewById(R.id.buttonTrack).performClick();
		choose(0);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.etFileName)).setText("trk_j20");
		press(save, DialogInterface.BUTTON_POSITIVE);
		File saved = new File(appDir(), "trk_j20.gpx");
		// Parses the written file back into track points from its trkpt elements.
		List<TrkPt> read = new XmlManager(saved.getPath()).readTrkXml("trkpt");
		// The expected time string is formatted with an explicit UTC zone and milliseconds, so a
		// time written in the GMT+01:00 default zone would not be found.
		String utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(track.get(0).getTime()));
		assertTrue(utc, new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("<time>" + utc + "</time>"));
		// Removed once read; the remaining checks use the parsed list.
		saved.delete();
		assertEquals(track.size(), read.size());
		// Each point is compared as one string of latitude, longitude and whole seconds.
		// Milliseconds are dropped on both sides, and a failure shows all three values.
		for (int i = 0; i < read.size(); i++)
			assertEquals(track.get(i).getLatitude() + " " + track.get(i).getLongitude() + " " + track.get(i).getTime() / 1000,
					read.get(i).getLatitude() + " " + read.get(i).getLongitude() + " " + read.get(i).getTime() / 1000);

		// Colour and width: 200 -> 3
		tft.findViewById(R.id.buttonTrack).performClick();
		choose(3);
		pickRedWidth8();
		assertEquals(Color.RED, tft.mTrackMgr.getColor());
		assertEquals(8, tft.mTrackMgr.getStrokeWidth());

		// Delete: 200 -> 1, confirmed
		tft.findViewById(R.id.buttonTrack).performClick();
		choose(1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the delete dialog empties the current track.
		assertEquals(0, tft.mTrackMgr.getTrackSize());
	}

	@Test
	public void recordingKeepsTurnsAndDropsStraightUnlocalizedStillAndAnomalousFixes() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 4; i++) fix(tft, t0, i, 5 * i, 0, 5, 0, 5);	// north at 5 m/s; the first fix is the reference
		assertEquals(3, tft.mTrackMgr.getTrackSize());
		fix(tft, t0, 4, 20, 0, 5, 0, 5);
		assertEquals("on the straight line", 3, tft.mTrackMgr.getTrackSize());
		// A turn the filters would keep, but with 20 m accuracy, then with no speed back at the last fix
		fix(tft, t0, 5, 20, 5, 5, 90, 20);
		assertEquals("not localized", 3, tft.mTrackMgr.getTrackSize());
		fix(tft, t0, 6, 20, 0, 0, 90, 5);
		assertEquals("no speed", 3, tft.mTrackMgr.getTrackSize());
		// Fix 7 lies 15 m east of fix 6, one second later, and reports 10 m/s.
		fix(tft, t0, 7, 20, 15, 10, 90, 5);
		assertEquals("10 m/s said, 5 m/s sailed since the last point", 3, tft.mTrackMgr.getTrackSize());
		// Fix 8 leaves the line of fixes 0 to 4 at bearing 90 with normal speed and accuracy, and
		// is kept.
		fix(tft, t0, 8, 20, 20, 5, 90, 5);
		assertEquals("a turn", 4, tft.mTrackMgr.getTrackSize());
	}

	@Test
	public void statisticsShowTheTrackInTheChosenUnitsAndTheChartFollowsTheRangeSlider() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		sail(tft, 6);
		List<TrkPt> track = tft.mTrackMgr.getMyTrkPtList();
		PreferenceManager.getDefaultSharedPreferences(tft).edit().putString("unitsType", "1").commit();

		// 200 -> 2: 25 m sailed in five 5.05 m legs, 14 m from the first to the last point, speeds in km/h
		tft.findViewById(R.id.buttonTrack).performClick();
		choose(2);
		Dialog stats = ShadowDialog.getLatestDialog();
		// Five legs of 5.05 m give 25.25 m, shown rounded as 25 m.
		assertEquals("25 m", text(stats, R.id.tvDistance));
		// Fixes 1 and 5 are both 3.571 m east and 14.28 m apart north to south (17.855 − 3.571),
		// which rounds to 14 m.
		assertEquals("14 m", text(stats, R.id.tvEfectiveDistance));
		assertTrue(text(stats, R.id.tvMaxSpeed).endsWith(" km/h"));
		// Checked while showElevationMetrics has not yet been set true; that happens at the end of
		// this test.
		assertEquals(View.GONE, stats.findViewById(R.id.tvElevationMax).getVisibility());

		// The chart: the speed of each point in km/h; VMG and deviance off without a destination
		stats.findViewById(R.id.bt_track_stats_graph).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chartDialog = ShadowAlertDialog.getLatestAlertDialog();
		LineChartViewStatic chart = (LineChartViewStatic) chartDialog.findViewById(R.id.linechartalert);
		assertFalse(chartDialog.findViewById(R.id.btChartVMG).isEnabled());
		// Reads the chart's private datapoints array through reflection.
		Dynamics[] points = (Dynamics[]) field(chart, "datapoints");
		assertEquals(5, points.length);
		// The first point's speed in m/s times 3.6; for 5.05 m/s that is 18.18 km/h.
		assertEquals(track.get(0).getSpeed() * 3.6, points[0].getPosition(), 1e-3);

		// Slider: the upper thumb dragged from 90 % to 40 % keeps the first two points
		LinearLayout controls = (LinearLayout) chartDialog.findViewById(R.id.llCustomControls);
		// The range slider is taken as the last child of the custom controls.
		View slider = controls.getChildAt(controls.getChildCount() - 1);
		// r is 12 dp in pixels, and w is the width left after r on each side, so x = r + f·w lies
		// at fraction f along the slider.
		float r = 12 * slider.getResources().getDisplayMetrics().density, w = slider.getWidth() - 2 * r;
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r + 0.9f * w, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, r + 0.4f * w, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r + 0.4f * w, 10, 0));
		assertEquals(2, ((Dynamics[]) field(chart, "datapoints")).length);
		// endPt holds the end time as HH:mm:ss in the default GMT+01:00 zone, here that of track
		// point 1.
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(track.get(1).getTime()), field(chart, "endPt"));

		// The chart's layout drawn before it is given data shows an empty chart
		View unset = LayoutInflater.from(tft).inflate(R.layout.line_chart_view_alert, null).findViewById(R.id.linechartalert);
		unset.layout(0, 0, 400, 200);
		assertTrue(InstrumentJobsTest.drawnTexts(unset).contains("Avg: 0.00"));

		// Elevation rows follow showElevationMetrics
		PreferenceManager.getDefaultSharedPreferences(tft).edit().putBoolean("showElevationMetrics", true).commit();
		tft.findViewById(R.id.buttonTrack).performClick();
		choose(2);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tvElevationMax).getVisibility());
	}

	@Test
	public void shareHandsTheReportToASendIntent() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		sail(tft, 3);
		tft.findViewById(R.id.buttonTrack).performClick();
		choose(4);
		// The share option starts a chooser that wraps the send intent as EXTRA_INTENT.
		Intent chooser = shadowOf(tft).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String report = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report.startsWith(tft.getString(R.string.st_kpi_report_header)));
		// After sail(tft, 3) the last fix is fix 2, whose bearing is 315.
		assertTrue(report.contains("\n\t\tCOG: 315º"));
		// Fix 2 is 7.142 m north, about 6.4e-5 degrees, so its latitude 41.38006 shows as 41.3800
		// to four decimals.
		assertTrue(report.contains("\n\t\tLAT: 41.3800º"));
	}

	@Test
	public void aLoadedGpxTrackShowsWithItsMarkerAndStatsChangesColourAndIsRemoved() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		File gpx = new File(appDir(), "j23.gpx"), empty = new File(appDir(), "j23_empty.gpx");
		Files.write(gpx.toPath(), gpx("").getBytes());
		Files.write(empty.toPath(), "<gpx><wpt lat=\"41.3\" lon=\"2.1\"><name>A</name></wpt></gpx>".getBytes());

		// 210 -> 0 opens FileExplorer; the file picked there comes back as request 3
		tft.findViewById(R.id.buttonImportTrack).performClick();
		choose(0);
		Intent explorer = shadowOf(tft).getNextStartedActivity();
		assertEquals(FileExplorer.class.getName(), explorer.getComponent().getClassName());
		// FileExplorer hands back the chosen path as the result intent's action.
		shadowOf(tft).receiveResult(explorer, Activity.RESULT_OK, new Intent().setAction(gpx.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tft.mLoadedTracksMgr.size());
		TrackManager loaded = tft.mLoadedTracksMgr.getTrackManager(0);
		assertEquals(4, loaded.getTrackSize());
		// The first trkpt written by gpx has lat "41.30", time 10:00:00Z and elevation 5.
		assertEquals(41.30, loaded.getMyTrkPtListFirstElement().getLatitude(), 1e-9);
		assertEquals(Instant.parse("2014-05-13T10:00:00Z").toEpochMilli(), loaded.getMyTrkPtListFirstElement().getTime());
		assertEquals(1, tft.myView.myTrackStartOverlayList.size());
		// The start marker stores the first point's latitude in integer millionths of a degree.
		assertEquals((int) (loaded.getMyTrkPtListFirstElement().getLatitude() * 1E6), tft.myView.myTrackStartOverlayList.createItem(0).getPoint().getLatitudeE6());
		assertEquals("j23.gpx", text(ShadowDialog.getLatestDialog(), R.id.tvTrkName));

		// 210 -> 2 colour, 210 -> 3 remove
		tft.findViewById(R.id.buttonImportTrack).performClick();
		choose(2);
		pickRedWidth8();
		assertEquals(Color.RED, loaded.getColor());
		tft.findViewById(R.id.buttonImportTrack).performClick();
		choose(3);
		assertEquals(0, tft.mLoadedTracksMgr.size());
		// Removing the track reports its file name in a Toast.
		assertEquals("j23.gpx closed", ShadowToast.getTextOfLatestToast());

		// A file without track points is refused with the app's Toast
		shadowOf(tft).receiveResult(explorer, Activity.RESULT_OK, new Intent().setAction(empty.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tft.mLoadedTracksMgr.size());
		assertEquals(tft.getString(R.string.to_no_trackpoints), ShadowToast.getTextOfLatestToast());
		gpx.delete();
		empty.delete();
	}

	/** A GPX file of four track points, with padding inside a comment. */
	static String gpx(String padding) {
		// The padding goes inside an XML comment before trk, so it can change the file's length
		// but no data.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><!--" + padding + "--><trk><trkseg>\n");
		// Point i gets lat 41.3i, lon 2.1i, ele 5 + i and time 10:0i:00Z. The single-digit minute
		// string holds only for i below 10.
		for (int i = 0; i < 4; i++)
			b.append("<trkpt lat=\"41.3" + i + "\" lon=\"2.1" + i + "\"><ele>" + (5 + i) + "</ele><time>2014-05-13T10:0" + i + ":00Z</time></trkpt>\n");
		return b.append("</trkseg></trk></gpx>\n").toString();
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
