/*
 * Covers waypoints made four ways (projected, pinned, typed, at the boat), the long-press menu on
 * both map types, renaming, editing and deleting from the admin dialogs and from marker popups,
 * and saving to GPX and loading back through FileExplorer. startOnGps starts the activity on GPS
 * with its loop stopped and one fix at 41.38, 2.17. The dialog helpers find the latest
 * AlertDialog, act on it and press OK, idling the main looper each time so that the next dialog or
 * Toast exists before the test reads it. assertWaypoint also checks that the marker count matches
 * the waypoint count.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J08-J12: waypoints created each way, the long press on the map, their admin and markers, GPX. */
@RunWith(RobolectricTestRunner.class)
public class WaypointJobsTest {

	@Test
	public void waypointsAreCreatedProjectedTypedInEachFormatAndHere() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		// Projected 1 NM on 450 = 90 from the boat; "new destination?" Yes sails to it
		fill(newWaypoint(tft, 0, null), R.id.et_bearing, "450", R.id.et_distance, "1");
		ok(latest());
		// One nautical mile east at 41.38 N is 1852 / (111320 · cos 41.38°) ≈ 1852 / 83568 ≈
		// 0.0222 degrees of longitude, checked to 2e-4.
		assertWaypoint(tft, 0, "Waypoint 1", 41.38, 2.17 + 1852 / (111320 * Math.cos(Math.toRadians(41.38))), 2e-4);
		assertEquals(0, tft.getCurrentWpt());

		// Way 2 opens typed coordinates, here in the decimal-degree fields of the default format.
		fill(newWaypoint(tft, 2, "Buoy"), R.id.et_latitude, "41.5", R.id.et_longitude, "-2.25");
		assertWaypoint(tft, 1, "Buoy", 41.5, -2.25, 1e-9);
		prefs(tft).edit().putString("degreeType", "1").commit();
		// Degrees and decimal minutes, with a comma as decimal mark. Spinner position 1 gives
		// south and west, so 43° 30.5′ becomes −43.5083 and 3° 15′ becomes −3.25.
		fill(newWaypoint(tft, 2, null), R.id.et_dm_latitude_degrees, "43", R.id.et_dm_latitude_minutes, "30,5", R.id.sp_dm_lat, 1,
				R.id.et_dm_longitude_degrees, "3", R.id.et_dm_longitude_minutes, "15", R.id.sp_dm_lon, 1);
		assertWaypoint(tft, 2, "Waypoint 3", -(43 + 30.5 / 60), -3.25, 1e-9);
		prefs(tft).edit().putString("degreeType", "2").commit();
		// Degrees, minutes and seconds with spinner position 0 for north and east: 43 + 30/60 +
		// 45/3600 = 43.5125, and 3 + 36/3600 = 3.01.
		fill(newWaypoint(tft, 2, null), R.id.et_latitude_degrees, "43", R.id.et_latitude_minutes, "30", R.id.et_latitude_seconds, "45",
				R.id.sp_lat, 0, R.id.et_longitude_degrees, "3", R.id.et_longitude_minutes, "0", R.id.et_longitude_seconds, "36", R.id.sp_lon, 0);
		assertWaypoint(tft, 3, "Waypoint 4", 43.5125, 3.01, 1e-9);

		// Out of range in each format: the error Toast and nothing created
		fill(newWaypoint(tft, 2, null), R.id.et_latitude_minutes, "61");
		assertToast(tft, R.string.st_coord_input_error);
		prefs(tft).edit().putString("degreeType", "1").commit();
		fill(newWaypoint(tft, 2, null), R.id.et_dm_longitude_degrees, "181");
		assertToast(tft, R.string.st_coord_input_error);
		prefs(tft).edit().putString("degreeType", "0").commit();
		fill(newWaypoint(tft, 2, null), R.id.et_latitude, "91");
		assertToast(tft, R.string.st_coord_input_error);
		// The three rejected inputs left the count at the four created above.
		assertEquals(4, tft.myWpt.size());

