/*
 * Turns a bounding box given as left, down, right, up degrees into a list of slippy-map tiles,
 * asks the user for a map name, and hands the tiles to a background GetXMLTask. download drives
 * the flow: tilesSelection walks zoom levels from 1 upward and fills tileList and inferredMaxZoom,
 * then showDownloadMap shows those results. Only the dialog's OK button calls performDownload,
 * which reads the same tileList field. deg2num and num2deg convert between degrees and tile
 * numbers in opposite directions and are used to size each zoom's tile rectangle and each tile's
 * bounds.
 */
package com.meldavia.downloadmap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DownloadMap {

	public final static String INFO_FILE = "info.txt";
	public final static String LOCAL_URL = "http://127.0.0.1";

	TheFastTrackActivity mTFT;

	Context parentContext;
	String urlPattern, domainPattern;
	int mapSource, maxZoom;
	String fileExtension;
	String mapName = "";
	/**
	 * When true, the name dialog shows mapName pre-filled and disabled, so the download is stored
	 * under that fixed name.
	 */
	boolean isExtensionMap = false;
	ProgressDialog progressDialog;
	/**
	 * Cap on tiles summed across zooms; the zoom loop stops at the first zoom whose rectangle
	 * would bring the total to 600 or more.
	 */
	static final int MAX_TILES = 600;
	/**
	 * Deepest zoom actually added to tileList; it stays 0 if even zoom 1 would reach the cap. It
	 * is shown in the dialog and passed to the task.
	 */
	int inferredMaxZoom = 0;

	/**
	 * Filled by download and read later by performDownload when OK is pressed, so a second
	 * download call before OK replaces the tiles that will be fetched.
	 */
	List<Triplet> tileList = null;

	public DownloadMap(TheFastTrackActivity _mTFT, Context _parentContext, int _mapSource,
			String[] _urlPattern, String[] _domainPattern, int _maxZoom,
			String _fileExtension, String _mapName) {

		mTFT = _mTFT;
		parentContext = _parentContext;
		mapSource = _mapSource;
		urlPattern = getOption(_urlPattern);
		domainPattern = getOption(_domainPattern);
		maxZoom = _maxZoom;
		fileExtension = _fileExtension;
		mapName = _mapName;

		if (mapName != "")
			isExtensionMap = true;
	}

	/**
	 * Picks one entry uniformly at random; a single-entry array always yields that entry, and an
	 * empty array makes nextInt throw IllegalArgumentException.
	 */
	protected String getOption(String[] options) {
		Random random = new Random();
		return options[random.nextInt(options.length)];
	}

	/**
	 * Web Mercator tile formula: x comes from longitude and y from latitude, each scaled by 2^zoom
	 * and truncated. Example at zoom 1 (n = 2): lat 0, lon 0 gives x = 180/360*2 = 1 and y = (1 -
	 * ln(1)/pi)/2*2 = 1, so tile (1, 1).
	 */
	private int[] deg2num(double lat_deg, double lon_deg, int zoom) {
		double lat_rad = Math.toRadians(lat_deg);
		double n = Math.pow(2.0, zoom);
		int xtile = (int) ((lon_deg + 180) / 360 * n);
		int ytile = (int) ((1 - (Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) / Math.PI)) / 2 * n);
		int[] retVal = { xtile, ytile };
		return retVal;
	}

	/**
	 * Gives a tile's north-west corner; passing x+1, y+1 gives the south-east corner. The result
	 * holds latitude first, then longitude.
	 */
	private double[] num2deg(int xtile, int ytile, int zoom) {
		double n = Math.pow(2.0, zoom);
		double lon_deg = ((double) xtile) / n * 360.0 - 180.0;
		double lat_rad = Math.atan(Math.sinh(Math.PI * (1 - 2 * ytile / n)));
		double lat_deg = Math.toDegrees(lat_rad);
		double[] retVal = { lat_deg, lon_deg };
		return retVal;
	}

	private int[] getTileRange(double[] polygon, int zoom) {
		// return format is OSM x,y style: x_left,x_right,y_top,y_bottom
		double xm = polygon[0];
		double xmx = polygon[2];
		double ym = polygon[1];
		double ymx = polygon[3];
		// do tile conversion where "left,down,right,up" becomes
		// "x_left,y_top,x_right,y_bottom"
		int[] starting = deg2num(ymx, xm, zoom);
		int[] ending = deg2num(ym, xmx, zoom);
		int[] x_range = { starting[0], ending[0] };
		int[] y_range = { starting[1], ending[1] };
		int[] retVal = { x_range[0], x_range[1], y_range[0], y_range[1] };
		return retVal;
	}

	private double[] getTileASpolygon(int x, int y, int z) {
		// return the bounds of a given tile as a polygon of "left,down,right,up"
		// this function is basically backwards from getting tile ranges
		// so we have to convert the result
		double[] nw = num2deg(x, y, z);
		double[] se = num2deg(x + 1, y + 1, z);
		// returns nw north lat and west longitude, se south lat and east
		// longitude
		double xm = nw[1]; // west
		double xmx = se[1]; // east
		double ym = se[0]; // south
		double ymx = nw[0]; // north
		// so we pass west,south,east,north (or left,down,right,up)
		double[] retVal = { xm, ym, xmx, ymx };
		return retVal;
	}

	private boolean doesTileIntersects(int x, int y, int z, double[] polygon) {
		boolean intersects = true;
		// Below zoom 10, every tile in the range counts as intersecting without a test.
		if (z >= 10) {

			// Bounding-box overlap test: the tile is rejected only if it lies wholly west, east,
			// north or south of the polygon.
			double[] tile = getTileASpolygon(x, y, z);
			// left,down,right,up
			if (tile[2] < polygon[0] || tile[0] > polygon[2]
					|| tile[1] > polygon[3] || tile[3] < polygon[1]) {
				intersects = false;
				Log.d("TFT",
						"DownloadManager. doesTileIntersects FALSE Z:" + z + " x:"
								+ x + " y:" + y + "polygon: " + polygon[0] + ","
								+ polygon[1] + "," + polygon[2] + ","
								+ polygon[3] + ",tile: " + tile[0] + ","
								+ tile[1] + "," + tile[2] + "," + tile[3]);
			}
		}
		return intersects;
	}

	private List<Triplet> tilesSelection (double[] polygon){
		// takes polygon and gives a list of x,y,zoom offsets
		List<Triplet> tileList = new ArrayList<Triplet>();

		int count = 0;
		Log.d("TFT", "Download Manager. Tiles Selection");
		// Zooms are visited from 1 up to maxZoom, so the cap cuts off the deepest levels and keeps
		// the coarse ones.
		for (int z = 1; z <= maxZoom; z++) {

			int[] ranges = getTileRange(polygon, z);
			int[] x_range = { ranges[0], ranges[1] };
			int[] y_range = { ranges[2], ranges[3] };

			int y_range_first = y_range[0], y_range_last = y_range[1];

			// check total tiles to make sure no zooms with bazillion tiles
			// also to inform user of what's being tried to download

			int nextZoomTilesNum = (y_range_last - y_range_first + 1) * (x_range[1] - x_range[0] + 1) ;
			// The check uses the full rectangle count, while count grows only by intersecting
			// tiles. Example: with 590 tiles already selected and a 3 by 4 range at this zoom, 590
			// + 12 = 602 >= 600, so this zoom is skipped entirely and inferredMaxZoom becomes z -
			// 1.
			inferredMaxZoom = z;
			if (count + nextZoomTilesNum >= MAX_TILES) {
				inferredMaxZoom = z - 1;
				break;
			}

			// Both range ends are inclusive, hence the + 1 bounds.
			for (int y = y_range_first; y < y_range_last + 1; y++) {
				for (int x = x_range[0]; x < x_range[1] + 1; x++) {
					if (doesTileIntersects(x, y, z, polygon)) {
						count++;
						Log.d("TFT", "Download Manager Tiles Z:" + z + " x:"
								+ x + " y:" + y);
						tileList.add(new Triplet(x, y, z));
					}
				}
			}
		}

		Log.d("TFT", "Download Manager Tiles Selection. Tiles Selected: " + count);

		return tileList;
	}

	/**
	 * coords must hold four values in left, down, right, up order (west lon, south lat, east lon,
	 * north lat); fetching starts only if the user confirms the dialog shown at the end.
	 */
	public void download(double[] coords) {

		Log.d("TFT", "Download Manager download. coords Left, Down, Right, Up: "+coords[0]+","+coords[1]+","+coords[2]+","+coords[3]);

		tileList = tilesSelection(coords);

		showDownloadMap();
	}

	/**
	 * The mapName parameter is the text from the dialog; it shadows the field and, for
	 * non-extension maps, is whatever the user typed.
	 */
	private void performDownload(String mapName){
		// starts the background task that downloads the selected tiles

		progressDialog = new ProgressDialog(parentContext);
		progressDialog.setTitle("In progress...");
		progressDialog.setMessage("Loading...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();

		// inferredMaxZoom, not maxZoom, is passed on, so the task gets the deepest zoom that made
		// it into tileList.
		GetXMLTask task = new GetXMLTask(mTFT, mapSource, mapName,
				urlPattern, domainPattern, progressDialog,
				fileExtension, inferredMaxZoom,
				isExtensionMap);

		// AsyncTask.execute runs doInBackground off the UI thread; from here the task uses
		// progressDialog and dismisses it when done.
		task.execute(tileList.toArray(new Triplet[tileList.size()]));

	}



	private void showDownloadMap(){

		final Dialog mDialog = new Dialog(mTFT);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.alert_dialog_save_map);
		mDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		//Map Source Name
		TextView tvMapSourceName = (TextView) mDialog.findViewById(R.id.tvMapSourceName);
		String strMapSpurce = "";
		// Only the cycling source gets its own label; every other mapSource value is shown with
		// the default label.
		switch(mapSource){
		case Constants.MAP_OSM_CYCLING:
			strMapSpurce = "Open Cycle Maps";
			break;
		default:
			strMapSpurce = "Open Street Maps";
		}
		tvMapSourceName.setText(strMapSpurce);

        //Max Zoom
        TextView tvMaxZoom = (TextView) mDialog.findViewById(R.id.tvMaxZoom);
        tvMaxZoom.setText(String.valueOf(inferredMaxZoom)+" of 16");

        //Map Name
        final EditText etMapName = (EditText) mDialog.findViewById(R.id.etMapName);
        // For extension maps the name is fixed; otherwise the field starts empty and stays
        // editable.
        if(isExtensionMap){
        	etMapName.setText(mapName);
        	etMapName.setEnabled(false);
        }

		Button saveMapOk = (Button) mDialog.findViewById(R.id.bt_save_map_ok);
        saveMapOk.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
        		// An empty name keeps the dialog open and shows a toast; a non-empty name starts
        		// the download and closes the dialog.
        		if(etMapName.getText().length()>0){
        			performDownload(etMapName.getText().toString());
        			mDialog.dismiss();
        		}else{
        			Toast.makeText(parentContext.getApplicationContext(), "Type a Map name", Toast.LENGTH_SHORT).show();
        		}
            }
        });

        Button saveMapCancel = (Button) mDialog.findViewById(R.id.bt_save_map_cancel);
        saveMapCancel.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	Toast.makeText(parentContext.getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();
        		mDialog.cancel();
            }
        });


        mDialog.show();
	}
}
