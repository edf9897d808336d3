package com.meldavia.thefasttrack;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.List;

/**
 * Writes waypoints, legs, track and route as GPX and loads waypoints and routes back through
 * XmlManager. A name without a folder goes into the app folder, with ".gpx" added if missing.
 */
public class FileManager {
	
	Context parentContext;
	String fileName;	// Full path of the file
	
	public FileManager(Context _parentContext, String _fileName, TheFastTrackView _view) {
		parentContext = _parentContext;
		fileName = _fileName;
		// Only a bare name is completed; any name with a slash is used as a path unchanged, and
		// gets no .gpx.
		if (!fileName.contains("/")) {
			if (!fileName.toLowerCase().endsWith(".gpx")) fileName += ".gpx";
			fileName = Environment.getExternalStorageDirectory().getPath() + Constants.APP_DIR + fileName;
		}
	}
	
	public boolean exists() {
		return new File(fileName).exists();
	}
	
	public long length() {
		return new File(fileName).length();
	}
	
	/**
	 * Appends the file's waypoints to _wptList and returns how many were added. With _skipLoaded,
	 * waypoints already in the list (same name and position) are not added again.
	 */
	public int loadWptFile(List<Waypoint> _wptList, Boat _boat, boolean _skipLoaded) {
		List<Waypoint> readList = new XmlManager(parentContext, fileName, _boat).readXml("wpt");
		if (readList == null) return 0;
		int added = 0;
		for (Waypoint wpt : readList) {
			// Waypoints added earlier in this loop are in the list too, so a waypoint repeated
			// within the file is added once.
			if (_skipLoaded && indexOf(_wptList, wpt) >= 0) continue;
			_wptList.add(wpt);
			added++;
		}
		return added;
	}
	
	/**
	 * Appends the route points to _wptList and their indexes in it, in route order, to _rteList.
	 * With _skipLoaded, a point already in the list is reused instead of added. Returns the number
	 * of route points.
	 */
	public int loadRteWptFile(List<Waypoint> _wptList, List<Integer> _rteList, Boat _boat, boolean _skipLoaded) {
		List<Waypoint> readList = new XmlManager(parentContext, fileName, _boat).readXml("rtept");
		if (readList == null) return 0;
		for (Waypoint wpt : readList) {
			// With _skipLoaded, a route passing the same point twice points at one list entry;
			// without it every route point becomes a new entry.
			int idx = _skipLoaded ? indexOf(_wptList, wpt) : -1;
			if (idx < 0) {
				_wptList.add(wpt);
				idx = _wptList.size() - 1;
			}
			_rteList.add(idx);
		}
		// Counts reused points as well, so this can exceed the number of entries added to
		// _wptList.
		return readList.size();
	}
	
	private int indexOf(List<Waypoint> _wptList, Waypoint _wpt) {
		for (int i = 0; i < _wptList.size(); i++) {
			Waypoint wpt = _wptList.get(i);
			// Positions are compared exactly, so a coordinate differing in the last digit makes a
			// different waypoint.
			if (wpt.getName().equals(_wpt.getName()) && wpt.getLatitude() == _wpt.getLatitude()
					&& wpt.getLongitude() == _wpt.getLongitude()) return i;
		}
		return -1;
	}
	
	public boolean saveRoute(List<Waypoint> _wptList, List<Integer> _rteList) {
		// Only the route is written; its points are read from _wptList by index, so every index
		// must fall inside that list.
		return saveFile(_wptList, null, null, _rteList, new Boolean[]{false, false, false, true}, false);
	}
	
	/**
	 * _contents says what to write: waypoints, legs, track, route. Legs are written as waypoints
	 * named "Leg n" at their start, which XmlManager skips on load. An autosave shows no toast.
	 */
	public boolean saveFile(List<Waypoint> _wptList, List<Leg> _legList, List<TrkPt> _trkPtList, 
			List<Integer> _rteList, Boolean[] _contents, boolean _autoSave) {
		String msg = fileName;
		boolean saved = true;
		try {
			File file = new File(fileName);
			file.getParentFile().mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<gpx version=\"1.1\" creator=\"TFT\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
			// _contents must have four non-null entries; a missing one throws and is reported as a
			// failed save.
			if (_contents[0])
				for (Waypoint wpt : _wptList)
					out.write(point("wpt", wpt.getLatitude(), wpt.getLongitude(), "<name>" + TextUtils.htmlEncode(wpt.getName()) + "</name>"));
			if (_contents[1])
				for (int i = 0; i < _legList.size(); i++)
					out.write(point("wpt", _legList.get(i).getStartLatitude(), _legList.get(i).getStartLongitude(), "<name>Leg " + (i + 1) + "</name>"));
			if (_contents[2]) {
				out.write("<trk><trkseg>\n");
				for (TrkPt pt : _trkPtList)
					out.write(point("trkpt", pt.getLatitude(), pt.getLongitude(), "<ele>" + pt.getAltitude() + "</ele><time>"
							+ StringFormaters.milisToDate(pt.getTime(), StringFormaters.TRKPT_TS) + "</time>"));
				out.write("</trkseg></trk>\n");
			}
			// A null route list writes no rte element, even when the route is requested.
			if (_contents[3] && _rteList != null) {
				out.write("<rte>\n");
				for (int idx : _rteList)
					out.write(point("rtept", _wptList.get(idx).getLatitude(), _wptList.get(idx).getLongitude(), 
							"<name>" + TextUtils.htmlEncode(_wptList.get(idx).getName()) + "</name>"));
				out.write("</rte>\n");
			}
			out.write("</gpx>\n");
			out.close();
		} catch (Exception e) {
			Log.d("TFT", "FileManager. saveFile " + e.getMessage());
			msg = "Error: " + e.getMessage();
			saved = false;
		}
		if (!_autoSave) Toast.makeText(parentContext, msg, Toast.LENGTH_LONG).show();
		return saved;
	}
	
	// lat goes first, as XmlManager reads attribute 0 as latitude and 1 as longitude; plain
	// decimals, never exponents
	private String point(String _tag, double _lat, double _lon, String _children) {
		// BigDecimal keeps small values plain: 1.0E-5 is written as 0.00001.
		return "<" + _tag + " lat=\"" + BigDecimal.valueOf(_lat).toPlainString() + "\" lon=\""
				+ BigDecimal.valueOf(_lon).toPlainString() + "\">" + _children + "</" + _tag + ">\n";
	}
}
