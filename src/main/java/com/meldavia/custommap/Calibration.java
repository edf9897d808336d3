/*
 * Holds a chart calibration: the map file, four calibration points with pixel and geographic
 * positions, four corner points, the index of the current point and an active flag.
 * writeCalibrationFile saves the four points as text. Each line holds a tag, a 1-based index and
 * two comma-separated numbers, which is the layout NauticalChart.loadChartFileData parses. Pixel
 * lines come first, then location lines.
 */
package com.meldavia.custommap;

import com.meldavia.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Calibration {

	/**
	 * Line tags of the calibration file; NauticalChart declares the same two strings to parse it,
	 * so both pairs must stay equal.
	 */
	public static final String XY_PT          = "MMPXY";
	public static final String LOC_PT         = "MMPLL";
	
	private String mapFileName = "";
	private String calFileName = "";

	/**
	 * setCalPt(ChartPoint[]) can replace this whole array; writeCalibrationFile reads indices 0 to
	 * 3, so a shorter array or a null entry makes it return false.
	 */
	private ChartPoint[] calPt = {new ChartPoint(),new ChartPoint(),new ChartPoint(),new ChartPoint()};
	private ChartPoint[] calCorner = {new ChartPoint(),new ChartPoint(),new ChartPoint(),new ChartPoint()};
	
	private int curCalPt = 0;
	
	private boolean isActive = false;	
	
	public Calibration(String mapFileName){
		this.mapFileName = mapFileName;
		curCalPt = 0;
	}
	
	public String getMapFileName() {
		return mapFileName;
	}
	
	public void setMapFileName(String mapFileName) {
		this.mapFileName = mapFileName;
	}
	
	public String getCalFileName() {
		return calFileName;
	}
	
	public void setCalFileName(String calFileName) {
		this.calFileName = calFileName;
	}
	
	public ChartPoint[] getCalPt() {
		return calPt;
	}
	
	public void setCalPt(ChartPoint[] calPt) {
		this.calPt = calPt;
	}
	
	public ChartPoint getCalPt(int _i) {
		if(_i>=0 && _i < calPt.length)
		    return calPt[_i];
		else
		    return null;
	}
	
	/**
	 * Out-of-range indices are ignored without notice, and the index getters return null for them;
	 * a null point stored here later makes writeCalibrationFile return false.
	 */
	public void setCalPt(ChartPoint _calPt, int _i) {
		if(_i>=0 && _i < calPt.length)
		    calPt[_i]=_calPt;
	}
	
	public ChartPoint getCalCorner(int _i) {
		if(_i>=0 && _i < calCorner.length)
		    return calCorner[_i];
		else
		    return null;
	}
	
	public void setCalCorner(ChartPoint _calPt, int _i) {
		if(_i>=0 && _i < calCorner.length)
		    calCorner[_i]=_calPt;
	}

	public int getCurCalPt() {
		return curCalPt;
	}
	
	public void setCurCalPt(int curCalPt) {
		this.curCalPt = curCalPt;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Writes the calibration points to a ".map" file named after the map file
	 * (without its first character and extension).
	 * 
	 * @return true if the file was written and closed without errors
	 */
	public boolean writeCalibrationFile() {
		FileOutputStream fOut;
		OutputStreamWriter myOutWriter;
		// For "/sdcard/charts/bay.png" this gives "sdcard/charts/bay.map": the first character is
		// dropped and the text after the last dot is replaced. An empty name, or one without a
		// dot, throws here outside the try blocks, so the exception reaches the caller instead of
		// a false result.
		String calMapName = mapFileName.substring(1,
				mapFileName.lastIndexOf(".")).concat(".map");

		try {
			// Opens the file
			File myFile = new File(calMapName);
			// createNewFile returns false when the file already exists; the stream opened next
			// truncates it, so an existing file is overwritten.
			myFile.createNewFile();
			fOut = new FileOutputStream(myFile);
			myOutWriter = new OutputStreamWriter(fOut);
		} catch (Exception e) {
			Log.d("TFT", "Calibration. writeCalibrationFile. Error opening File... "+e.getMessage());
			return false;
		}

		try {
			// Writes the X,Y pixel points
			for (int i=0; i<4;i++) {
				String line = XY_PT+","; 
				// The index is written 1-based as i+1, and loadChartFileData subtracts 1 to get
				// back to the array index.
				line = line.concat(String.valueOf(i+1)).concat(",");
				line = line.concat(String.valueOf(calPt[i].getX())).concat(",");
				line = line.concat(String.valueOf(calPt[i].getY())).concat("\n");
				myOutWriter.append(line);
			}
			
			// Writes the long, lat points
			for (int i=0; i<4;i++) {
				String line = LOC_PT+","; 
				line = line.concat(String.valueOf(i+1)).concat(",");
				// Longitude is written before latitude; loadChartFileData reads column 2 as
				// longitude and column 3 as latitude.
				line = line.concat(String.valueOf(calPt[i].getLoc().getLongitude())).concat(",");
				line = line.concat(String.valueOf(calPt[i].getLoc().getLatitude())).concat("\n");
				myOutWriter.append(line);
			}
		} catch (Exception e) {
			Log.d("TFT", "Calibration. writeCalibrationFile. Error writing File... "+e.getMessage());
			// Closing the writer also closes fOut beneath it; an exception from close is ignored
			// because false is returned either way.
			try { myOutWriter.close(); } catch (Exception e2) { }
			return false;
		}

		try {
			// Closes the File
			myOutWriter.close();
			fOut.close();
		} catch (Exception e) {
			Log.d("TFT", "Calibration. writeCalibrationFile. Error closing File... "+e.getMessage());
			return false;
		}
		return true;
	}
}
