/*
 * Runs the map window against the local tile server that AppRun starts. It covers tile fetching,
 * zoom and rotation, layer choices, weather tiles, offline saved maps and calibrated scanned
 * charts. Each test starts with a cleared request log and opens the map with the app thread
 * stopped. It then acts through click, the chooseMap and chooseAndOk dialogs, and draw, which runs
 * one cycle and draws the main view and the MapView so osmdroid asks for tiles. waitFor polls the
 * server log or the files until the expected result appears, and fails after 15 s. closeApp
 * destroys the activity and removes the tiles, the chart image, its .map file and the folders left
 * empty.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavia.custommap.Calibration;
import com.meldavia.custommap.NauticalChart;
import com.meldavia.downloadmap.DownloadMap;
import com.meldavia.util.StringFormaters;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J02-J07: the moving map, its cartography, weather layers, offline maps and scanned charts, on the stand-in tile server. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/** The boat sails north from 300 m south of the edge of its tiles at zooms 15 and 16. */
	private static final double LAT = 41.374, LON = 2.174;
	/**
	 * The chart image sits in the app folder on the test SD card.
	 */
	private static final File IMAGE = new File(AppRun.SDCARD, "TheFastTrack/bay.png");
	/** The app names it after the image path without its first "/": on a device that is from "/", here from the working directory. */
	private static final File MAP_FILE = new File(IMAGE.getPath().substring(1, IMAGE.getPath().lastIndexOf('.')) + ".map").getAbsoluteFile();
	/** 1000 x 800 px from 41.384 N 2.164 E to 41.364 N 2.184 E, around the boat. */
	private static final String[] CALIBRATED = {"MMPXY,1,0,0", "MMPXY,3,1000,800", "MMPLL,1,2.164,41.384", "MMPLL,3,2.184,41.364"};
	private ActivityController<TheFastTrackActivity> controller;
	private TheFastTrackActivity tft;

	@Before
	public void prepare() throws Exception {
		AppRun.prepare(String.valueOf(LAT), String.valueOf(LON));
		// Clearing the log means requested() only sees requests from this test.
		AppRun.server.requests.clear();
	}

	@After
	public void closeApp() {
		// Every test sets controller through openMap before closeApp runs.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		clearTiles();
		IMAGE.delete();
		MAP_FILE.delete();
		File userDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// The empty-bodied loop deletes folders upward from the .map file's folder. It stops at
		// the working directory or at the first folder that is not empty, because delete fails
		// there.
		for (File dir = MAP_FILE.getParentFile(); !dir.equals(userDir) && dir.delete(); dir = dir.getParentFile()) { }
	}

	private static void clearTiles() {
		// The tile folder also holds the weather tiles, such as the pressure folder used in the
		// weather test.
		deleteRecursive(OpenStreetMapTileProviderConstants.TILE_PATH_BASE);
	}

	/** Starts the app and goes to the map window with the right arrow. */
	private void openMap() {
		controller = AppRun.start();
		tft = controller.get();
		// The thread is stopped so the cycles run by draw() are the only ones.
		tft.stopThread();
		click(R.id.btRightArrow);
	}

	@Test
	public void movingMapFollowsTheBoatCourseUpZoomsRotatesAndShowsItsPanels() throws Exception {
		// The course-up preference is set before openMap, so the app starts with it on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mapOrientation", true).commit();
		openMap();
		assertTrue(tft.isMapOn() && tft.mMapViewController.isVisible());
		// The map opens at zoom 17.
		assertEquals(17, map().getZoomLevel());
		draw();
		// Passes only when a zoom-17 tile has been requested from the server and the Mapnik/17
		// folder exists under FORECAST_DIR.
		waitFor("Mapnik tiles fetched and kept in osmdroid's cache", () -> requested(".tile.openstreetmap.org/17/")
				&& new File(Constants.FORECAST_DIR, "Mapnik/17").isDirectory());

		click(R.id.zoomPlus);
		assertEquals(18, map().getZoomLevel());
		click(R.id.zoomMinus);
		assertEquals(17, map().getZoomLevel());

		// Course up: the boat turns 10° and the next fix centres the map on it, turned by -10°
		for (int i = 0; i < 5; i++) click(R.id.btMas);
		// Moving the centre away first shows that the forced cycle is what centres the map on the
		// boat.
		map().getController().setCenter(new GeoPoint(41.0, 2.0));
		// The sleep lasts longer than the 250 ms cycle before the cycle is run by hand.
		Thread.sleep(300);
		tft.handler.handleMessage(Message.obtain());
		assertEquals(tft.myBoat.getLatitude(), map().getMapCenter().getLatitude(), 1e-4);
		assertEquals(-10f, map().getMapOrientation(), 0.01f);
		// North up turns it back to 0; course up again lets two fingers turn it
		click(R.id.buttonMapRotation);
		// Polled rather than checked at once.
		waitFor("north up", () -> map().getMapOrientation() == 0f);
		click(R.id.buttonMapRotation);
		twoFingerTurn();
		assertEquals(30f, map().getMapOrientation(), 0.5f);
		// Moved away, the boat button centres it again
		map().getController().setCenter(new GeoPoint(41.0, 2.0));
		click(R.id.buttonBoatLocation);
		assertEquals(tft.myBoat.getLongitude(), map().getMapCenter().getLongitude(), 1e-4);

		click(R.id.buttonKPIInfo);
		assertEquals(View.VISIBLE, tft.findViewById(R.id.tbMapKPI).getVisibility());

		// High contrast from the navigation-status panel: no tiles are fetched
		click(R.id.navigationStatus);
		// The contrast option on the navigation-status panel turns off the map's data connection.
		ShadowDialog.getLatestDialog().findViewById(R.id.btNavStat33).performClick();
		assertTrue(tft.mMapViewController.isContrast());
		assertFalse(map().useDataConnection());
	}

	@Test
	public void cartographyChoiceSwitchesTheMapAndSurvivesARestart() throws Exception {
		openMap();
		// Item 1 sets map view type 0 and osmMapType 1, and hides the osmdroid layout while
		// myMapView shows.
		chooseMap(1);
		assertEquals(0, tft.mMapViewController.getCurrentMapViewType());
		assertEquals(View.VISIBLE, tft.myMapView.getVisibility());
		assertEquals(1, tft.mSharedPreferenceManager.osmMapType);
		assertEquals(View.GONE, tft.findViewById(R.id.OSMMapLayout).getVisibility());

		// Item 5 gives view type 3, which fetches from the cycle map host.
		chooseMap(5);
		assertEquals(3, tft.mMapViewController.getCurrentMapViewType());
		draw();
		waitFor("cycle map tiles", () -> requested(".tile.opencyclemap.org/cycle/17/"));
		// Item 4 draws sea marks over the standard map, so both hosts get requests.
		chooseMap(4);
		draw();
		waitFor("sea marks over the standard map", () -> requested("/tiles.openseamap.org/seamark/17/") && requested(".tile.openstreetmap.org/17/"));

		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Tiles and the request log are cleared so that the seamark request after the restart must
		// be a new one.
		clearTiles();
		AppRun.server.requests.clear();
		openMap();
		// osmMapType 4 comes back after the restart.
		assertEquals(4, tft.mSharedPreferenceManager.osmMapType);
		draw();
		waitFor("sea marks after the restart", () -> requested("/tiles.openseamap.org/seamark/17/"));
	}

	@Test
	public void weatherLayerComesFromTheServerAndOfflineTheKeptForecastDateIsShown() throws Exception {
		// osmdroid keeps the forecast tiles with its other tiles
		File pressure = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "pressure");
		// This empty file is old only through its folder, whose last-modified time is set 4 h
		// back. Choosing the layer then removes it.
		File old = new File(pressure, "5/16/11.png.tile");
		old.getParentFile().mkdirs();
		old.createNewFile();
		pressure.setLastModified(System.currentTimeMillis() - 4 * 3600000L);
		openMap();
		chooseWeather(1);
		assertTrue(tft.mMapViewController.isWeatherMap());
		assertEquals(1, tft.mMapViewController.getWeatherMapType());
		assertFalse("a forecast older than 3 h is cleared", old.exists());
		assertEquals(tft.getString(R.string.st_advice_long_load), ShadowToast.getTextOfLatestToast());
		draw();
		waitFor("pressure tiles and contours, kept as a forecast", () -> requested("/tile.openweathermap.org/map/pressure/17/")
				&& requested("/tile.openweathermap.org/map/pressure_cntr/17/") && pressure.isDirectory());

		// One hour back is within the 3 h limit, so the folder is kept. Offline, the toast gives
		// its date through milisToDate.
		long kept = System.currentTimeMillis() - 3600000L;
		pressure.setLastModified(kept);
		ConnectivityManager cm = (ConnectivityManager) tft.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		chooseWeather(1);
		assertEquals(tft.getString(R.string.st_no_connection_forecast) + " " + StringFormaters.milisToDate(kept, 2), ShadowToast.getTextOfLatestToast());
		assertTrue(pressure.isDirectory());
	}

	@Test
	public void downloadKeepsTheVisibleTilesInANamedMapAndShowsThemOffline() throws Exception {
		openMap();
		// AsyncTasks now run on the calling thread, so the download finishes during the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		click(R.id.downloadMap);
		chooseAndOk(0);
		Dialog save = ShadowDialog.getLatestDialog();
		// OK with an empty name only shows a toast, and the same dialog is used again.
		save.findViewById(R.id.bt_save_map_ok).performClick();
		assertEquals("Type a Map name", ShadowToast.getTextOfLatestToast());
		((EditText) save.findViewById(R.id.etMapName)).setText("Bay");
		save.findViewById(R.id.bt_save_map_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		File bay = new File(Constants.DOWNLOAD_MAPS_DIR, "Bay");
		String info = new String(Files.readAllBytes(new File(bay, "info.txt").toPath())).trim();
		// The name, zoom 16 and the tile host, with a, b or c as subdomain, followed by 3.
		assertTrue(info, info.matches("Bay,16,http://[abc]\\.tile\\.openstreetmap\\.org/,3"));
		int[] xy = tile(16);
		assertTrue(new File(bay, "16/" + xy[0] + "/" + xy[1] + ".png.tile").isFile());
		// After the save, osmMapType is 2, the same value set when a saved map is opened from the
		// explorer.
		assertEquals(2, tft.mSharedPreferenceManager.osmMapType);
		assertShownFromFiles(16, xy);

		// A strip one tile wide and two degrees long: zoom 16 would pass the 600-tile budget
		new DownloadMap(tft, tft, 3, new String[] {"http://a.tile.openstreetmap.org/{z}/{x}/{y}.png"},
				new String[] {"http://a.tile.openstreetmap.org/"}, 16, ".png.tile", "").download(new double[] {2.1745, 40.5, 2.1746, 42.5});
		// The dialog reports 15 as the highest zoom kept out of the 16 asked for.
		assertEquals("15 of 16", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMaxZoom)).getText().toString());
	}

	@Test
	public void savedMapPickedInMapExplorerIsShownOfflineAndFetchesMoreWhenConnected() throws Exception {
		// The saved map is made by hand: one black 256 px tile under the boat at zoom 15, and an
		// info.txt that records zoom 15.
		int[] xy = tile(15);
		File ria = new File(Constants.DOWNLOAD_MAPS_DIR, "Ria");
		File centre = new File(ria, "15/" + xy[0] + "/" + xy[1] + ".png.tile");
		centre.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", centre);
		try (FileWriter w = new FileWriter(new File(ria, "info.txt"))) {
			w.write("Ria,15,http://a.tile.openstreetmap.org/,3\n");
		}
		openMap();
		chooseMap(2);
		// The explorer's intent carries DOWNLOAD_MAPS_DIR as its Directory extra. The picked path
		// is returned as the result's action.
		assertEquals(Constants.DOWNLOAD_MAPS_DIR, pick(ria.getPath()).getStringExtra("Directory"));
		assertEquals(2, tft.mSharedPreferenceManager.osmMapType);
		assertEquals(15, map().getZoomLevel());
		assertShownFromFiles(15, xy);

		// Connected, a deeper level is fetched into the map; disconnected, the map keeps it
		click(R.id.buttonMapConnection);
		assertTrue(map().useDataConnection());
		click(R.id.zoomPlus);
		draw();
		int[] deeper = tile(16);
		File fetched = new File(ria, "16/" + deeper[0] + "/" + deeper[1] + ".png.tile");
		// Polled until the zoom-16 tile exists inside Ria's folder.
		waitFor("tile fetched into the saved map", fetched::isFile);
		click(R.id.buttonMapConnection);
		assertFalse(map().useDataConnection());
		// After the fetch, the zoom in info.txt is 16.
		assertEquals("Ria,16,http://a.tile.openstreetmap.org/,3", new String(Files.readAllBytes(new File(ria, "info.txt").toPath())).trim());
	}

	@Test
	public void chartIsLoadedWithItsCalibrationAndAMissingOrBadFileIsReported() throws Exception {
		writeMap(CALIBRATED);
		openMap();
		pickChart(0);
		NauticalChart chart = tft.mMapViewController.getNauticalChart();
		assertEquals(NauticalChart.OK, chart.getStatus());
		// The anchor latitude 41.384 is MMPLL point 1, at pixel 0,0.
		assertEquals(41.384, chart.getChartAnchorLoc().getLatitude(), 1e-4);
		assertEquals(IMAGE.getPath(), tft.mSharedPreferenceManager.lastCustomMap);
		draw();
		draw();
		// Checked after the two draws above.
		assertNotNull("the chart is drawn on the map", tft.mMapViewController.getResizedBitmap());

		// With the pixel corners swapped, a single line, or no file at all, the chart is refused.
		// The first two give the calibration-error message, and the missing file gives the no-file
		// message.
		writeMap("MMPXY,1,1000,800", "MMPXY,3,0,0", "MMPLL,1,2.164,41.384", "MMPLL,3,2.184,41.364");
		pickChart(0);
		assertEquals(tft.getString(R.string.tt_error_calibration_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		writeMap("MMPXY,5,0,0");
		pickChart(0);
		assertEquals(tft.getString(R.string.tt_error_calibration_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		MAP_FILE.delete();
		pickChart(0);
		assertEquals(tft.getString(R.string.tt_no_calibration_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void calibrationFromTwoWaypointsWritesTheMapFileAndOpensTheChart() throws Exception {
		// With no lines, an empty .map file is written, and deleting it leaves only the image.
		writeMap();
		MAP_FILE.delete();
		openMap();
		addWaypoint("NW", 41.384, 2.164);
		addWaypoint("SE", 41.364, 2.184);
		pickChart(1);
		// OK with the pixel fields empty gives the coordinate-input toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OK with the pixel fields empty", tft.getString(R.string.st_coord_input_error), ShadowToast.getTextOfLatestToast());
		pickChart(1);
		AlertDialog calibration = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) calibration.findViewById(R.id.spCalWpt2)).setSelection(1);
		int[] fields = {R.id.etCalX1, R.id.etCalY1, R.id.etCalX2, R.id.etCalY2};
		String[] pixels = {"0", "0", "1000", "800"};
		for (int i = 0; i < 4; i++) ((EditText) calibration.findViewById(fields[i])).setText(pixels[i]);
		calibration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Calibration Ok, opening Custom Map in calibrated coordinates", ShadowToast.getTextOfLatestToast());
		// The file always holds four points, and points 2 and 4 are written as zeros.
		assertEquals(Arrays.asList("MMPXY,1,0,0", "MMPXY,2,0,0", "MMPXY,3,1000,800", "MMPXY,4,0,0",
				"MMPLL,1,2.164,41.384", "MMPLL,2,0.0,0.0", "MMPLL,3,2.184,41.364", "MMPLL,4,0.0,0.0"), Files.readAllLines(MAP_FILE.toPath()));
	}

	@Test
	public void longPressOnTheChartBeingCalibratedRecordsItsCalibrationPoints() throws Exception {
		writeMap(CALIBRATED);
		openMap();
		addWaypoint("A", 41.384, 2.164);
		addWaypoint("B", 41.364, 2.184);
		pickChart(0);
		draw();
		pickChart(1);
		// Cancelling the waypoint dialog leaves the points to be set by long presses.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Zooming in makes the map overlay decode the chart part on screen, which marks the corners
		click(R.id.zoomPlus);
		Thread.sleep(450);
		draw();

		int width = map().getWidth(), height = map().getHeight();
		// 41°24' is 41.4 and 2°9' is 2.15.
		calibrate(width / 4, height / 4, "41", "24", "2", "9");
		Calibration calibration = tft.mMapViewController.getCalibration();
		assertEquals(41.4, calibration.getCalPt(0).getLoc().getLatitude(), 1e-9);
		assertEquals(2.15, calibration.getCalPt(0).getLoc().getLongitude(), 1e-9);
		assertTrue("pixel from the chart part on screen", calibration.getCalPt(0).getX() > 0 && calibration.getCalPt(0).getY() > 0);
		assertEquals(2, calibration.getCurCalPt());

		calibrate(3 * width / 4, 3 * height / 4, "41", "21", "2", "12");
		assertEquals("Calibration Ok, opening Custom Map in calibrated coordinates", ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(MAP_FILE.toPath());
		assertEquals("MMPXY,1," + calibration.getCalPt(0).getX() + "," + calibration.getCalPt(0).getY(), lines.get(0));
		assertEquals(41.35, Double.parseDouble(lines.get(6).split(",")[3]), 1e-9);
		assertEquals(2.2, Double.parseDouble(lines.get(6).split(",")[2]), 1e-9);
		NauticalChart chart = tft.mMapViewController.getNauticalChart();
		assertTrue("the chart reopens calibrated", chart.getStatus() == NauticalChart.OK && !chart.isCalibration());
	}

	/** Custom chart (501 option 6), then load (0) or calibrate (1) with the image picked in FileExplorer. */
	private void pickChart(int option) {
		chooseMap(6);
		chooseAndOk(option);
		pick(IMAGE.getPath());
	}

	/** The file explorer just started returns the path; its intent is returned. */
	private Intent pick(String path) {
		// Takes the explorer's intent and returns the path as the action of the result intent.
		Intent explorer = shadowOf(tft).getNextStartedActivityForResult().intent;
		shadowOf(tft).receiveResult(explorer, Activity.RESULT_OK, new Intent().setAction(path));
		shadowOf(Looper.getMainLooper()).idle();
		return explorer;
	}

	/** Long press at x, y and type the point's coordinates in degrees and minutes, north and east. */
	private void calibrate(float x, float y, String latDeg, String latMin, String lonDeg, String lonMin) throws Exception {
		long now = SystemClock.uptimeMillis();
		map().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events carry the same times, so the long press depends on the real time slept
		// between them, 50 ms past MILLIS_LONGCLICK.
		Thread.sleep(Constants.MILLIS_LONGCLICK + 50);
		map().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] fields = {R.id.et_latitude_degrees, R.id.et_latitude_minutes, R.id.et_latitude_seconds,
				R.id.et_longitude_degrees, R.id.et_longitude_minutes, R.id.et_longitude_seconds};
		String[] values = {latDeg, latMin, "0", lonDeg, lonMin, "0"};
		for (int i = 0; i < 6; i++) ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
		dialog.findViewById(R.id.bt_calibration_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addWaypoint(String name, double lat, double lon) {
		// These fields are what createWpt(2) reads to make the waypoint.
		tft.newLatitude = lat;
		tft.newLongitude = lon;
		tft.selWptName = name;
		tft.createWpt(2);
	}

	/** The chart image, and its .map file with these lines. */
	private static void writeMap(String... lines) throws IOException {
		IMAGE.getParentFile().mkdirs();
		// 1000 x 800 matches the pixel corners in CALIBRATED.
		ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", IMAGE);
		MAP_FILE.getParentFile().mkdirs();
		Files.write(MAP_FILE.toPath(), Arrays.asList(lines));
	}

	/** With no data connection, the tile under the boat is loaded from the saved files, not asked for. */
	private void assertShownFromFiles(int z, int[] xy) throws Exception {
		assertFalse(map().useDataConnection());
		AppRun.server.requests.clear();
		draw();
		String tile = z + "/" + xy[0] + "/" + xy[1];
		// A non-null tile from the provider means it was loaded from the saved files.
		waitFor("tile " + tile + " from the saved map", () -> map().getTileProvider().getMapTile(new MapTile(z, xy[0], xy[1])) != null);
		// No request reached the server for that tile.
		assertFalse(requested("/" + tile + ".png"));
	}

	private void chooseMap(int item) {
		click(R.id.mapLayers);
		chooseAndOk(item);
	}

	private void chooseWeather(int item) {
		chooseMap(7);
		chooseAndOk(item);
	}

	private static void chooseAndOk(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item is picked and then confirmed with OK, and the looper is idled so the choice
		// takes effect.
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		tft.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Two fingers 100 px apart; the second turns 30° clockwise about the first. */
	private void twoFingerTurn() {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[0].id = 0;
		ids[1].id = 1;
		// The second finger moves from 100 px east of the first (100,0) to (86.6,50). atan2(50,
		// 86.6) gives 30°.
		float[][] second = {{200, 200}, {200, 200}, {186.6f, 250}, {186.6f, 250}};
		// POINTER_DOWN carries pointer index 1 shifted into the action. DOWN and UP are sent with
		// one pointer and the others with two.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			at[0].x = 100;
			at[0].y = 200;
			at[1].x = second[i][0];
			at[1].y = second[i][1];
			long now = SystemClock.uptimeMillis();
			// xPrecision and yPrecision are 1. The pointer count comes from the action's position
			// in the sequence.
			map().dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], i == 0 || i == 3 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	private MapView map() {
		// The MapView is found among the layout's children each time rather than kept, so the
		// current one is always used.
		ViewGroup layout = (ViewGroup) tft.findViewById(R.id.OSMMapLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof MapView) return (MapView) layout.getChildAt(i);
		}
		throw new AssertionError("no osmdroid map shown");
	}

	/** One cycle of the app, then draws the main view, which hands the boat, track and chart to the map's overlay, and the map. */
	private void draw() {
		tft.handler.handleMessage(Message.obtain());
		tft.myView.draw(new Canvas(Bitmap.createBitmap(tft.myView.getWidth(), tft.myView.getHeight(), Bitmap.Config.ARGB_8888)));
		MapView map = map();
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The x, y of the tile under the boat at zoom z. */
	private static int[] tile(int z) {
		// Standard slippy-map tile numbers. At zoom 15, x is (2.174 + 180) / 360 × 32768, which is
		// 16581.88, giving 16581.
		double lat = Math.toRadians(LAT);
		return new int[] {(int) ((LON + 180) / 360 * (1 << z)),
				(int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << z))};
	}

	private static boolean requested(String part) {
		// Streams over a copy of the log, since requests may still arrive while it is read.
		return new ArrayList<String>(AppRun.server.requests).stream().anyMatch(request -> request.contains(part));
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			// Fails after 15 s, and the message lists every request logged so far.
			assertTrue(what + " " + AppRun.server.requests, System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void deleteRecursive(File f) {
		// listFiles returns null for a plain file, so the recursion ends there before the delete.
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteRecursive(c);
		f.delete();
	}
}
