package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TheFastTrackPreferencesTest {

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

	@Test
	public void screenStoresEachKeyInTheTypeItsGetterReads() throws Exception {
		TheFastTrackPreferences screen = Robolectric.buildActivity(TheFastTrackPreferences.class).create().get();
		TheFastTrackActivity tft = new TheFastTrackActivity();
		tft.preferences = PreferenceManager.getDefaultSharedPreferences(screen);
		for (String[] k : KEYS) {
			Preference p = screen.findPreference(k[0]);
			assertNotNull(k[0], p);
			if (p instanceof CheckBoxPreference)
				((CheckBoxPreference) p).setChecked(Boolean.parseBoolean(k[2]));
			else if (p instanceof ListPreference)
				((ListPreference) p).setValue(k[2]);
			else
				((EditTextPreference) p).setText(k[2]);
		}
		// Read after all are set: trackInterval is only read once autoInterval is off
		for (String[] k : KEYS)
			assertEquals(k[0], k[2], String.valueOf(TheFastTrackActivity.class.getMethod(k[1]).invoke(tft)));
	}
}
