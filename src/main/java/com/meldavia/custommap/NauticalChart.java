/*
 * Converts between pixel positions on a chart bitmap and geographic locations, using calibration
 * points read from a text file. The constructor loads the points, derives the calibrated pixel
 * span between points 0 and 2, and computes the geographic top-left and bottom-right corners;
 * status, isValid and isVisible record whether all of this succeeded. Metres-per-pixel scales come
 * from the geographic distances between points 0 and 2. getLocationFromPoint projects from point 0
 * and getPointFromLocation measures from the top-left anchor, so both rely on a successful
 * construction.
 */
package com.meldavia.custommap;

import android.location.Location;

import com.meldavia.thefasttrack.FuncionesNauticas;
import com.meldavia.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class NauticalChart {
	
	/**
	 * Codes returned by loadChartFileData and held in status; ERROR_GENERIC means the file was
	 * opened but had no lines.
	 */
	public static final int OK                    = 0x000;
	public static final int ERROR_GENERIC         = 0x001;
	public static final int ERROR_CALIBRATION     = 0x002;
	public static final int ERROR_NO_CALIBRATION_FILE     = 0x003;
	
	/**
	 * Line tags matching those Calibration writes.
	 */
	public static final String XY_PT          = "MMPXY";
	public static final String LOC_PT         = "MMPLL";	
	
    private Location chartAnchorLoc  = new Location("dummyLocation"); // top-left corner of the chart
	private Location chartInvAnchorLoc = new Location("dummyLocation"); // bottom-right corner of the chart
    /**
     * Filled by loadChartFileData; the calculations here read points 0 and 2 only, treating them
     * as opposite corners with point 2 to the right of and below point 0.
     */
    private ChartPoint[] calPt = {new ChartPoint(),new ChartPoint(),new ChartPoint(),new ChartPoint()};
	
	private Calibration calibration = null;
	
	boolean isVisible   = false;	
	boolean isValid     = false;	
	/**
	 * True only while a Calibration object is attached through setCalibration.
	 */
	boolean isCalibration = false;
	
	/**
	 * The status of the chart: OK when it was constructed without errors
	 * and the calibration data is valid
	 */
	private int status = OK;
	
	private String mapFileName = "";
	private String calFileName = "";
	
	Location bitmapAnchorLocation = new Location("dummyLocation");
    // Chart Size
	private int chartWidthPxl;
	private int chartHeightPxl;
	
	/**
	 * Pixel span from point 0 to point 2, set by the constructor; the scale methods divide by
	 * these, so a zero value gives infinite or NaN results rather than an exception.
	 */
	private int chartCalWidthPxl;
	private int chartCalHeightPxl;
	
	public NauticalChart(String _mapFileName, String _calFileName, int _width, int _height) {
		isCalibration = false;

		chartWidthPxl = _width;
		chartHeightPxl= _height;

		mapFileName = _mapFileName;
		calFileName = _calFileName;
		// Loads the calibration data
		status = loadChartFileData(calFileName);
		
		// Example: point 0 at pixel (100, 50) and point 2 at (900, 650) give a calibrated span of
		// 800 by 600. Status is set to ERROR_CALIBRATION before the checks, so a non-positive span
		// or a failed anchor computation leaves it there.
		if (status == OK){
		    chartCalWidthPxl = calPt[2].x-calPt[0].x;
	 	    chartCalHeightPxl = calPt[2].y-calPt[0].y;
	 	    // Checks Calibration File Data
		    status = ERROR_CALIBRATION;
		    if (chartCalWidthPxl > 0 && chartCalHeightPxl > 0){
				// The anchors must be computed after the spans above, because the scales they use
				// divide by those spans.
				if(setChartAnchorLoc() && setChartInvAnchorLoc()) {
					isValid=true;
					isVisible=true;
					status = OK;
				}    
		    }
		}
	
	}
	
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isCalibration() {
		return isCalibration;
	}

	public String getMapFileName() {
		return mapFileName;
	}
	
	public void setMapFileName(String fileName) {
		mapFileName = fileName;
	}
	
	public String getCalFileName() {
		return calFileName;
	}
	
	public void setCalFileName(String calFileName) {
		this.calFileName = calFileName;
	}
	
	public Calibration getCalibration() {
		return calibration;
	}

	public void setCalibration(Calibration calibration) {
		this.calibration = calibration;
		isCalibration = calibration != null;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Metres per horizontal pixel, measured along the latitude of point 0 between the longitudes
	 * of points 0 and 2; for example 8000 m over 800 calibrated pixels gives 10.
	 */
	public double mtsPerPxlWidth(){
		Location locA0 = new Location("dummyLocation");
		locA0.setLatitude(calPt[0].loc.getLatitude());
		locA0.setLongitude (calPt[0].loc.getLongitude());
		Location locA2 = new Location("dummyLocation");
		locA2.setLatitude(calPt[0].loc.getLatitude());
		locA2.setLongitude (calPt[2].loc.getLongitude());
		double distLat = FuncionesNauticas.adistanceWGS84(locA0,locA2);
		double chartWidthMtrsA = distLat/chartCalWidthPxl;

		return chartWidthMtrsA;
	}

	/**
	 * Metres per vertical pixel, measured along the longitude of point 0 between the latitudes of
	 * points 0 and 2; for example 6000 m over 600 calibrated pixels gives 10.
	 */
	public double mtsPerPxlHeight(){
		Location locA0 = new Location("dummyLocation");
		locA0.setLatitude(calPt[0].loc.getLatitude());
		locA0.setLongitude (calPt[0].loc.getLongitude());
		Location locA2 = new Location("dummyLocation");
		locA2.setLatitude(calPt[2].loc.getLatitude());
		locA2.setLongitude (calPt[0].loc.getLongitude());
		double distLong = FuncionesNauticas.adistanceWGS84(locA0,locA2);
		double chartHeightMtsA = distLong/chartCalHeightPxl;
		return chartHeightMtsA;
	}

	public Location getBitmapAnchorLocation() {
		return bitmapAnchorLocation;
	}

	public void setBitmapAnchorLocation(Location bitmapAnchorLocation) {
		this.bitmapAnchorLocation = bitmapAnchorLocation;
	}
	
	public Location getChartAnchorLoc() {
		return chartAnchorLoc;
	}

	/**
	 *	Estimates the geographic coordinates of the point 0, 0 of the chart
	 *	by linear interpolation between two calibration points and logs them
	 */
	public void logAnchorEstimate(Location _loc,  int pointIndex1, int pointIndex2){
		// The estimate only goes to the log; chartAnchorLoc is left unchanged. Latitude at row 0
		// is extrapolated from the two points: lat1 40.0, lat2 39.9, y1 50 and y2 650 give 40.0 +
		// 50 * 0.1 / 600, about 40.0083. Equal pixel rows or columns make the floating-point
		// divisions infinite or NaN instead of throwing.
		try {
			double diffLatitude =calPt[pointIndex1].loc.getLatitude()-calPt[pointIndex2].loc.getLatitude();
			double diffLatPixel = calPt[pointIndex1].y-calPt[pointIndex2].y;
			double diffLongitude = calPt[pointIndex1].loc.getLongitude()-calPt[pointIndex2].loc.getLongitude();
			double diffLonPixel = calPt[pointIndex2].x-calPt[pointIndex1].x;
			
			Location _loc1 = new Location("dummyLocation");
			_loc1.setLatitude(0);
			_loc1.setLongitude(0);
			_loc1.setLatitude(calPt[pointIndex1].loc.getLatitude()-calPt[pointIndex1].y*diffLatitude/diffLatPixel);
			_loc1.setLongitude(calPt[pointIndex1].loc.getLongitude()-calPt[pointIndex1].x*diffLongitude/diffLonPixel);
			Log.d("TFT","SetChartAnchorLoc Lat, Lon: "+_loc1.getLatitude()+", "+_loc1.getLongitude());
		} catch (Exception e) {
			Log.d("TFT","Nautical Chart. setChartAnchorLoc "+e.getMessage());
		} 

	}
	
	/**
	 *	Estimates the geographic coordinates of the bottom-right corner of the chart
	 *	by linear interpolation between two calibration points
	 */
	public void logInvAnchorEstimate(Location _loc, int pointIndex1, int pointIndex2){
		// Only logged, like logAnchorEstimate; the corner stored by setChartInvAnchorLoc is not
		// altered.
		try {
			double diffLatitude =calPt[pointIndex1].loc.getLatitude()-calPt[pointIndex2].loc.getLatitude();
			double diffLatPixel = calPt[pointIndex1].y-calPt[pointIndex2].y;
			double diffLongitude = calPt[pointIndex1].loc.getLongitude()-calPt[pointIndex2].loc.getLongitude();
			double diffLonPixel = calPt[pointIndex2].x-calPt[pointIndex1].x;
			
			Location _loc1 = new Location("dummyLocation");
			_loc1.setLatitude(0);
			_loc1.setLongitude(0);
			_loc1.setLatitude(calPt[pointIndex2].loc.getLatitude()+(calPt[pointIndex2].y-chartHeightPxl)*diffLatitude/diffLatPixel);
			_loc1.setLongitude(calPt[pointIndex2].loc.getLongitude()+(calPt[pointIndex2].x-chartWidthPxl)*diffLongitude/diffLonPixel);
			Log.d("TFT","SetChartInvAnchorLoc. Lat, Lon: "+chartAnchorLoc.getLatitude()+", "+chartAnchorLoc.getLongitude());
		} catch (Exception e) {
			Log.d("TFT","Nautical Chart. setChartAnchorLoc "+e.getMessage());
		} 
	}

	
	/**
	 *	Evaluates the geographic coordinates of the point 0, 0 of the chart  
	 *
	 */
	public boolean setChartAnchorLoc (){
		try {
			double height=mtsPerPxlHeight();
			double width=mtsPerPxlWidth();
			
			// Example: point 0 at pixel (100, 50), with 10 m per pixel across and 12 m per pixel
			// down, gives 600 m to project north and 1000 m west to reach pixel (0, 0).
			double despLatitude=(calPt[0].y*height);
			double despLongitude=(calPt[0].x*width);

			// A fresh Location replaces the field, so a reference obtained earlier from
			// getChartAnchorLoc keeps the old corner.
			chartAnchorLoc = new Location("dummyLocation");
			chartAnchorLoc.setLatitude(0);
			chartAnchorLoc.setLongitude(0);

			// Projects north and west from the first calibration point
			chartAnchorLoc.setLatitude(FuncionesNauticas.ProyectaLatidud(calPt[0].loc.getLatitude(), calPt[0].loc.getLongitude(), 0.0, despLatitude));
			chartAnchorLoc.setLongitude(FuncionesNauticas.ProyectaLongitud (calPt[0].loc.getLatitude(), calPt[0].loc.getLongitude(), 270.0, despLongitude));
			
			logAnchorEstimate(chartAnchorLoc,0,2);

			Log.d("CustomMaps","MtsXPxl w,h: "+width+","+height+" Width, Height; "+chartCalWidthPxl+","+chartCalHeightPxl+" Lat, Lon: "+chartAnchorLoc.getLatitude()+chartAnchorLoc.getLongitude());
		} catch (Exception e) {
			Log.d("TFT","Nautical Chart. setChartAnchorLoc "+e.getMessage());
			// A false result leaves the constructor's status at ERROR_CALIBRATION.
			return false;
		} 
		return true;
	}
	
	public Location getChartInvAnchorLoc() {
		return chartInvAnchorLoc;
	}
	
	/**
	 *	Evaluates the geographic coordinates of the bottom-right corner of the chart  
	 *
	 */
	public boolean setChartInvAnchorLoc (){
		try {
			// These are the distances from point 2 to the bottom and right edges. On a chart 1000
			// wide and 800 high, with point 2 at (900, 700) and scales of 10 m across and 12 m
			// down per pixel, they are 1200 m south and 1000 m east.
			double despLatitude=((chartHeightPxl-calPt[2].y)*mtsPerPxlHeight());
			double despLongitude=((chartWidthPxl-calPt[2].x)*mtsPerPxlWidth());
			chartInvAnchorLoc = new Location("dummyLocation");
			chartInvAnchorLoc.setLatitude(0);
			chartInvAnchorLoc.setLongitude(0);

			// Projects south and east from the third calibration point
			chartInvAnchorLoc.setLatitude(FuncionesNauticas.ProyectaLatidud(calPt[2].loc.getLatitude(),calPt[2].loc.getLongitude(), 180.0, despLatitude));
			chartInvAnchorLoc.setLongitude(FuncionesNauticas.ProyectaLongitud (calPt[2].loc.getLatitude(),calPt[2].loc.getLongitude(), 90.0, despLongitude));

			logInvAnchorEstimate(chartInvAnchorLoc,0,2);
			Log.d("CustomMaps"," chartInvAnchorLoc Lat, Lon: "+chartInvAnchorLoc.getLatitude()+chartInvAnchorLoc.getLongitude());

		} catch (Exception e) {
			Log.d("TFT","Nautical Chart. setChartInvAnchorLoc "+e.getMessage());
			return false;
		} 
		return true;
	}
	
	public Location getLocationFromPoint(int _x, int _y){
		Location mLoc = new Location("dummyLocation");
		
		double height=mtsPerPxlHeight();
		double width=mtsPerPxlWidth();
		// Offsets run from the pixel to point 0, so a pixel left of or above point 0 gives a
		// positive distance west or north. For pixel (60, 50), with point 0 at (100, 50) and 10 m
		// per pixel, that is 400 m west and 0 m north. A pixel right of or below point 0 gives a
		// negative distance along the same bearing.
		double despLatitude=((calPt[0].y-_y)*height);
		double despLongitude=((calPt[0].x-_x)*width);
		
		mLoc.setLatitude(FuncionesNauticas.ProyectaLatidud(calPt[0].loc.getLatitude(), calPt[0].loc.getLongitude(), 0.0, despLatitude));
		mLoc.setLongitude(FuncionesNauticas.ProyectaLongitud (calPt[0].loc.getLatitude(), calPt[0].loc.getLongitude(), 270.0, despLongitude));

		Log.d("TFT","Custom Maps MtsXPxl w,h: "+width+","+height+" Width, Height; "+chartCalWidthPxl+","+chartCalHeightPxl+" Lat, Lon: "+mLoc.getLatitude()+mLoc.getLongitude());

		return mLoc;
	}
	
	public int[] getPointFromLocation(Location _loc){
		int mCoords[] =new int[2];
		double latLoc = _loc.getLatitude();
		double lonLoc = _loc.getLongitude();

		// The longitude offset is measured along the anchor's latitude, from the top-left anchor
		// to a point at the target longitude.
		Location refLongitude = new Location("dummyLocation");
		refLongitude.setLatitude(chartAnchorLoc.getLatitude());
		refLongitude.setLongitude(lonLoc);
		// The distance is truncated to whole metres. Location.bearingTo is negative for points
		// west of the anchor, which makes the offset negative.
		float dLongitude = (int) FuncionesNauticas.adistanceWGS84(refLongitude, chartAnchorLoc);
		float bearingLong = chartAnchorLoc.bearingTo(refLongitude); 		
		if (bearingLong < 0) dLongitude*=-1;
		
		Location refLatitude = new Location("dummyLocation");
		refLatitude.setLatitude(latLoc);
		refLatitude.setLongitude(chartAnchorLoc.getLongitude());
		// A target north of the anchor has a bearing below 90, near 0, so its offset turns
		// negative; targets to the south, near 180, stay positive because pixel rows grow
		// downward.
		float dLatitude = (int) FuncionesNauticas.adistanceWGS84(refLatitude, chartAnchorLoc);
		float bearingLatitude = chartAnchorLoc.bearingTo(refLatitude); 		
		if (bearingLatitude < 90) dLatitude*=-1;

		// Example: 2000 m east and 1500 m south of the anchor, at 10 and 12 m per pixel, give
		// pixel (200, 125). Negative results are clamped to 0, but there is no upper clamp, so a
		// location past the bottom-right corner yields coordinates beyond chartWidthPxl or
		// chartHeightPxl.
		mCoords[0] = (int) (dLongitude/mtsPerPxlWidth());
		mCoords[1] = (int) (dLatitude/mtsPerPxlHeight());
		if (mCoords[0] <0) mCoords[0] = 0;
		if (mCoords[1] <0) mCoords[1] = 0;

		return mCoords;
	}
	
	/**
	 * Reads the calibration points from the calibration file
	 * 
	 * @param csvFile
	 *            path of the calibration file
	 * @return OK, ERROR_GENERIC if the file has no lines,
	 *         ERROR_NO_CALIBRATION_FILE if it does not exist or
	 *         ERROR_CALIBRATION on read errors or a bad point line
	 */
	public int loadChartFileData(String csvFile) {

		// Starts at ERROR_GENERIC and becomes OK once any line is read, including lines with
		// neither tag, so only a readable file with no lines returns ERROR_GENERIC.
		int retVal=ERROR_GENERIC;
		
		BufferedReader br = null;
		String line = "";
		String cvsSplitBy = "\\,";

		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					csvFile), "UTF8"));

			// Points absent from the file keep their earlier values in calPt. Calling this again
			// after construction changes calPt only; the spans and anchors are not recomputed.
			while ((line = br.readLine()) != null) {
				// use comma as separator
				if (line.startsWith(XY_PT)){
					String[] xyPtDesc = line.split(cvsSplitBy);
					// Indices in the file are 1-based; a value outside 1 to 4, a missing column or
					// a non-numeric field is reported as ERROR_CALIBRATION.
					int idx = Integer.valueOf(xyPtDesc[1])-1;
					calPt[idx].x = Integer.valueOf(xyPtDesc[2]);
					calPt[idx].y = Integer.valueOf(xyPtDesc[3]);
				}
				if (line.startsWith(LOC_PT)){
					String[] xyLocDesc = line.split(cvsSplitBy);
					int idx = Integer.valueOf(xyLocDesc[1])-1;
					// Values pass through Float.valueOf, so they keep only float precision before
					// being widened to double.
					calPt[idx].loc.setLatitude( Float.valueOf(xyLocDesc[3]));
					calPt[idx].loc.setLongitude (Float.valueOf(xyLocDesc[2]));
					
				}
				retVal=OK;
			}
				
		} catch (FileNotFoundException e) {
			retVal = ERROR_NO_CALIBRATION_FILE;
			e.printStackTrace();
		} catch (IOException e) {
			retVal = ERROR_CALIBRATION;
			e.printStackTrace();
		} catch (RuntimeException e) {
			retVal = ERROR_CALIBRATION;
			e.printStackTrace();
		} finally {
			// A failure on close overrides any earlier result, including OK.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					retVal = ERROR_CALIBRATION;
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}
	
	public int getChartWidthPxl() {
		return chartWidthPxl;
	}

	public void setChartWidthPxl(int chartWidthPxl) {
		this.chartWidthPxl = chartWidthPxl;
	}

	public int getChartHeightPxl() {
		return chartHeightPxl;
	}

	public void setChartHeightPxl(int chartHeightPxl) {
		this.chartHeightPxl = chartHeightPxl;
	}

	public int getChartCalWidthPxl() {
		return chartCalWidthPxl;
	}

	public void setChartCalWidthPxl(int chartCalWidthPxl) {
		this.chartCalWidthPxl = chartCalWidthPxl;
	}

	public int getChartCalHeightPxl() {
		return chartCalHeightPxl;
	}

	public void setChartCalHeightPxl(int chartCalHeightPxl) {
		this.chartCalHeightPxl = chartCalHeightPxl;
	}
	
}
