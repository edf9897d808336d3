/*
 * Tests GPS instruments, simulation and the spoken report by running the activity's cycle by hand.
 * started stops the worker thread, and cycle runs one handler message in its place on the test
 * thread. fix feeds a GPS location through the shadow LocationManager and idles the main looper,
 * and drawnTexts records the strings a view draws. Each test prepares the app with AppRun, changes
 * default preferences, then alternates fixes, clicks and cycles before checking boat state,
 * widgets and drawn text. fixes is static, so elapsed times keep growing across tests in one run.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavia.notifications.TheFastTrackNotifications;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J01 instruments from GPS, J32 simulation mode, J26 spoken report. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentJobsTest {

	/** The app's worker thread is stopped: tests drive its cycle themselves. */
	static TheFastTrackActivity started(ActivityController<TheFastTrackActivity> controller) {
		// With the thread stopped, only the test's calls to cycle change the app's state.
		controller.get().stopThread();
		return controller.get();
	}

	static void cycle(TheFastTrackActivity tft) {
		tft.lastTrkMetricsUpdate = 0;
		// Runs synchronously on the test thread with an empty message.
		tft.handler.handleMessage(Message.obtain());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences defaults() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The texts the view draws on a canvas of its own size. */
	static List<String> drawnTexts(View view) {
		final List<String> texts = new ArrayList<String>();
		// This canvas records strings without drawing them. The view must already be laid out,
		// since a zero-sized bitmap cannot be created.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/**
	 * A DOWN and an UP at y 200 with no MOVE between them. Going from 50 to 250 is a swipe to the
	 * right.
	 */
	static void swipe(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	static long fixes;

	/** A fix a second after the last one, so the app's 125 ms / 1 m request takes it. */
	static void fix(LocationManager lm, double lat, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(-3.805);
		loc.setAccuracy(accuracy);
		loc.setSpeed(3f);
		loc.setBearing(90f);
		loc.setTime(System.currentTimeMillis());
		// The pre-increment puts the first fix at 1 s of elapsed time rather than 0.
		loc.setElapsedRealtimeNanos(++fixes * 1000000000L);
		// Every fix has longitude -3.805, speed 3 m/s and bearing 90, so only latitude and
		// accuracy change.
		shadowOf(lm).simulateLocation(loc);
		idle();
	}

	@Test
	public void gpsFixesMoveTheBoatAndShowOnDashboardAndCourseViewInMetricUnits() throws Exception {
		AppRun.prepare("41.38", "2.17");
		defaults().edit().putBoolean("simulationOn", false).putString("unitsType", "1").commit();
		TheFastTrackActivity tft = started(AppRun.start());
		LocationManager lm = (LocationManager) tft.getSystemService(Context.LOCATION_SERVICE);
		TextView prec = (TextView) tft.findViewById(R.id.tvGPSPrec);
		ImageView sat = (ImageView) tft.findViewById(R.id.buttonSatelliteStatus);

		fix(lm, 43.462, 5f);
		cycle(tft);
		assertTrue(tft.myBoat.isLocalized());
		assertEquals(43.462, tft.myBoat.getLatitude(), 1e-6);
		// The fix's 5 m accuracy shows as "5.0m".
		assertEquals("5.0m", prec.getText().toString());
		assertEquals(R.drawable.satellite_status_ok, shadowOf(sat.getDrawable()).getCreatedFromResId());
		List<String> dashboard = drawnTexts(tft.myView);
		// 3 m/s times 3.6 gives the 10.8 km/h shown, and bearing 90 appears as "090º".
		assertTrue(dashboard.toString(), dashboard.contains("10.8") && dashboard.contains("km/h") && dashboard.contains("090\u00ba"));

		// A swipe to the right reaches the course view, which shows speed, course and position
		fix(lm, 43.464, 4f);
		swipe(tft.myView, 50, 250);
		cycle(tft);
		assertEquals(2, tft.getWindowIndex());
		List<String> course = drawnTexts(tft.myView);
		// Position is shown with four decimals, so 43.464 appears as "43.4640º".
		assertTrue(course.toString(), course.contains("10.8 km/h") && course.contains("090\u00ba")
				&& course.contains("43.4640\u00ba") && course.contains("-3.8050\u00ba"));

		// A fix of 20 m is not good enough; after 3 s without a good one the boat is not localized
		Thread.sleep(3100);
		// 20 m accuracy still shows in the precision text, but the boat drops to speed 0 and the
		// status icon turns to ko.
		fix(lm, 43.465, 20f);
		cycle(tft);
		assertFalse(tft.myBoat.isLocalized());
		assertEquals(0f, tft.myBoat.getSpeed(), 0f);
		assertEquals("20.0m", prec.getText().toString());
		assertEquals(R.drawable.satellite_status_ko, shadowOf(sat.getDrawable()).getCreatedFromResId());
		assertTrue("the boat is shown as not localized", drawnTexts(tft.myView).contains("?"));
	}

	@Test
	public void simulationStartsAtItsPositionAndSailsWhereTheButtonsSteer() throws Exception {
		AppRun.prepare("41.38", "2.17");
		TheFastTrackActivity tft = started(AppRun.start());
		assertEquals(View.VISIBLE, tft.findViewById(R.id.tbSimulation).getVisibility());
		double lat = tft.myBoat.getLatitude(), lon = tft.myBoat.getLongitude();
		assertEquals(41.38, lat, 1e-4);
		assertEquals(2.17, lon, 1e-4);

		// Forty-five clicks give a 90° course, which is 2° per click, matching the 10° for five
		// clicks in MapJobsTest.
		for (int i = 0; i < 45; i++) tft.findViewById(R.id.btMas).performClick();
		tft.findViewById(R.id.btSpeedPlus).performClick();
		tft.findViewById(R.id.btSpeedPlus).performClick();
		// Two steps up and one down leave a net step up. The speed that results is 4.1, as
		// asserted below.
		tft.findViewById(R.id.btSpeedMinus).performClick();
		// Real time must pass, since the simulation moves the boat during the next cycle.
		Thread.sleep(500);
		cycle(tft);
		assertEquals(90f, tft.myBoat.getBearing(), 1e-3);
		assertEquals(4.1f, tft.myBoat.getSpeed(), 1e-3);
		assertEquals("sails east", lat, tft.myBoat.getLatitude(), 1e-9);
		assertTrue(tft.myBoat.getLongitude() > lon + 1e-5);
	}

	@Test
	public void reportIsSpokenAfterTheIntervalWithDestinationAndSpeeds() throws Exception {
		AppRun.prepare("41.38", "2.17");
		defaults().edit().putBoolean("ttsOn", true).putString("ttsInterval", "1").commit();
		TheFastTrackActivity tft = started(AppRun.start());
		Waypoint buoy = new Waypoint(41.38, 2.171);	// 84 m east: 0.045 NM
		buoy.setName("Buoy");
		tft.myWpt.add(buoy);
		// Option 1 of the destination dialog, confirmed with OK, selects the only waypoint.
		// appState then becomes 1, as when sailing to a waypoint in DestinationJobsTest.
		tft.handleSelDestDialog(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, tft.appState);

		// The last TextToSpeech instance is taken here to read what was spoken during the later
		// cycles.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		cycle(tft);
		assertTrue("nothing before the interval", shadowOf(tts).getSpokenTextList().isEmpty());
		// myNotifications is private, so it is reached by reflection. Its last notification time
		// is moved 61 s back, which passes the interval of "1", and the next cycle speaks.
		Field notifications = TheFastTrackActivity.class.getDeclaredField("myNotifications");
		notifications.setAccessible(true);
		((TheFastTrackNotifications) notifications.get(tft)).setLastNotificationTime(System.currentTimeMillis() - 61000);
		cycle(tft);
		String spoken = shadowOf(tts).getSpokenTextList().toString();
		// 84 m is 0.0454 NM, spoken as "0 point 04", so the distance keeps two decimals.
		assertTrue(spoken, spoken.contains("Sailing to Buoy") && spoken.contains("Current Speed 7 point 7 knots")
				&& spoken.contains("Distance to waypoint 0 point 04 miles"));
	}
}
