/*
 * Holds the app's persisted settings as fields, reads them from the private "PrefTFT" preferences
 * and writes them back. The keys and fallback values match the field initialisers. Until
 * loadValues runs, the fields hold only those defaults. The fields are package-visible or public,
 * so callers change them directly between loadValues and saveValues. saveValues writes back every
 * field that loadValues reads. The preferences are always opened through mTFT; parentContext is
 * stored but not used here.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {

	/**
	 * Each default here is repeated as the fallback in loadValues. Change both together so that a
	 * fresh field and a missing key agree.
	 */
	int KPIVal1 = 1; 
	int KPIVal2 = 0;
	int KPIVal3 = 15;
	int KPIVal4 = 5;
	int KPIVal5 = 22;
	boolean chronoVisible = false;
	int mapKPIVal1 = 1;
	int mapKPIVal2 = 5;
	int mapKPIVal3 = 15;
	int mapKPIVal4 = 17;
	int mapKPIVal5 = 21;
	int mapKPIVal6 = 20;
	int lctKPIVal1 = 15;
	int lctKPIVal2 = 1;
	int lctKPIVal3 = 12;
	int lctKPIVal4 = 13;
	int mapKPIFontSize = 24;

 	public int mapCartography = 3;
	public int osmMapType = 3;
	public String lastCustomMap = "";

	/**
	 * Stored in preferences as a float, so a saved position keeps only single-precision accuracy,
	 * about 7 significant digits, after a round trip.
	 */
	private double boatLatitude = 1; 
	private double boatLongitude = 1;

	boolean startNewsStatus = false;
	boolean showTutorial = true;
	int startNewsRelease = 1;
	boolean exitOk = true;
	int profile = 1;

	/**
	 * -1 is the value used when nothing has been stored yet.
	 */
	public int lctViewType = -1;
	public int lctViewTypeDestination = -1;

	public String downloadedMapName = "";


	Context parentContext;
	TheFastTrackActivity mTFT;

	public SharedPreferenceManager(Context parentContext, TheFastTrackActivity mTFT) {
		this.parentContext = parentContext;
		this.mTFT = mTFT;
	}

	public void loadValues() {
		SharedPreferences settings = mTFT.getSharedPreferences("PrefTFT", Context.MODE_PRIVATE);

		KPIVal1 = settings.getInt("KPIVal1", 1); 
		KPIVal2 = settings.getInt("KPIVal2", 0); 
		KPIVal3 = settings.getInt("KPIVal3", 15); 
		KPIVal4 = settings.getInt("KPIVal4", 5); 
		KPIVal5 = settings.getInt("KPIVal5", 22); 
		chronoVisible = settings.getBoolean("chronoVisible", false);	
		mapKPIVal1 = settings.getInt("mapKPIVal1", 1); 
		mapKPIVal2 = settings.getInt("mapKPIVal2", 5); 
		mapKPIVal3 = settings.getInt("mapKPIVal3", 15); 
		mapKPIVal4 = settings.getInt("mapKPIVal4", 17); 
		mapKPIVal5 = settings.getInt("mapKPIVal5", 21); 
		mapKPIVal6 = settings.getInt("mapKPIVal6", 20); 
		lctKPIVal1 = settings.getInt("lctKPIVal1", 15); 
		lctKPIVal2 = settings.getInt("lctKPIVal2", 1); 
		lctKPIVal3 = settings.getInt("lctKPIVal3", 12); 
		lctKPIVal4 = settings.getInt("lctKPIVal4", 13); 
		mapKPIFontSize = settings.getInt("mapKPIFontSize", 24); 

		mapCartography = settings.getInt("mapCartography", 3);
		osmMapType = settings.getInt("osmMapType", 3);
		// getFloat returns a float that is widened to double, so the precision lost when saving is
		// not recovered here.
		boatLatitude = settings.getFloat("boatLatitude", (float) 1); 
		boatLongitude = settings.getFloat("boatLongitude", (float) 1); 

		// The key differs from the field name; saveValues must keep writing to the same key or the
		// stored value will not be read back.
		startNewsStatus = settings.getBoolean("news_status_26", false);
		startNewsRelease = settings.getInt("startNewsRelease", 1);
		exitOk = settings.getBoolean("exitOk", true);
		profile = settings.getInt("profile", 1);
		showTutorial = settings.getBoolean("showTutorial", true);
		lastCustomMap = settings.getString("lastCustomMap", "");

		lctViewType = settings.getInt("lctViewType", -1);
		lctViewTypeDestination = settings.getInt("lctViewTypeDestination", -1);
		downloadedMapName = settings.getString("downloadedMapName", "");


	}
	
	public void saveValues() {
		SharedPreferences settings;

		settings = (mTFT.getSharedPreferences("PrefTFT", Context.MODE_PRIVATE));
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("KPIVal1", KPIVal1); 
		editor.putInt("KPIVal2", KPIVal2); 
		editor.putInt("KPIVal3", KPIVal3); 
		editor.putInt("KPIVal4", KPIVal4); 
		editor.putInt("KPIVal5", KPIVal5); 
		editor.putBoolean("chronoVisible", chronoVisible);
		editor.putInt("mapKPIVal1", mapKPIVal1); 
		editor.putInt("mapKPIVal2", mapKPIVal2); 
		editor.putInt("mapKPIVal3", mapKPIVal3); 
		editor.putInt("mapKPIVal4", mapKPIVal4); 
		editor.putInt("mapKPIVal5", mapKPIVal5); 
		editor.putInt("mapKPIVal6", mapKPIVal6);
		editor.putInt("lctKPIVal1", lctKPIVal1); 
		editor.putInt("lctKPIVal2", lctKPIVal2); 
		editor.putInt("lctKPIVal3", lctKPIVal3); 
		editor.putInt("lctKPIVal4", lctKPIVal4); 
		editor.putInt("mapKPIFontSize", mapKPIFontSize); 
		editor.putInt("mapCartography", mapCartography);
		editor.putInt("osmMapType", osmMapType);
		editor.putFloat("boatLatitude", (float) boatLatitude);
		editor.putFloat("boatLongitude", (float) boatLongitude);
		editor.putBoolean("news_status_26", startNewsStatus);
		editor.putInt("startNewsRelease", startNewsRelease);
		editor.putBoolean("exitOk", exitOk);	
		editor.putInt("profile", profile);
		editor.putBoolean("showTutorial", showTutorial);
		editor.putString("lastCustomMap", lastCustomMap);

		editor.putInt("lctViewType", lctViewType);
		editor.putInt("lctViewTypeDestination", lctViewTypeDestination);

		editor.putString("downloadedMapName", downloadedMapName);



		// commit applies all the edits together and writes them synchronously on the calling
		// thread.
		editor.commit();

	}
	
	
	
	public void setBoatLatitude(double boatLatitude) {
		this.boatLatitude = boatLatitude;
	}
	
	public void setBoatLongitude(double boatLongitude) {
		this.boatLongitude = boatLongitude;
	}
	
	public double getBoatLatitude() {
		return this.boatLatitude;
	}
	
	public double getBoatLongitude() {
		return this.boatLongitude;
	}

	
}
