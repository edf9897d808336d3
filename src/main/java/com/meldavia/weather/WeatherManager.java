/*
 * Gets an hourly marine forecast for one position and hands it to a WeatherView for display.
 * retrieveWeatherForecast stores the position in lat and lon. It then either parses a cache file
 * named after the position and the current hour, or starts NetworkTask, whose onPostExecute prunes
 * the cache, saves the answer, reads it back and calls setResults. setResults rebuilds the
 * prediction list and station fields from the first day's hourly entries, and the view reads them
 * through the index getters; setResultsError shows the error state instead. onPostExecute reads
 * lat and lon again when it finishes, so its file names follow the latest call.
 */
package com.meldavia.weather;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherManager {
	
	private static final String weatherAPI = "YOUR_WORLDWEATHERONLINE_API_KEY";
	/**
	 * Resolved once, when the class loads, from the external storage root.
	 */
	private static final String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/TheFastTrack/cache" ;
	/**
	 * Error flag for WeatherView.representWeather: false shows the forecast, true the error state.
	 */
	private static final boolean WS_OK = false;
	private static final boolean WS_ERROR = true;
	
	private static final int FULL_NAME = 0;
	private static final int LEADING_NAME = 1;
	private static final int TRAILING_NAME = 2;
	
	private ProgressDialog mProgressDialog;
	private JSONObject results = null;
	
	// structure to hold the results
	List<WeatherPrediction> weatherPredictionList = new ArrayList<WeatherManager.WeatherPrediction>();
	
	// cache to manage files
	WeatherCache myWeatherCache = new WeatherCache(); 
	/**
	 * Used until retrieveWeatherForecast sets them; callWebService and every file name read these
	 * fields.
	 */
	float lat = 1;
	float lon = 1;
	/**
	 * Filled from the first nearest_area entry, and left at their previous values when that array
	 * is empty.
	 */
	public double stationLat=0;
	public double stationLon=0;
	public double stationDistance=0;
	
	Context parentContext;
	
	public WeatherManager(Context _parentContext) {
		parentContext = _parentContext;
		myWeatherCache = new WeatherCache(); 
	}
	
	public void retrieveWeatherForecast(float _lat, float _lon) {
		lat = _lat;  // save lat and lon for later usage
		lon = _lon;
		String fileNameFull = generateFileName(lat, lon, FULL_NAME);
				
		// A cache hit needs a file for this position, cut to one decimal, and for the current
		// hour, so every new hour triggers a new download.
		if (!myWeatherCache.exists(cacheDir,fileNameFull)) { 
			// if no data is available query the web service for a prediction
			callWebService(); 
		} else {
			// if data is available read from cache
			try {
				// loadPrediction returns an empty string when the read fails, and new JSONObject
				// throws on it, which ends in setResultsError.
				setResults(new JSONObject(myWeatherCache.loadPrediction(cacheDir,fileNameFull)));
			} catch (Exception e) {
				Log.d("TFT","WeatherManager. Error pasando a JSON String de fichero " + e.getMessage());
				setResultsError();
			}
		}
	}
	
	public void setResults(JSONObject results) {
		Log.d("TFT","WeatherManager. Set results");
		this.results = results;
		// processJSONResponse only appends, so a new list keeps entries from an earlier answer out
		// of this one.
		weatherPredictionList = new ArrayList<WeatherPrediction>(); // clear previous results
		// If parsing stops on a missing key, the entries added before it stay in the list.
		processJSONResponse(results);  
		
		// once read get a view and show the representation
		WeatherView mWeatherView = new WeatherView(parentContext, this);
		// An answer with no forecast in it, such as the service's error answer, is shown as an error.
		mWeatherView.representWeather(lat,lon,size() > 0 ? WS_OK : WS_ERROR);
		
	}
	
	public void setResultsError() {
		Log.d("TFT","WeatherManager. results Error");
		WeatherView mWeatherView = new WeatherView(parentContext, this);
		mWeatherView.representWeather(lat,lon,WS_ERROR);
	}
	
	public JSONObject getResults() {
		return results;
	}

	public int size() {
		return weatherPredictionList == null ? 0 : weatherPredictionList.size();
	}
	
	public double getStationLat() {
		return stationLat;
	}

	public double getStationLon() {
		return stationLon;
	}

	public double getStationDistance() {
		return stationDistance;
	}
	
	/**
	 * The time text is left-padded with zeros and its last four digits are split as hh:mm: "300"
	 * becomes "0000300" and then "03:00", "0" gives "00:00" and "1500" gives "15:00". An index
	 * past the end gives "99:99".
	 */
	public String getHour(int index) {
		String retVal;
		if (index < weatherPredictionList.size() ) {
			retVal = weatherPredictionList.get(index).hour;
			retVal = "0000".concat(retVal);
			retVal = retVal.substring(retVal.length()-4, retVal.length()-2).
					concat(":").concat(retVal.substring(retVal.length()-2, retVal.length()));
		} else {
			retVal = "99:99";
		}
		return retVal;
	}
	
	public int getHourInt(int index) {
		// Like the other index getters, an index past the end yields 0 instead of throwing.
		return index < weatherPredictionList.size() ? weatherPredictionList.get(index).hourInt : 0;
	}
	
	public int getWindDirDegree(int index) {
		return index < weatherPredictionList.size() ? weatherPredictionList.get(index).windDirDegree : 0;
	}
	
	public int getWindSpeedKmph(int index) {
		return index < weatherPredictionList.size() ? weatherPredictionList.get(index).windSpeedKmph : 0;
	}
	
	public int getPressure(int index) {
		return index < weatherPredictionList.size() ? weatherPredictionList.get(index).pressure : 0;
	}
	
	public int getWeatherCode(int index) {
		return index < weatherPredictionList.size() ? weatherPredictionList.get(index).weatherCode : 0;
	}
	
	// call the WorldWeatherOnline web service
	private void callWebService() {
		Log.d("TFT","WeatherManager. Descargando json...");
		
		String url = com.meldavia.util.HostOverride.url("https://api.worldweatheronline.com/free/v1/marine.ashx?");
		// The position is sent as lat,lon with the comma URL-encoded as %2C, for example
		// q=43.5%2C-8.25.
		url = url + "q=" + String.valueOf(lat);
		url = url + "%2C" + String.valueOf(lon);
		url = url + "&format=json" + "&key=" + weatherAPI;
		
		try {
			NetworkTask mNetworkTask = new NetworkTask ();
            // execute returns at once, and the answer arrives later in onPostExecute on the UI
            // thread, so this method does not wait for the forecast.
            mNetworkTask.execute(url);
        } catch (Exception e) {
            Log.e("TFT","WeatheManager. Call Web Service, Error executing url; "  + e.getMessage());        }
	}
	
	// process the JSON response from the website
	private void processJSONResponse(JSONObject results) {  // process the web site response
		try {
			// A missing key throws JSONException, which is only logged; station fields and entries
			// read before it are kept.
			JSONObject data = results.getJSONObject("data"); // get the data
	
			// get the nearest station data
	        JSONArray nearest_area = data.getJSONArray("nearest_area");
	        
	        if (nearest_area.length() > 0) {
	        	// get only the first area
		        JSONObject areaData = nearest_area.getJSONObject(0);
		        stationDistance = areaData.getDouble("distance_miles");
		        stationLat = areaData.getDouble("latitude");
		        stationLon = areaData.getDouble("longitude");
	        }     

	        
	        // get the weather prediction data
	        JSONArray weather = data.getJSONArray("weather");
	        if (weather.length() > 0) {
	        	// only take into account the first prediction for now
	        	JSONObject currentPredictionDay = weather.getJSONObject(0);
	        	// for each hourly entry add prediction to the list
	        	JSONArray hourly =  currentPredictionDay.getJSONArray("hourly");
	        	for (int i = 0; i < hourly.length(); i++) { 
	        		JSONObject currentResult = hourly.getJSONObject(i);  
	        		WeatherPrediction mWP = new WeatherPrediction();
	        		// time is read both as text for getHour and as a number for getHourInt; if the
	        		// text is not numeric, getInt throws and the loop stops.
	        		mWP.hour = currentResult.getString("time");
	        		mWP.hourInt = currentResult.getInt("time");
	        		mWP.windDirDegree =  currentResult.getInt("winddirDegree");
	        		mWP.windSpeedKmph = currentResult.getInt("windspeedKmph");
	        		mWP.pressure = currentResult.getInt("pressure");
	        		mWP.weatherCode = currentResult.getInt("weatherCode");
	        		weatherPredictionList.add(mWP);
	        	}	        	
	        }     

		} catch (JSONException e) {
            Log.d("OnClickListener", e.getMessage());
        }
	}
	
	// a single hourly prediction
	public class WeatherPrediction {
		/**
		 * Every parsed entry overwrites all six fields, so these defaults never reach the getters.
		 */
		String hour = "99:99";
		int hourInt = 0;
		int windDirDegree = 0;
		int windSpeedKmph = 0;
		int pressure = 0;
		int weatherCode = 0;
	}
	
	// to set the file name
	private String generateFileName (float _lat, float _lon, int _nameType)
	{
		Calendar now = Calendar.getInstance();
		String name = "";
		String YYYY = String.valueOf(now.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based and each field takes two digits, so different times never
		// concatenate to the same digits.
		String MM = String.valueOf(100 + now.get(Calendar.MONTH)).substring(1);
		String DD = String.valueOf(100 + now.get(Calendar.DATE)).substring(1);
		String HH = String.valueOf(100 + now.get(Calendar.HOUR_OF_DAY)).substring(1);	

		// Any other type leaves the name empty.
		switch (_nameType) {
			case FULL_NAME:
				// Latitude and longitude are cut, not rounded, to one decimal, with "." written as
				// "_" and "-" as "m": 43.46 and -3.81 give "43_4m3_8". The ten-digit year, month,
				// day and hour and ".json" follow. LEADING_NAME plus TRAILING_NAME equals this
				// name, which the cache pruning relies on.
				name = StringFormaters.formatFloat(_lat, 1).replace(".", "_").replace("-", "m") +
					   StringFormaters.formatFloat(_lon, 1).replace(".", "_").replace("-", "m") + 
					   YYYY + MM + DD + HH + ".json";
				break;
			case LEADING_NAME:
				name = StringFormaters.formatFloat(_lat, 1).replace(".", "_").replace("-", "m") +
					   StringFormaters.formatFloat(_lon, 1).replace(".", "_").replace("-", "m");
				break; 
			case TRAILING_NAME:
				name = YYYY + MM + DD + HH + ".json";
				break;
		}
		
		return (name);
	}
	
	
	// A background task is created to access the weather web service
    private class NetworkTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
       	 	// Runs on the UI thread before the download; the dialog cannot be cancelled and is
       	 	// dismissed only in onPostExecute.
       	 	mProgressDialog = new ProgressDialog(parentContext);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Downloading! Please wait...!");  
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... uri) {
        	Log.d("TFT","WeatherManager. Accesing Web Service");
        	
        	HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            // An empty string signals failure to onPostExecute; every failure here, a non-200
            // status included, leaves it empty.
            String responseString = "";
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // Decoded with the platform default charset.
                    responseString = out.toString();
                } else {
                    // The body is closed to release the connection before the status is raised as
                    // an exception.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (Exception e1) {
            	Log.d("TFT","WeatherManager. Accesing Web Service failed " + e1.getMessage());
            }
            // Runs after both success and failure, since the catch does not return.
            httpclient.getConnectionManager().shutdown();
            
            return responseString;
        }
         
        @Override
        protected void onPostExecute(String response) {
        	Log.d("TFT","WeatherManager. Web Service finished");
                
            try {
            	mProgressDialog.dismiss();
            } catch (Exception e) {
            	Log.d("TFT","WeatherManager. Error eliminando dialogo de espera " + e.getMessage());
            	// If dismissing fails, nothing more is shown, not even the error view.
            	return;
            }
            
            if ("".equals(response)){   // there has been an error
            	Log.d("TFT","WeatherManager. Error pasando a JSON String de fichero ");
            	setResultsError();
            }
            else {
            	// once the data is retrieved from the web service go on
            	String fileNameFull = generateFileName(lat, lon, FULL_NAME);
				String fileNameLeading = generateFileName(lat, lon, LEADING_NAME);
				String fileNameTrailing = generateFileName(lat, lon, TRAILING_NAME);
            	// Pruning before saving removes older files for this position and any file from
            	// another hour, so after the save the new file is the only one kept for this
            	// position.
            	myWeatherCache.flush(cacheDir, fileNameLeading, fileNameTrailing);
            	myWeatherCache.savePrediction(cacheDir, fileNameFull, response);	            	
            	Log.d("TFT","WeatherManager. Response..." + response);	
            	// once read get a view and show the representation
            	try {
            		// The answer is parsed from the saved file, not from response, so if the save
            		// failed, loadPrediction returns an empty string and the error view is shown.
            		setResults( new JSONObject(myWeatherCache.loadPrediction(cacheDir,fileNameFull)));
            	} catch (Exception e) {
    				Log.d("TFT","WeatherManager. Error pasando a JSON String de fichero " + e.getMessage());
    				setResultsError();
            	}
            }
        }    	
    }
}
