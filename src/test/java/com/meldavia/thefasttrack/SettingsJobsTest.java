/*
 * Drives the settings jobs through the running activity. The Preferences button starts the
 * settings screen, the test sets preferences on it, and then feeds the activity a RESULT_CANCELED
 * return, after which the activity reads and applies them. Every key in KEYS gets a non-default
 * value, and its getter is then called by reflection and compared as a string. Other checks cover
 * the effects the settings have on views, the boat, the map and alarms, how bad numbers fall back,
 * and how the Profile dialog switches land or sea and units.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.RadioButton;

import com.meldavia.maps.RotationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J30 preferences and J31 profiles and units, driven through the running app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	// key, getter of TheFastTrackActivity, a value other than the default
	private static final String[][] KEYS = {
		{ "showTrack", "getPreferenceShowTrack", "false" }, { "keepOn", "getPreferenceKeepOn", "true" },
		{ "simulationOn", "getPreferenceSimulationOn", "true" }, { "autoInterval", "getPreferenceAutoInterval", "false" },
		{ "trackInterval", "getPreferenceTrackInterval", "7" }, { "degreeType", "getPreferenceDegreeType", "2" },
		{ "notificationsOn", "getPreferenceNotificationsOn", "true" }, { "ttsOn", "getPreferenceTTSOn", "true" },
		{ "ttsInterval", "getPreferenceTTSInterval", "9" }, { "unitsType", "getPreferenceUnitsType", "1" },
		{ "trackAutoSave", "getPreferenceAutoSave", "false" }, { "trackAutoSaveInterval", "getPreferenceTrackAutoSaveInterval", "12" },
		{ "upWindAngle", "getPreferenceUpWindAngle", "40" }, { "downWindAngle", "getPreferenceDownWindAngle", "60" },
		{ "showLayLines", "getPreferenceShowLayLines", "true" }, { "layLinesLength", "getPreferenceLayLinesLength", "20" },
		{ "wptDistance", "getPreferenceWptDist", "30" }, { "simulationLat", "getPreferenceSimulationLat", "43.5" },
		{ "simulationLon", "getPreferenceSimulationLon", "-8.25" }, { "routeStartAfterTTL", "getPreferenceStartRouteAfterTTL", "false" },
		{ "proximityAlerts", "getPreferenceProximityAlertsStatus", "false" }, { "proximityAlertsDistance", "getPreferenceProximityAlertsDistance", "80" },
		{ "generateLegs", "getPreferenceGenerateLegs", "false" }, { "tilesSize", "getPreferenceTilesSize", "250" },
		{ "smoothSeconds", "getPreferenceSmoothSeconds", "8" }, { "smoothVMGSeconds", "getPreferenceSmoothVMGSeconds", "20" },
		{ "recoverBkp", "getPreferenceRecoverBkp", "false" }, { "initValues", "getPreferenceInitValues", "false" },
		{ "initValuesTrack", "getPreferenceInitValuesTrack", "true" }, { "showElevationMetrics", "getPreferenceShowElevationMetrics", "true" },
		{ "weatherType", "getPreferenceWeatherMapType", "1" }, { "mapOrientation", "getPreferenceMapOrientation", "true" },
		{ "pointerType", "getPreferenceMapPositionIcon", "2" }, { "pointerSize", "getPreferenceMapPositionIconSize", "0" } };

	/** Opens the settings screen with the Preferences button, sets the given keys there and returns to the app. */
	private static void changeSettings(TheFastTrackActivity tft, String[][] keys) {
		// The screen is started for a result with request code 0, which the app's return handling
		// is keyed on.
		tft.findViewById(R.id.buttonPref).performClick();
		IntentForResult started = shadowOf(tft).getNextStartedActivityForResult();
		assertEquals(TheFastTrackPreferences.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		// create() is enough to inflate the preferences. Setting a Preference persists it to the
		// default shared preferences, where the activity reads it.
		TheFastTrackPreferences screen = Robolectric.buildActivity(TheFastTrackPreferences.class, started.intent).create().get();
		for (String[] k : keys) {
			Preference p = screen.findPreference(k[0]);
			assertNotNull(k[0], p);
			// The type of the Preference decides how the string is applied. A key of any other
			// type would fail the cast to EditTextPreference.
			if (p instanceof CheckBoxPreference)
				((CheckBoxPreference) p).setChecked(Boolean.parseBoolean(k[2]));
			else if (p instanceof ListPreference)
				((ListPreference) p).setValue(k[2]);
			else
				((EditTextPreference) p).setText(k[2]);
		}
		// The screen sets no result: BACK returns RESULT_CANCELED
		shadowOf(tft).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void preferencesScreenStoresEverySettingAndTheAppAppliesThemOnReturn() throws Exception {
		AppRun.prepare("41.38", "2.17");
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();
		// A leg is added so that switching generateLegs off can be seen clearing the list.
		tft.myLegList.add(new Leg(System.currentTimeMillis(), 41.38, 2.17, 'S', -1));

		changeSettings(tft, KEYS);
		// Read after all are set: trackInterval is only read once autoInterval is off
		for (String[] k : KEYS)
			assertEquals(k[0], k[2], String.valueOf(TheFastTrackActivity.class.getMethod(k[1]).invoke(tft)));
		// keepOn true reaches both the dashboard view and the map view.
		assertTrue(tft.myView.getKeepScreenOn());
		assertTrue(tft.myMapView.getKeepScreenOn());
		assertTrue("legs off clears the legs", tft.myLegList.isEmpty());
		// The simulation position moves the boat to 43.5, -8.25.
		assertEquals(43.5, tft.myBoat.getLatitude(), 1e-4);
		assertEquals(-8.25, tft.myBoat.getLongitude(), 1e-4);
		// ttsInterval is in minutes: 9 × 60000 = 540000 ms, held in a static field of the
		// activity.
		assertEquals(9 * 60000, TheFastTrackActivity.notificationCycle);
		assertEquals(30, tft.mRouteMgr.getDist2Wpt());
		assertEquals(250, tft.mMapViewController.getTilesCacheSize());
		// mapOrientation true makes the map rotatable and sets the overall rotation to ROTATE.
		assertTrue(tft.mMapViewController.isRotable());
		assertEquals(RotationManager.ROTATE, tft.mRotationManager.getOverallPref());
		// The reset removes earlier toasts, so a null latest toast shows the alarm toasted nothing
		// with proximity alerts off.
		ShadowToast.reset();
		tft.mProxAlert.soundAlarm(10);
		assertNull("arrival alarm switched off", ShadowToast.getLatestToast());

		// Simulation off: the simulation panel goes and the boat stops
		changeSettings(tft, new String[][] { { "simulationOn", "", "false" } });
		// Turning simulation off hides the simulation panel and sets the boat's speed to 0.
		assertEquals(View.INVISIBLE, tft.findViewById(R.id.tbSimulation).getVisibility());
		assertEquals(0f, tft.myBoat.getSpeed(), 0f);
	}

	@Test
	public void settingsOutOfRangeOrNotNumbersFallBackToTheLimitsAndDefaults() throws Exception {
		AppRun.prepare("41.38", "2.17");
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();

		// Each value here is either not a number or outside its range.
		changeSettings(tft, new String[][] { { "wptDistance", "", "abc" }, { "tilesSize", "", "0" },
				{ "ttsInterval", "", "5000" }, { "simulationLat", "", "95" }, { "simulationLon", "", "x" } });
		// A non-number waypoint distance becomes 15, and 15 is also written back into the stored
		// preference.
		assertEquals(15, tft.mRouteMgr.getDist2Wpt());
		assertEquals("the clamped value is stored", "15", tft.preferences.getString("wptDistance", null));
		// A tile cache size of 0 becomes 5, and 5000 minutes becomes 1440 (1440 × 60000 ms).
		assertEquals(5, tft.mMapViewController.getTilesCacheSize());
		assertEquals(1440 * 60000, TheFastTrackActivity.notificationCycle);
		// A latitude of 95, beyond 90, and a non-number longitude both end up as 1.
		assertEquals(1, tft.myBoat.getLatitude(), 0);
		assertEquals(1, tft.myBoat.getLongitude(), 0);
	}

	/** Opens the Profile dialog, picks a profile and units and presses OK. */
	private static Dialog chooseProfile(TheFastTrackActivity tft, int profileButton, int unitsButton) {
		// Returns the dialog so a caller can check its radio buttons after OK.
		tft.findViewById(R.id.buttonProfile).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(profileButton).performClick();
		d.findViewById(unitsButton).performClick();
		d.findViewById(R.id.btProfileOK).performClick();
		return d;
	}

	@Test
	public void profileDialogSetsLandOrSeaTheMapAndTheDashboardUnits() throws Exception {
		AppRun.prepare("41.38", "2.17");
		TheFastTrackActivity tft = AppRun.start().get();
		tft.stopThread();
		// The speed is in m/s, so 5 reads 18.0 km/h (5 × 3.6) in metric and 9.7 kt (5 × 1.944)
		// under Hybrid 2.
		tft.myBoat.setSpeed(5);

		chooseProfile(tft, R.id.btProfLand, R.id.btUnitsMetric);
		assertTrue(tft.getPreferenceShowElevationMetrics());
		assertFalse(tft.getPreferenceGenerateLegs());
		assertFalse(tft.getPreferenceShowLayLines());
		assertTrue(tft.getPreferenceMapOrientation());
		assertEquals(1, (int) tft.getPreferenceMapPositionIcon());
		// The land profile stores profile 0 and map type 5; the sea profile stores 1 and 4.
		assertEquals(5, tft.mSharedPreferenceManager.osmMapType);
		assertEquals(0, tft.getSharedPreferences("PrefTFT", 0).getInt("profile", -1));
		assertTrue(tft.mRotationManager.isRotableNow());
		assertEquals("18.0 km/h", tft.myKPIMgr.getKPI(15).getFullValue());
		// KPI 5 switches from metres here to feet under Hybrid 2.
		assertTrue(tft.myKPIMgr.getKPI(5).getFullValue().endsWith(" m"));

		// Hybrid 2 clears the row of the metric button the reopened dialog checked
		Dialog d = chooseProfile(tft, R.id.btProfSea, R.id.btUnitsHybrid2);
		assertFalse(((RadioButton) d.findViewById(R.id.btUnitsMetric)).isChecked());
		assertFalse(tft.getPreferenceShowElevationMetrics());
		assertTrue(tft.getPreferenceGenerateLegs());
		assertTrue(tft.getPreferenceShowLayLines());
		assertFalse(tft.getPreferenceMapOrientation());
		assertEquals(0, (int) tft.getPreferenceMapPositionIcon());
		assertEquals(4, tft.mSharedPreferenceManager.osmMapType);
		assertEquals(1, tft.getSharedPreferences("PrefTFT", 0).getInt("profile", -1));
		assertFalse(tft.mRotationManager.isRotableNow());
		assertEquals("9.7 kt", tft.myKPIMgr.getKPI(15).getFullValue());
		assertTrue(tft.myKPIMgr.getKPI(5).getFullValue().endsWith(" ft"));

		// Land tapped and cancelled; OK on the reopened dialog keeps the sea profile it shows
		tft.findViewById(R.id.buttonProfile).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btProfLand).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btProfileCancel).performClick();
		tft.findViewById(R.id.buttonProfile).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btProfileOK).performClick();
		assertEquals(1, tft.getSharedPreferences("PrefTFT", 0).getInt("profile", -1));
	}
}