		fix(tft, 41.381, 2.171, 90);
		tft.findViewById(R.id.buttonWaypointHere).performClick();
		assertEquals("Waypoint Created", ShadowToast.getTextOfLatestToast());
		assertWaypoint(tft, 4, "Waypoint 5", 41.381, 2.171, 1e-9);
	}

	@Test
	public void pinIsRefusedOnOsmAndDraggedOnTheGoogleMap() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		// Way 1 pins a point on the map, which the default OSM map refuses with a Toast.
		newWaypoint(tft, 1, null);
		assertToast(tft, R.string.st_no_map_wpt_osm);
		assertEquals(0, tft.myWpt.size());

		googleMap(tft);
		newWaypoint(tft, 1, "Pin");
		assertEquals(View.VISIBLE, tft.findViewById(R.id.buttonBarCreateWpt).getVisibility());
		MapView map = tft.myMapView;
		// Finds the screen pixel of the pin's position, converted to integer millionths of a
		// degree for GeoPoint.
		Point at = map.getProjection().toPixels(new GeoPoint((int) (tft.newLatitude * 1E6), (int) (tft.newLongitude * 1E6)), null);
		// The drag grabs 5 px above the pin and releases 85 px above and 100 px right of it.
		// Adding back the 5 px grab offset gives the expected drop point (x + 100, y − 80).
		touch(map, MotionEvent.ACTION_DOWN, at.x, at.y - 5);
		touch(map, MotionEvent.ACTION_MOVE, at.x + 60, at.y - 45);
		touch(map, MotionEvent.ACTION_UP, at.x + 100, at.y - 85);
		GeoPoint dropped = map.getProjection().fromPixels(at.x + 100, at.y - 80);
		tft.findViewById(R.id.btOkMap).performClick();
		assertWaypoint(tft, 0, "Pin", dropped.getLatitudeE6() / 1E6, dropped.getLongitudeE6() / 1E6, 1e-9);
		assertEquals(View.GONE, tft.findViewById(R.id.buttonBarCreateWpt).getVisibility());
		assertFalse(map.getOverlays().contains(tft.myMovingWptOverlay));
	}

	@Test
	public void longPressOnEachMapTypeShowsThePointAndItsButtonsMeasureCreateAndSailTo() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		prefs(tft).edit().putString("unitsType", "1").commit();
		// Creates a first waypoint at the boat, so the long-press waypoint below is the second.
		tft.findViewById(R.id.buttonWaypointHere).performClick();

		// OSM, in the map window, north up and centred on the boat by the next fix
		tft.findViewById(R.id.btRightArrow).performClick();
		ViewGroup layout = (ViewGroup) tft.findViewById(R.id.OSMMapLayout);
		org.osmdroid.views.MapView osm = (org.osmdroid.views.MapView) layout.getChildAt(layout.getChildCount() - 1);
		assertFalse(tft.mRotationManager.isRotableNow());
		fix(tft, 41.38, 2.17, 90);
		// Draws the OSM map once into an off-screen bitmap of its size before pixels are converted
		// with its projection.
		osm.draw(new Canvas(Bitmap.createBitmap(osm.getWidth(), osm.getHeight(), Bitmap.Config.ARGB_8888)));
		// The press point is 80 px left and 120 px above the map's centre, north-west of the boat.
		int x = osm.getWidth() / 2 - 80, y = osm.getHeight() / 2 - 120;
		AlertDialog info = longPress(osm, x, y);
		IGeoPoint p = osm.getProjection().fromPixels(x, y);
		Location at = new Location("");
		at.setLatitude(p.getLatitude());
		at.setLongitude(p.getLongitude());
		Location boat = tft.myBoat.getLocation();
		// bearingTo returns −180 to 180, and for this north-west point it is negative. For
		// example, −34 gives 360 + (−34) = 326.
		assertEquals("Latitude: " + tft.myView.formatCoordinates((float) p.getLatitude(), 0)
				+ "\nLongitude: " + tft.myView.formatCoordinates((float) p.getLongitude(), 0)
				+ "\nDistance: " + (int) boat.distanceTo(at) + " m\nBearing: " + (360 + (int) boat.bearingTo(at)) + "\u00BA",
				shadowOf(info).getMessage().toString());
		click(info, R.string.bt_distance);
		ok(latest());
		// With unitsType "1" the Toast shows the distance as formatDistanceVal formats it for
		// those units.
		assertEquals("Distance: " + KPIManager.formatDistanceVal(at.distanceTo(boat), 1).getFullValue(), ShadowToast.getTextOfLatestToast());
		click(longPress(osm, x, y), R.string.st_bt_lp_wpt);
		assertWaypoint(tft, 1, "Waypoint 2", p.getLatitude(), p.getLongitude(), 1e-9);
		// The OSM overlay holds two markers: the waypoint made at the boat and the one just made
		// from the long press.
		assertEquals(2, tft.mMapViewController.mItemizedOverlayManager.getmOSMWptItemizedOverlay().size());

		googleMap(tft);
		// The same pixel is long-pressed on the Google map, and its menu's sail-to both creates
		// the waypoint and makes it the destination.
		click(longPress(tft.myMapView, x, y), R.string.bt_wpt_sail_to);
		GeoPoint g = tft.myMapView.getProjection().fromPixels(x, y);
		assertWaypoint(tft, 2, "Waypoint 3", g.getLatitudeE6() / 1E6, g.getLongitudeE6() / 1E6, 1e-9);
		assertEquals(2, tft.getCurrentWpt());
		assertEquals(1, tft.appState);
	}

	@Test
	public void waypointsAreRenamedEditedAndDeletedFromTheAdminDialogsAndTheirMarkers() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		// Four waypoints about 89 m north and south (0.0008 · 111061) and about 100 m east and
		// west (0.0012 · 83668) of the boat's start.
		for (double[] p : new double[][] {{41.3808, 2.17}, {41.3792, 2.17}, {41.38, 2.1712}, {41.38, 2.1688}}) {
			fix(tft, p[0], p[1], 90);
			tft.findViewById(R.id.buttonWaypointHere).performClick();
		}
		fix(tft, 41.38, 2.17, 90);

		// Rename (103) the second; edit (105, 600) the third: out of range first, then name and position
		AlertDialog rename = adminWaypoints(tft, 2);
		((EditText) ((ViewGroup) rename.findViewById(R.id.renameWptLayout)).getChildAt(1)).setText("Mark");
		ok(rename);
		// Option 4 lists the waypoints; item 2 opens the edit form of the third, where latitude 91
		// is refused.
		fill(choose(adminWaypoints(tft, 4), 2), R.id.et_latitude, "91");
		assertToast(tft, R.string.st_coord_input_error);
		fill(choose(adminWaypoints(tft, 4), 2), R.id.et_wpt_name, "Buoy", R.id.et_latitude, "41.3801", R.id.et_longitude, "2.1713");
		assertToast(tft, R.string.st_wpt_updated);
		assertEquals(41.3801, tft.myWpt.get(2).getLatitude(), 1e-9);
		assertEquals(2.1713, tft.myWpt.get(2).getLongitude(), 1e-9);
		assertNames(tft, "Waypoint 1", "Mark", "Buoy", "Waypoint 4");

		// Marker popups on the Google map centred on the boat: sail to the last, delete the first, rename
		googleMap(tft);
		tft.findViewById(R.id.btRightArrow).performClick();
		tft.findViewById(R.id.buttonBoatLocation).performClick();
		click(tapMarker(tft, 3), R.string.bt_wpt_sail_to);
		assertEquals(3, tft.getCurrentWpt());
		// Deleting index 0 shifts the rest down one, so the destination at index 3 becomes index
		// 2.
		click(tapMarker(tft, 0), R.string.bt_wpt_delete);
		ok(latest());
		assertNames(tft, "Mark", "Buoy", "Waypoint 3");
		assertEquals(2, tft.getCurrentWpt());
		click(tapMarker(tft, 1), R.string.bt_wpt_rename);
		fill(latest(), R.id.et_wpt_name, "Gate");
		assertNames(tft, "Mark", "Gate", "Waypoint 3");

		// Delete (107) the destination and the next: sailing stops, the rest keep their legs and auto names
		click(tapMarker(tft, 0), R.string.bt_wpt_sail_to);
		assertEquals(2, tft.getLegList().size());
		AlertDialog delete = adminWaypoints(tft, 3);
		((CheckBox) ((ViewGroup) delete.findViewById(R.id.renameWptLayout)).getChildAt(0)).setChecked(true);
		((CheckBox) ((ViewGroup) delete.findViewById(R.id.renameWptLayout)).getChildAt(1)).setChecked(true);
		ok(delete);
		// The only remaining waypoint was auto-named Waypoint 3 and now shows as Waypoint 1.
		assertNames(tft, "Waypoint 1");
		assertEquals(-1, tft.getCurrentWpt());
		assertEquals(0, tft.appState);
		assertEquals("the leg to the former Waypoint 3", 0, tft.getLegList().get(0).getRoute2Wpt());
		assertEquals(-1, tft.getLegList().get(1).getRoute2Wpt());
		assertEquals(1, tft.myView.myWptOverlayList.size());
	}

	@Test
	public void waypointsSavedToANamedGpxFileLoadBackFromTheFileExplorer() throws Exception {
		TheFastTrackActivity tft = startOnGps();
		tft.findViewById(R.id.buttonWaypointHere).performClick();
		// The name holds XML special characters, and the reload below must give them back
		// unchanged.
		fill(newWaypoint(tft, 2, "Buoy <A&B>"), R.id.et_latitude, "-41.5", R.id.et_longitude, "-2.25");

		AlertDialog save = adminWaypoints(tft, 1);
		assertTrue(((EditText) save.findViewById(R.id.etFileName)).getText().toString().startsWith("WPTS_"));
		fill(save, R.id.etFileName, "Race 1");
		File saved = new File(AppRun.SDCARD, "TheFastTrack/Race 1.gpx");
		assertTrue(saved.exists());
		AlertDialog delete = adminWaypoints(tft, 3);
		((CheckBox) delete.findViewById(R.id.cbDeleteAll)).setChecked(true);
		ok(delete);
		assertEquals(0, tft.myWpt.size());

		adminWaypoints(tft, 0);
		Intent picker = shadowOf(tft).getNextStartedActivityForResult().intent;
		assertEquals(FileExplorer.class.getName(), picker.getComponent().getClassName());
		// The picker opens in the app's folder; ".." reaches the storage root, which has no parent
		// entry. Back in the app's folder, "Race 1.gpx" beside the folder "Race/" opens the file.
		new File(AppRun.SDCARD, "TheFastTrack/Race").mkdirs();
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, picker).setup().get();
		ListView files = explorer.getListView();
		String parent = ".. <" + explorer.getString(R.string.st_parent_folder) + ">";
		click(files, parent);
		// At the storage root the first row is no longer the parent entry.
		assertFalse(files.getItemAtPosition(0).equals(parent));
		click(files, "TheFastTrack/");
		click(files, saved.getName());
		// Clicking the file opens a confirm dialog titled with the file's name; its OK sets the
		// explorer's result.
		assertEquals(saved.getName(), shadowOf(latest()).getTitle().toString());
		ok(latest());
		// Hands the explorer's own result code and intent to the waiting activity.
		shadowOf(tft).receiveResult(picker, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		assertEquals("2" + tft.getString(R.string.st_num_wpt_found), ShadowToast.getTextOfLatestToast());
		assertNames(tft, "Waypoint 1", "Buoy <A&B>");
		assertEquals(41.38, tft.myWpt.get(0).getLatitude(), 1e-6);
		assertEquals(2.17, tft.myWpt.get(0).getLongitude(), 1e-6);
		assertWaypoint(tft, 1, "Buoy <A&B>", -41.5, -2.25, 1e-6);

		// A file without waypoints, and a cancelled pick
		saved.delete();
		// new Intent(String) puts the path in the action. The file was deleted above, so no
		// waypoints are found.
		shadowOf(tft).receiveResult(picker, Activity.RESULT_OK, new Intent(saved.getPath()));
		assertToast(tft, R.string.st_no_wpt_found);
		// A cancelled pick comes with a null intent and must leave both waypoints in place.
		shadowOf(tft).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
		assertEquals(2, tft.myWpt.size());
	}

	/** Clicks the picker's row that shows the given text. */
	private static void click(ListView files, String text) {
		int row = 0;
		while (!files.getItemAtPosition(row).equals(text)) row++;
		files.performItemClick(null, row, row);
	}

	/** The app on GPS with one fix at 41.38 N 2.17 E. */
	static TheFastTrackActivity startOnGps() throws Exception {
		AppRun.prepare("41.38", "2.17");
		prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("simulationOn", false).commit();
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();
		fix(tft, 41.38, 2.17, 90);
		return tft;
	}

	static void fix(TheFastTrackActivity tft, double lat, double lon, float bearing) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(5);
		loc.setSpeed(3);
		loc.setBearing(bearing);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) tft.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Advances the main looper by 200 ms, delivering the location and running any work due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the given items of a list dialog, then OK; the dialog shown next. */
	static AlertDialog choose(AlertDialog dialog, int... items) {
		for (int item : items)
			shadowOf(dialog).clickOnItem(item);
		ok(dialog);
		return latest();
	}

	/** Sets the dialog's fields (id, then text or spinner position), then OK. */
	static void fill(AlertDialog dialog, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			// Fields come in pairs of view id and value: a Spinner takes an Integer position, and
			// any other view is cast to EditText and takes a String.
			View view = dialog.findViewById((Integer) fields[i]);
			if (view instanceof Spinner)
				((Spinner) view).setSelection((Integer) fields[i + 1]);
			else
				((EditText) view).setText((String) fields[i + 1]);
		}
		ok(dialog);
	}

	/** Waypoint button, then the given way of dialog 106, under the given name if any; the dialog shown next. */
	static AlertDialog newWaypoint(TheFastTrackActivity tft, int way, String name) {
		tft.findViewById(R.id.buttonWaypoint).performClick();
		AlertDialog dialog = latest();
		if (name != null)
			((EditText) ((ViewGroup) dialog.findViewById(R.id.generalLayout)).getChildAt(0)).setText(name);
		return choose(dialog, way);
	}

	/** Admin waypoint button, then the given option of dialog 100; the dialog shown next. */
	static AlertDialog adminWaypoints(TheFastTrackActivity tft, int option) {
		tft.findViewById(R.id.buttonAdminWaypoint).performClick();
		return choose(latest(), option);
	}

	/** The Google street map from the cartography dialog (501). */
	static void googleMap(TheFastTrackActivity tft) {
		tft.findViewById(R.id.mapLayers).performClick();
		choose(latest(), 0);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static AlertDialog longPress(View map, int x, int y) throws InterruptedException {
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		// Keeps the finger down for 50 ms more than the long-click threshold before lifting it.
		Thread.sleep(Constants.MILLIS_LONGCLICK + 50);
		touch(map, MotionEvent.ACTION_UP, x, y);
		return latest();
	}

	static AlertDialog tapMarker(TheFastTrackActivity tft, int index) {
		Waypoint w = tft.myWpt.get(index);
		Point p = tft.myMapView.getProjection().toPixels(new GeoPoint((int) (w.getLatitude() * 1E6), (int) (w.getLongitude() * 1E6)), null);
		// Taps 5 px above the marker's anchor pixel.
		touch(tft.myMapView, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(tft.myMapView, MotionEvent.ACTION_UP, p.x, p.y - 5);
		return latest();
	}

	/** Clicks the button with the given text among the dialog's views. */
	static void click(AlertDialog dialog, int textId) {
		// Fails the test when no Button in the dialog's view tree carries that text.
		assertTrue(click(dialog.getWindow().getDecorView(), dialog.getContext().getString(textId)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean click(View view, String text) {
		// Depth-first over the view tree: the first Button whose text matches is clicked, and its
		// performClick result stops the search.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (click(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** The last waypoint of the list, which has one marker per waypoint. */
	static void assertWaypoint(TheFastTrackActivity tft, int index, String name, double lat, double lon, double delta) {
		// The size check makes index the last waypoint, and the marker count must equal the
		// waypoint count.
		assertEquals(index + 1, tft.myWpt.size());
		assertEquals(name, tft.myWpt.get(index).getName());
		assertEquals(lat, tft.myWpt.get(index).getLatitude(), delta);
		assertEquals(lon, tft.myWpt.get(index).getLongitude(), delta);
		assertEquals(index + 1, tft.myView.myWptOverlayList.size());
	}

	static void assertNames(TheFastTrackActivity tft, String... names) {
		List<String> actual = new ArrayList<String>();
		for (Waypoint w : tft.myWpt)
			actual.add(w.getName());
		// Compares the names in list order, so a reordering fails as well as a wrong name.
		assertEquals(Arrays.asList(names), actual);
	}

	static void assertToast(Context ctx, int resId) {
		// Only the most recent Toast is compared.
		assertEquals(ctx.getString(resId), ShadowToast.getTextOfLatestToast());
	}
}
