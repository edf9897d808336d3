/*
 * Stores, reads, checks and prunes text files that hold forecast answers, each named by the caller
 * inside a cache directory. No state is kept between calls, and each method catches its own
 * exceptions, logging them and returning false, an empty string or nothing.
 */
package com.meldavia.weather;

import com.meldavia.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class WeatherCache {
	
	// SAVE A PREDICTION TO THE CACHE
	public boolean savePrediction(String _dirName, String _fileName, String _content) {
		boolean saved = false;
		
		Log.d("TFT","WeatherCache. Almacenando fichero en cache" + _dirName + "/" + _fileName);
		try {
			
			File weatherDir = new File(_dirName);
			weatherDir.mkdirs();
			
			File predictionCache = new File(_dirName, _fileName);
			// The file is created if missing; FileOutputStream then truncates it, so an older file
			// with the same name is overwritten, not appended to.
			predictionCache.createNewFile();
			
			FileOutputStream fOut = new FileOutputStream(predictionCache);
			// The writer uses the platform default charset, the same default that loadPrediction
			// reads back with.
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			try {
				myOutWriter.append(_content);
				// If append throws, the file may be left partly written, its stream is closed and
				// the method returns false.
				myOutWriter.close();
				fOut.close();
				// Reached only when the append and both closes succeed.
				saved = true; 
			} catch (Exception e) {
	            Log.d("TFT",e.getMessage());
	            fOut.close();
	        }
		} catch (Exception e) {
             Log.d("TFT",e.getMessage());
        }
		
		return (saved);
	} 

	// LOAD A PREDICTION FROM THE CACHE
	public String loadPrediction(String _dirName, String _fileName) {
		String aBuffer = "";
		Log.d("TFT","WeatherCache. Recuperando fichero de cache" + _dirName + "/" + _fileName);
		File myFile = new File( _dirName + "/" + _fileName);
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(myFile);
			BufferedReader myReader = new BufferedReader(
			        new InputStreamReader(fIn));
			String aDataRow = "";
			 
			while ((aDataRow = myReader.readLine()) != null) {
			        // Every line gets a newline appended, so the result always ends with one and
			        // CRLF line endings come back as LF.
			        aBuffer += aDataRow + "\n";
			}
			myReader.close();
		} catch (Exception e) {
             Log.d("TFT",e.getMessage());
			// fIn is still null when opening failed, and the exception from closing it is
			// swallowed.
			try { fIn.close(); } catch (Exception e2) { }
			return ("");
        }
		Log.d("TFT","WeatherCache. Recuperado!");
		return (aBuffer);
	}
	
	// FLUSH ALL OLD FILES
	
	public void flush(String _dirName, String _patternLeading, String _patternTrailing) {
		Log.d("TFT","WeatherCache. Vaciando de cache" + _dirName + "/" + _patternLeading + "*");
		Log.d("TFT","WeatherCache. Vaciando de cache" + _dirName + "/" + _patternTrailing + "*");
		try {
			File myFile = new File(_dirName);
			myFile.mkdir();
			if (myFile.isDirectory())
			{
			    for (File child : myFile.listFiles()) {
			
			        // A file is removed if its name starts with the leading pattern or does not
			        // end with the trailing one, so only files with other prefixes that end with
			        // the trailing pattern survive.
			        if (child.getName().startsWith(_patternLeading) || !child.getName().endsWith(_patternTrailing)) {
			        	child.delete();
			        }
			        
			    }
			}
			// File.delete removes a directory only when it is empty, so this succeeds only if
			// every child was deleted.
			myFile.delete();
        } catch (Exception e) {
            Log.d("TFT",e.getMessage());
        }
	}
	
	// CHECK IF A PREDICTION EXISTS IN CACHE
	public boolean exists(String _dirName, String _fileName) {
		boolean found = false;
		
		File weatherDir;
		File mFile;
		try {
			
			weatherDir = new File(_dirName);
			// Checking creates the directory as a side effect.
			weatherDir.mkdirs();
			
			mFile = new File(_dirName, _fileName);
			
		} catch (Exception e) {
			Log.d("TFT","WeatherCache. No existe " + _dirName + "/" + _fileName);
			return found;
		}

    	if(!(mFile.exists())) {
    		Log.d("TFT","WeatherCache. No existe " + _dirName + "/" + _fileName);
    	} else {
    		Log.d("TFT","WeatherCache. Existe " + _dirName + "/" + _fileName);
    		found = true;
    	}
    	
    	return found;
	}

}
