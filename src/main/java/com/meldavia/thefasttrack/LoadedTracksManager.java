/*
 * Keeps a growable list of separately loaded tracks, each held as its own TrackManager, for
 * display alongside the current one. Callers add tracks, fetch them by position, and remove them
 * by position, with a toast message telling the user about each removal.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.widget.Toast;

import com.meldavia.util.Log;

import java.util.ArrayList;
import java.util.List;

/*************************************************************************
 * Clase que gestiona las tracks importadas
 * 
 ************************************************************************/

public class LoadedTracksManager 
{ 
	
	List<TrackManager> listTrackManager = null; //list of tracks loaded to be show over the map
	
	public LoadedTracksManager(){
		listTrackManager = new ArrayList<TrackManager>();

	}
	
	public int size(){return listTrackManager.size();} 
	
	//Gets the trackManager selected
	public TrackManager getTrackManager(int _i){
		// An index outside the list returns null rather than throwing.
		if (_i < listTrackManager.size() && _i >= 0){
			return listTrackManager.get(_i);
		} else return null;
	}
	
	//Adds a new trackManager
	public int addTrackManager (TrackManager _mTM){
		try{	
			listTrackManager.add(_mTM);  
			return 0;
		}catch(Exception e){
			Log.d("TFT", "LoadedTracksManager. addTrackMAnager " + e.getMessage());
			return -1;
		}
	}	
	
	//Remove the trackManager selected
	public int removeTrackManager(int _i, Context _context){	
		// This default name appears in the error toast if the lookup below fails.
		String trkName = "track";
		try{
			// The track is looked up before the range check, so an out-of-range index throws here
			// and leads to the catch, which shows the error toast and returns -1.
			trkName = listTrackManager.get(_i).getName();
			if (_i< listTrackManager.size() && _i >= 0){
				listTrackManager.remove(_i); 
				Toast toast = Toast.makeText(_context.getApplicationContext(), trkName + " " + _context.getString(R.string.st_imported_track_closed), Toast.LENGTH_LONG);
				toast.show();
			} 
			return 0;
		}catch(Exception e){
			Log.d("TFT", "LoadedTracksManager. removeTrackManager " + e.getMessage());
			Toast toast = Toast.makeText(_context.getApplicationContext(), _context.getString(R.string.st_imported_track_close_error) + " " + trkName, Toast.LENGTH_LONG);
			toast.show();
			return -1;
		}
	}	
}
