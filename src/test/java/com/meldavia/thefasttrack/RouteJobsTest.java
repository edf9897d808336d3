/*
 * Drives the app's route jobs through its real views under Robolectric: creating, saving,
 * deleting, loading, starting, stepping and stopping a route, keeping it on its marks when
 * waypoints are deleted, advancing it on GPS fixes, refusing options that need a route, and
 * showing statistics and colour. Each test starts the activity at a prepared position, calls
 * stopThread and adds up to three marks on the meridian 2.17 E. The helpers click a dialog's
 * choice and then its button, and idle the main looper so the answer is applied before the
 * asserts. The tests read the route's state from the activity's myWpt list, its mRouteMgr,
 * getCurrentWpt() and appState.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavia.thefasttrack.colorpicker.ColorPickerView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

	// Marks about 1111 m apart on the meridian 2.17 E
	private static final double[] MARK_LAT = {41.38, 41.39, 41.40};

	/**
	 * Starts at 41.37 N, 0.01° south of Mark A. The simulation flag is committed before
	 * AppRun.start() so the new activity sees it. marks may be at most 3, the length of MARK_LAT,
	 * and the marks are named Mark A, Mark B and Mark C from 'A' + i.
	 */
	private TheFastTrackActivity startWithMarks(boolean simulation, int marks) throws Exception {
		AppRun.prepare("41.37", "2.17");
		// commit() rather than apply() writes the value synchronously, so it is stored before the
		// activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("simulationOn", simulation).commit();
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();
		for (int i = 0; i < marks; i++)
			tft.myWpt.add(new Waypoint(0, MARK_LAT[i], 2.17, MARK_LAT[i], 2.17, 0, "Mark " + (char) ('A' + i)));
		return tft;
	}

	/** Route button, then the given option of dialog 402 and its OK. */
	private static void routeOption(TheFastTrackActivity tft, int option) {
		tft.findViewById(R.id.buttonRoute).performClick();
		AlertDialog admin = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem only selects the row; nothing runs until the positive button is pressed
		// below.
		shadowOf(admin).clickOnItem(option);
		press(admin, DialogInterface.BUTTON_POSITIVE);
	}

	/** The dialog's button answers through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without this idle the dialog's result would still be queued when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressLatest(int button) {
		press(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	private static void statusPanel(TheFastTrackActivity tft, int buttonId) {
		// The status panel is a plain Dialog, not an AlertDialog, so ShadowDialog is used to find
		// the button inside it.
		tft.findViewById(R.id.navigationStatus).performClick();
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertToast(Context ctx, int resId) {
		// Compares against the resource string, so the check holds in any locale the resources
		// give.
		assertEquals(ctx.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routeIsCreatedSavedLoadedAndSailedFromTheRouteButtonAndStatusPanel() throws Exception {
		// A single activity runs the whole life of a route, so each step starts from the state the
		// previous step left.
		TheFastTrackActivity tft = startWithMarks(true, 3);

		// Create (400): select all, port turn at the second mark, start later (401)
		routeOption(tft, DialogManager.RTE_CREATE);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		// Select all adds one row per mark, in the order of myWpt, which the row count of 3
		// confirms.
		create.findViewById(R.id.btSelectAllWpts).performClick();
		LinearLayout rows = (LinearLayout) create.findViewById(R.id.generalRouteLayout);
		assertEquals(3, rows.getChildCount());
		((Spinner) rows.getChildAt(1).findViewById(R.id.rte_wpt_turn_test)).setSelection(1);
		press(create, DialogInterface.BUTTON_POSITIVE);
		// After create, dialog 401 asks when to start; the negative button means later, so the
		// route exists but is not active.
		pressLatest(DialogInterface.BUTTON_NEGATIVE);
		// wptList holds indices into myWpt, here A, B, C.
		assertEquals(Arrays.asList(0, 1, 2), tft.mRouteMgr.wptList);
		assertEquals(Arrays.asList(0, 1, 0), tft.mRouteMgr.wptTurnList);
		assertFalse(tft.mRouteMgr.isRouteActive());

		// Save (403) under a typed name, delete, and load it back through FileExplorer
		routeOption(tft, DialogManager.RTE_SAVE);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.etFileName)).setText("RTE_junit");
		press(save, DialogInterface.BUTTON_POSITIVE);
		// The typed name gets a .gpx suffix and lands in the app's TheFastTrack folder.
		File saved = new File(AppRun.SDCARD, "TheFastTrack/RTE_junit.gpx");
		assertTrue(saved.exists());
		routeOption(tft, DialogManager.RTE_DELETE);
		// Delete empties the route manager; the marks themselves stay in myWpt.
		assertEquals(0, tft.mRouteMgr.size());
		routeOption(tft, DialogManager.RTE_LOAD);
		// Load starts FileExplorer for a result instead of reading a file directly.
		Intent picker = shadowOf(tft).getNextStartedActivityForResult().intent;
		assertEquals(FileExplorer.class.getName(), picker.getComponent().getClassName());
		// The answer carries the file path as the Intent's action string, which is what new
		// Intent(String) sets.
		shadowOf(tft).receiveResult(picker, Activity.RESULT_OK, new Intent(saved.getPath()));
		// The file is removed once it has been read, so later tests do not find it.
		saved.delete();
		assertEquals(Arrays.asList(0, 1, 2), tft.mRouteMgr.wptList);
		// After the load there are still three marks.
		assertEquals(3, tft.myWpt.size());

		// Start now (401): sailing to the first mark
		pressLatest(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tft.mRouteMgr.isRouteActive());
		assertEquals(0, tft.getCurrentWpt());
		assertEquals(1, tft.appState);

		// Status panel: next, previous, statistics (405), stop
		statusPanel(tft, R.id.btNavStat12);
		assertEquals(1, tft.getCurrentWpt());
		statusPanel(tft, R.id.btNavStat11);
		assertEquals(0, tft.getCurrentWpt());
		statusPanel(tft, R.id.btNavStat13);
		AlertDialog stats = ShadowAlertDialog.getLatestAlertDialog();
		// The route has two legs of about 1110.6 m, 2221.22 m in all as the metres test below
		// shows, which this dialog reports as 1.19 NM.
		assertEquals("1.19 NM", ((TextView) stats.findViewById(R.id.tvRteStatDistance)).getText().toString());
		assertEquals("3", ((TextView) stats.findViewById(R.id.tvRteStatNumWpts)).getText().toString());
		assertEquals("Mark A", ((TextView) stats.findViewById(R.id.tvRteStatFirstWpt)).getText().toString());
		assertEquals("Mark C", ((TextView) stats.findViewById(R.id.tvRteStatLastWpt)).getText().toString());
		statusPanel(tft, R.id.btNavStat14);
		assertFalse(tft.mRouteMgr.isRouteActive());
		// Stopping resets the current waypoint to -1 and appState to 0.
		assertEquals(-1, tft.getCurrentWpt());
		assertEquals(0, tft.appState);
	}

	@Test
	public void deletingWaypointsKeepsAStartedRouteOnItsMarks() throws Exception {
		// The route is built as in the first test, started at once with the positive button of
		// 401, and moved to Mark B with the next button.
		TheFastTrackActivity tft = startWithMarks(true, 3);
		routeOption(tft, DialogManager.RTE_CREATE);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		create.findViewById(R.id.btSelectAllWpts).performClick();
		((Spinner) ((LinearLayout) create.findViewById(R.id.generalRouteLayout)).getChildAt(1).findViewById(R.id.rte_wpt_turn_test)).setSelection(1);
		press(create, DialogInterface.BUTTON_POSITIVE);
		pressLatest(DialogInterface.BUTTON_POSITIVE);
		statusPanel(tft, R.id.btNavStat12);

		// Sailing to Mark B, delete Mark A and Mark C (107)
		AlertDialog delete = WaypointJobsTest.adminWaypoints(tft, 3);
		ViewGroup rows = (ViewGroup) delete.findViewById(R.id.renameWptLayout);
		((CheckBox) rows.getChildAt(0)).setChecked(true);
		((CheckBox) rows.getChildAt(2)).setChecked(true);
		WaypointJobsTest.ok(delete);
		// With A and C gone, Mark B becomes index 0 of myWpt. The route now lists only that index
		// and keeps B's turn value of 1.
		assertEquals(Arrays.asList(0), tft.mRouteMgr.wptList);
		assertEquals(Arrays.asList(1), tft.mRouteMgr.wptTurnList);
		// The current route waypoint still resolves to the mark at 41.39, so the running route did
		// not jump to another mark.
		assertEquals(MARK_LAT[1], tft.myWpt.get(tft.mRouteMgr.getCurrentRouteWpt()).getLatitude(), 0);
	}

	/**
	 * Builds a fresh GPS fix on the 2.17 E meridian with the given latitude and bearing, stamped
	 * with the current wall and elapsed-realtime clocks. The 200 ms idle lets the activity handle
	 * the delivered fix before the caller asserts.
	 */
	private static void fix(LocationManager lm, double lat, float bearing) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(2.17);
		loc.setAccuracy(5);
		loc.setSpeed(3);
		loc.setBearing(bearing);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void routeAdvancesInsideWptDistanceWhenTheNextMarkLiesAheadAndEndsAfterTheLast() throws Exception {
		// The waypoint distance of 40 m is committed before the start, so the route manager begins
		// with it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("wptDistance", "40").commit();
		// With simulation off, the fixes fed below are what move the boat.
		TheFastTrackActivity tft = startWithMarks(false, 3);
		LocationManager lm = (LocationManager) tft.getSystemService(Context.LOCATION_SERVICE);
		// The route A, B, C is built and started directly, without the dialogs.
		tft.createRouteManager(Arrays.asList(0, 1, 2));
		tft.startRoute();

		// These four fixes around Mark A separate three conditions, going by the comments: being
		// inside 40 m, having Mark B ahead, and being nearer to B than A is.
		fix(lm, 41.38 - 0.0006, 0);		// 67 m short of A: outside wptDistance
		assertEquals(0, tft.getCurrentWpt());
		fix(lm, 41.38 + 0.0003, 180);	// 33 m past A but heading away from B
		assertEquals(0, tft.getCurrentWpt());
		// At 41.3794, Mark B is about 0.0106° or 1177 m away, more than the A-B leg of about 1110
		// m, so the route does not advance.
		fix(lm, 41.38 - 0.0006, 0);		// back out, short of A: B is farther than A-B
		assertEquals(0, tft.getCurrentWpt());
		// At 41.3801, Mark B is 0.0099° or about 1099 m away, less than the leg, and the bearing
		// of 0 points north at it.
		fix(lm, 41.38 + 0.0001, 0);		// the alert has latched; B ahead and nearer than A-B
		assertEquals(1, tft.getCurrentWpt());
		assertEquals(1, tft.appState);

		// 0.0001° past each mark is about 11 m, well inside 40 m.
		fix(lm, 41.39 + 0.0001, 0);
		assertEquals(2, tft.getCurrentWpt());
		fix(lm, 41.40 + 0.0001, 0);		// the last mark: the route ends
		assertToast(tft, R.string.st_route_finished);
		assertFalse(tft.mRouteMgr.isRouteActive());
		assertEquals(-1, tft.getCurrentWpt());
		// Finishing does the same as a manual stop: current waypoint -1 and appState 0.
		assertEquals(0, tft.appState);
	}

	@Test
	public void optionsNeedingARouteOrAStartedRouteGiveTheirToasts() throws Exception {
		// With no marks, create cannot build a route and answers with the error toast.
		TheFastTrackActivity tft = startWithMarks(true, 0);
		routeOption(tft, DialogManager.RTE_CREATE);
		assertToast(tft, R.string.st_err_rte_def);
		tft.findViewById(R.id.buttonTgt).performClick();
		AlertDialog dest = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the target dialog needs a route to exist, so with none defined it toasts
		// instead.
		shadowOf(dest).clickOnItem(2);
		press(dest, DialogInterface.BUTTON_POSITIVE);
		assertToast(tft, R.string.st_create_route_first);
		// handleAdminRte is called directly here, so the toast comes without going through dialog
		// 402.
		tft.myDialogManager.handleAdminRte(DialogManager.RTE_NEXT);
		assertToast(tft, R.string.st_start_route_first);

		for (int i = 0; i < 2; i++)
			tft.myWpt.add(new Waypoint(0, MARK_LAT[i], 2.17, MARK_LAT[i], 2.17, 0, "Mark " + i));
		tft.createRouteManager(Arrays.asList(0, 1));
		// RTE_START from the list starts the route at once, on its first mark.
		routeOption(tft, DialogManager.RTE_START);
		assertEquals(0, tft.getCurrentWpt());
		routeOption(tft, DialogManager.RTE_PREV);
		assertToast(tft, R.string.st_already_first_wpt);
		routeOption(tft, DialogManager.RTE_START);
		assertToast(tft, R.string.st_already_started);
		routeOption(tft, DialogManager.RTE_CREATE);
		assertToast(tft, R.string.st_stop_route_first);
		// The first NEXT moves to mark 1. The second has nowhere to go, toasts, and leaves the
		// current waypoint at 1.
		routeOption(tft, DialogManager.RTE_NEXT);
		routeOption(tft, DialogManager.RTE_NEXT);
		assertToast(tft, R.string.st_already_last_wpt);
		assertEquals(1, tft.getCurrentWpt());

		// Load while started: 404 stops the route before the picker opens
		routeOption(tft, DialogManager.RTE_LOAD);
		// Confirming dialog 404 stops the started route before FileExplorer opens.
		pressLatest(DialogInterface.BUTTON_POSITIVE);
		assertFalse(tft.mRouteMgr.isRouteActive());
		assertEquals(-1, tft.getCurrentWpt());
		// The file picker uses request code 2.
		assertEquals(2, shadowOf(tft).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void statisticsInMetresAndTheColourWheelSetTheRouteColour() throws Exception {
		// unitsType 1 switches the statistics to metres.
		TheFastTrackActivity tft = startWithMarks(true, 2);
		PreferenceManager.getDefaultSharedPreferences(tft).edit().putString("unitsType", "1").commit();
		// A, B, A: two legs of about 1110.61 m give 2221.22 m, and the last mark is Mark A again.
		tft.createRouteManager(Arrays.asList(0, 1, 0));
		routeOption(tft, DialogManager.RTE_STATS);
		AlertDialog stats = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2221.22 mts", ((TextView) stats.findViewById(R.id.tvRteStatDistance)).getText().toString());
		assertEquals("Mark A", ((TextView) stats.findViewById(R.id.tvRteStatLastWpt)).getText().toString());

		routeOption(tft, DialogManager.RTE_COLOR);
		Dialog picker = ShadowDialog.getLatestDialog();
		ColorPickerView wheel = (ColorPickerView) picker.findViewById(R.id.track_edit_prop_color);
		// Laying out 200 × 200 gives the wheel a size; its centre is (100, 100), and x 185 lies 85
		// px to the right of it on the ring.
		wheel.layout(0, 0, 200, 200);
		// A touch on the ring at 3 o'clock picks red; a tap in the centre confirms it
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 185, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 185, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		// 0xFFFF0000 is opaque red in ARGB.
		assertEquals(0xFFFF0000, tft.mRouteMgr.getColor());
		assertFalse(picker.isShowing());
	}
}
