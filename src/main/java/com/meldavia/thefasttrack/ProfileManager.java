/*
 * Holds the chosen profile, land or sea, and the units choice, and shows a dialog to change both.
 * showProfileAlert reloads the saved values, highlights the saved profile and calls setButtons.
 * setButtons preselects the units radio button from the activity's preference and wires taps that
 * only update the profile field and the static unitsType. OK hands those two values to setProfile,
 * which writes a fixed set of preferences, switches the map to the matching OSM style and saves
 * the shared preference manager; Cancel writes nothing. The radio buttons and unitsType are
 * static, so they belong to the most recently opened dialog.
 */
package com.meldavia.thefasttrack;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public final class ProfileManager {
	/**
	 * Profile codes. The units codes below reuse 0 and 1, but the two sets are kept in separate
	 * fields and never compared with each other.
	 */
	public static final int LAND=0;
	public static final int SEA=1;
	public static final int NAUTICAL=0;
	public static final int METRIC=1;
	public static final int IMPERIAL=2;
	public static final int HYBRID1=3;
	public static final int HYBRID2=4;
	private int profile;
	/**
	 * Pending units choice: seeded from the activity preference in setButtons, changed by radio
	 * taps, read by OK.
	 */
	static int unitsType=0;
	static int unitsTypeCurrent;
	static RadioButton btNautic;
	static RadioButton btMetric;
	static RadioButton btImperial;
	static RadioButton btHybrid1;
	static RadioButton btHybrid2;

	public ProfileManager(int _profile) {
		profile = _profile;
	}	
	
	public int getProfile() {
		return profile;
	}
	
	/**
	 * Writes the same six preference keys for both profiles with opposite values, plus units
	 * stored as a string, e.g. SEA with IMPERIAL gives generateLegs true and unitsType "2". Any
	 * _type other than LAND or SEA writes nothing, though the field is still set below.
	 */
	public void setProfile(TheFastTrackActivity _TFT, Context _parentContext, int _type, int _unitsType) {
		SharedPreferences.Editor editor = _TFT.preferences.edit();
		switch(_type) {
		case LAND:
			editor.putBoolean("showElevationMetrics", true);
			editor.putBoolean("generateLegs", false);
			editor.putBoolean("showLayLines", false);
			editor.putBoolean("mapOrientation", true);
			editor.putString("pointerType", "1");
			editor.putString("unitsType", String.valueOf(_unitsType));
			// commit writes the preference file synchronously, so the values are stored before the
			// map and managers react.
			editor.commit();
			_TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_OSM_CYCLING;
			_TFT.mMapViewController.startOSM(false, -1);
			_TFT.mSharedPreferenceManager.mapCartography = Constants.MAP_OSM;
			_TFT.mMapViewController.disableCustomMap();
			_TFT.mSharedPreferenceManager.profile = LAND;
			// Session preference 1 for land, 0 for sea, set before saveValues persists the
			// manager's fields.
			_TFT.mRotationManager.setCurSessionPref(1);
			_TFT.mSharedPreferenceManager.saveValues();

			break;
		case SEA:
			editor.putBoolean("showElevationMetrics", false);
			editor.putBoolean("generateLegs", true);
			editor.putBoolean("showLayLines", true);
			editor.putBoolean("mapOrientation", false);
			editor.putString("pointerType", "0");
			editor.putString("unitsType", String.valueOf(_unitsType));
			editor.commit();

			_TFT.mSharedPreferenceManager.osmMapType = Constants.MAP_OSM_SEA;
			_TFT.mMapViewController.startOSM(false, -1);
			_TFT.mSharedPreferenceManager.mapCartography = Constants.MAP_OSM;
			_TFT.mMapViewController.disableCustomMap();
			_TFT.mSharedPreferenceManager.profile = SEA;
			_TFT.mRotationManager.setCurSessionPref(0);
			_TFT.mSharedPreferenceManager.saveValues();
			break;
		}
		// Assigned for any _type, so getProfile reports it even when the switch matched nothing.
		profile = _type;
	}
	
	public void showProfileAlert(final TheFastTrackActivity _TFT, final Context _parentContext) {
		final Dialog dialog;

		dialog = new Dialog(_parentContext);
		dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.profile_selection);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		_TFT.mSharedPreferenceManager.loadValues();
		// The highlighted profile is the saved one, and OK without a tap keeps it.
		profile = _TFT.mSharedPreferenceManager.profile;
		if(_TFT.mSharedPreferenceManager.profile == SEA) {
			Button btProfSea = (Button) dialog.findViewById(R.id.btProfSea);
			btProfSea.setCompoundDrawablesWithIntrinsicBounds(null, _parentContext.getResources().getDrawable(R.drawable.st_ic_sea_profile_selected), null, null);
		}
		else {
			Button btProfLand = (Button) dialog.findViewById(R.id.btProfLand);
			btProfLand.setCompoundDrawablesWithIntrinsicBounds(null, _parentContext.getResources().getDrawable(R.drawable.st_ic_land_profile_selected), null, null);
		}
		setButtons(dialog, _TFT, _parentContext);
		dialog.show();
	}

	private void setButtons(final Dialog dialog, final TheFastTrackActivity _TFT, final Context _parentContext) {
		btNautic = (RadioButton)dialog.findViewById(R.id.btUnitsNautical);
		btMetric = (RadioButton)dialog.findViewById(R.id.btUnitsMetric);
		btImperial = (RadioButton)dialog.findViewById(R.id.btUnitsImperial);
		btHybrid1 = (RadioButton)dialog.findViewById(R.id.btUnitsHybrid1);
		btHybrid2 = (RadioButton)dialog.findViewById(R.id.btUnitsHybrid2);
		Button btProfLand = (Button) dialog.findViewById(R.id.btProfLand);
		Button btProfSea = (Button) dialog.findViewById(R.id.btProfSea);
		Button btProfileOK = (Button) dialog.findViewById(R.id.btProfileOK);
		Button btProfileCancel = (Button) dialog.findViewById(R.id.btProfileCancel);

		// A stored value outside 0 to 4 checks no button, and that value is kept unless a units
		// button is tapped.
		unitsType = _TFT.getPreferenceUnitsType();
		switch(unitsType) {
		case NAUTICAL:
			btNautic.setChecked(true);
			break;
		case METRIC:
			btMetric.setChecked(true);
			break;
		case IMPERIAL:
			btImperial.setChecked(true);
			break;
		case HYBRID1:
			btHybrid1.setChecked(true);
			break;
		case HYBRID2:
			btHybrid2.setChecked(true);
			break;
		}
		btNautic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Units buttons sit in two rows; a tap in one row clears the other row so only one
				// of the five stays checked.
				unselectRow(2);
				unitsType = NAUTICAL;
			}
		});
		btMetric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectRow(2);
				unitsType = METRIC;
			}
		});
		btImperial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectRow(2);
				unitsType = IMPERIAL;
			}
		});
		btHybrid1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectRow(1);
				unitsType = HYBRID1;
			}
		});
		btHybrid2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectRow(1);
				unitsType = HYBRID2;
			}
		});
		btProfLand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the field changes here; nothing is saved until OK.
				profile = LAND;
				Button btProfSea = (Button) dialog.findViewById(R.id.btProfSea);
				btProfSea.setCompoundDrawablesWithIntrinsicBounds(null, _parentContext.getResources().getDrawable(R.drawable.st_ic_sea_profile), null, null);
				Button btProfLand = (Button) dialog.findViewById(R.id.btProfLand);
				btProfLand.setCompoundDrawablesWithIntrinsicBounds(null, _parentContext.getResources().getDrawable(R.drawable.st_ic_land_profile_selected), null, null);
			}
		});
		btProfSea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profile = SEA;
				Button btProfSea = (Button) dialog.findViewById(R.id.btProfSea);
				btProfSea.setCompoundDrawablesWithIntrinsicBounds(null, _parentContext.getResources().getDrawable(R.drawable.st_ic_sea_profile_selected), null, null);
				Button btProfLand = (Button) dialog.findViewById(R.id.btProfLand);
				btProfLand.setCompoundDrawablesWithIntrinsicBounds(null, _parentContext.getResources().getDrawable(R.drawable.st_ic_land_profile), null, null);
			}
		});
		// Saves the last tapped profile and units, or the preloaded ones if nothing was tapped.
		btProfileOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setProfile(_TFT, _parentContext, profile, unitsType);
				dialog.dismiss();
				_TFT.hideButtonBar();
			}
		});
		// Closes without writing preferences, though a profile tap has already changed the profile
		// field, so getProfile returns that value until the next showProfileAlert reloads it.
		btProfileCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				_TFT.hideButtonBar();
			}
		});

	}
	/**
	 * Row 1 is nautical, metric and imperial; row 2 is the two hybrids; any other number clears
	 * nothing.
	 */
	private static void unselectRow(int _n) {
		switch(_n) {
		case 1:
			btNautic.setChecked(false);
			btMetric.setChecked(false);
			btImperial.setChecked(false);
			break;
		case 2:
			btHybrid1.setChecked(false);
			btHybrid2.setChecked(false);
			break;
		default:
			break;
		}
	}
}
