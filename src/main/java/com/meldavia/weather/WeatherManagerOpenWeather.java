/*
 * Gets a weather forecast for a position and shows it in a WeatherViewOpenWeather dialog. The
 * forecast comes from a JSON file cached on external storage for the current hour or, if there is
 * none, from the OpenWeatherMap forecast endpoint through a background NetworkTask.
 * retrieveWeatherForecast stores the position in lat and lon, which generateFileName and
 * calculateStationDistance read later, so it must run before any result arrives. Both paths end in
 * setResults, which parses the JSON into WeatherPrediction entries and station fields, or in
 * setResultsError. The view reads results back through size and the index-based getters, which
 * return default values for indexes past the list.
 */
package com.meldavia.weather;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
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

/**
 * This class retrieves, saves and returns weather forecast data from the OpenWeatherMap forecast service in the location provided
 * Retrieved information (one single result) is saved with location and date-hour name in the TheFastTrack/cache directory on external storage,
 * and shown in a WeatherViewOpenWeather dialog
 */

public class WeatherManagerOpenWeather {

    private static final String weatherAPI = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * Built once when the class loads, from the external storage root at that moment.
     */
    private static final String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/TheFastTrack/cache";
    private static final int LEADING_NAME = 1;
    private static final int TRAILING_NAME = 2;
    private static final int FULL_NAME = 0;
    /**
     * These are passed as the errorWS flag of representWeather, so true means the error view and
     * false means a forecast to show.
     */
    private static final boolean WS_OK = false;
    private static final boolean WS_ERROR = true;

    /**
     * Null until the first setResults call; setResultsError leaves the previous value untouched.
     */
    private JSONObject results = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of NetworkTask.
     */
    private ProgressDialog mProgressDialog;
    Context parentContext;

    /**
     * Replaced by a new list on each setResults call, so entries from an earlier forecast never
     * mix with a new one.
     */
    List<WeatherPrediction> weatherPredictionList = new ArrayList<WeatherPrediction>();
    WeatherCache myWeatherCache = new WeatherCache();

    /**
     * Both hold 1 until retrieveWeatherForecast stores a position. onPostExecute reads them again
     * to name the cache file, so the file name uses whatever values they hold when the download
     * finishes.
     */
    float lat = 1;
    float lon = 1;
    /**
     * Filled by processJSONResponse from the "city" object of the response; they keep their old
     * values if parsing stops before reaching them.
     */
    public double stationLat = 0;
    public double stationLon = 0;
    public double stationDistance = 0;
    public String stationName = "";

    public WeatherManagerOpenWeather(Context _parentContext){
        parentContext = _parentContext;
        myWeatherCache = new WeatherCache();
    }

    /**
     * A cache hit parses and shows the forecast at once on the calling thread. A miss returns
     * straight away, and the dialog appears later when NetworkTask finishes.
     */
    public void retrieveWeatherForecast(float _lat, float _lon) {

        lat = _lat;
        lon = _lon;

        // the full file name identifies the cached forecast for this location and hour
        String fileNameFull = generateFileName(lat, lon, FULL_NAME);

        if (!myWeatherCache.exists(cacheDir, fileNameFull)){
            callWebService();
        }
        else{
            try {
                // A cached file that is not valid JSON, or any exception while parsing or showing
                // it, falls through to the error dialog.
                setResults ( new JSONObject(myWeatherCache.loadPrediction(cacheDir, fileNameFull)));
            }
            catch (Exception e){
                Log.d("TFT", "WeatherManager. Error pasando a JSON String de fichero " + e.getMessage());
                setResultsError();
            }
        }
    }

    /**
     * Public so that cached and downloaded JSON share one route: it resets the list, fills it and
     * the station fields, then opens the view, which reads them back through this object.
     */
    public void setResults(JSONObject results){
        Log.d("TFT", "WeatherManager. Set results");
        this.results = results;
        weatherPredictionList = new ArrayList<WeatherPrediction>();
        processJSONResponse(results);
        WeatherViewOpenWeather mWeatherView = new WeatherViewOpenWeather(parentContext, this);
        // An answer with no forecast in it is shown as an error.
        mWeatherView.representWeather(lat, lon, size() > 0 ? WS_OK : WS_ERROR);
    }

    public void setResultsError(){
        Log.d("TFT", "WeatherManager. results Error");
        WeatherViewOpenWeather mWeatherView = new WeatherViewOpenWeather(parentContext, this);
        mWeatherView.representWeather(lat, lon, WS_ERROR);
    }

    public JSONObject getResults(){
        return results;
    }

    public int size(){
        // Guards against a null list so the view can ask for the count before any forecast is
        // parsed.
        return weatherPredictionList==null?0:weatherPredictionList.size();
    }

    public double getStationLat(){
        return stationLat;
    }

    public double getStationLon(){
        return stationLon;
    }

    public double getStationDistance(){
        return stationDistance;
    }

    public String getStationName(){
        return stationName;
    }

    /**
     * Location.distanceTo gives metres, which are scaled to nautical miles, so 1852 m gives about
     * 1.0 NM. It reads both the boat position and the station fields, so processJSONResponse sets
     * the station coordinates before calling it.
     */
    public double calculateStationDistance(){
        Location boatLoc = new Location("dummyLocation");
        boatLoc.setLatitude(lat);
        boatLoc.setLongitude(lon);
        Location estationLoc = new Location("dummyLocation");
        estationLoc.setLatitude(stationLat);
        estationLoc.setLongitude(stationLon);
        return boatLoc.distanceTo(estationLoc) * 0.000539956803; // in NM
    }

    /**
     * Left-pads the stored hour to four digits and splits it: "0900" becomes "00000900",
     * substring(4,6) gives "09" and substring(6,8) gives "00", so the result is "09:00 (day)". An
     * index past the end returns "99:99".
     */
    public String getHour(int i){
        if (i < weatherPredictionList.size()) {
            String retVal = weatherPredictionList.get(i).hour;
            retVal = "0000".concat(retVal);
            retVal = retVal.substring(retVal.length()-4, retVal.length()-2).concat(":").concat(retVal.substring(retVal.length()-2, retVal.length())).concat(" (").concat(weatherPredictionList.get(i).day).concat(")");
            return retVal;
        }
        else
            return "99:99";
    }

    public int getHourInt(int i){
        // hourInt is the HHMM number, for example 900 for "0900"; 0 is returned past the end of
        // the list.
        if (i < weatherPredictionList.size())
            return weatherPredictionList.get(i).hourInt;
        else
            return 0;
    }

    public int getWindDirDegree(int i){
        if (i < weatherPredictionList.size())
            return weatherPredictionList.get(i).windDirDegree;
        else
            return 0;
    }

    public int getWindSpeedKmph(int i){
        if (i < weatherPredictionList.size())
            return weatherPredictionList.get(i).windSpeedKmph;
        else
            return 0;
    }

    public int getPressure(int i){
        if (i < weatherPredictionList.size())
            return weatherPredictionList.get(i).pressure;
        else
            return 0;
    }

    public double getTemp(int i){
        if (i < weatherPredictionList.size())
            return weatherPredictionList.get(i).temp;
        else
            return 0;
    }

    public int getWeatherCode(int i){
        if (i < weatherPredictionList.size())
            return weatherPredictionList.get(i).weatherCode;
        else
            return 0;
    }

    /**
     * An entry is added to the list only after every field has been parsed. A slot with a missing
     * field is therefore dropped, together with every slot after it.
     */
    public class WeatherPrediction{
        String hour = "99:99";
        int hourInt = 0;
        String day = "99";
        int windDirDegree = 0;
        int windSpeedKmph = 0;
        int pressure = 0;
        int weatherCode = 0;
        double temp = 0;
    }

    /**
     * Builds the query from lat, lon and the key, then hands it to a new NetworkTask, because an
     * AsyncTask instance can run only once. The catch covers only failures to start the task, not
     * the download, whose errors come back as an empty string.
     */
    private void callWebService() {
        Log.d("TFT", "WeatherManager. Descargando json...");

        String url = com.meldavia.util.HostOverride.url("http://api.openweathermap.org/data/2.5/forecast?");
        url = url + "lat=" + String.valueOf(lat);
        url = url + "&lon=" + String.valueOf(lon);
        url = url + "&APPID=" + weatherAPI;
        try {
            NetworkTask mNetworkTask = new NetworkTask();
            mNetworkTask.execute(url);
        }
        catch (Exception e){
            Log.e("TFT", "WeatheManager. Call Web Service, Error executing url: " + url + "; " + e.getMessage());
        }
    }

    /**
     * Reads the city name and coordinates first, then each entry of "list" in order. A
     * JSONException anywhere stops the parse and is only logged. Entries already added stay, and
     * if none were added setResults shows the error view.
     */
    private void processJSONResponse(JSONObject results){

        JSONObject currentResult;
        try {
            JSONObject data = results.getJSONObject("city");
            stationName = data.getString("name");
            JSONObject coord = data.getJSONObject("coord");
            stationLat = coord.getDouble("lat");
            stationLon = coord.getDouble("lon");
            stationDistance = calculateStationDistance();

            JSONArray list = results.getJSONArray("list");
            for (int cntList = 0; cntList < list.length(); cntList++) {
                WeatherPrediction mWP = new WeatherPrediction();
                currentResult = list.getJSONObject(cntList);
                String dt_txt = currentResult.getString("dt_txt");
                // The last eight characters of dt_txt hold the time as HH:MM:SS. For a value
                // ending "-07 15:00:00", hour becomes "15" + "00" = "1500", hourInt becomes 1500
                // and day becomes "07".
                mWP.hour = dt_txt.substring(dt_txt.length()-8, dt_txt.length()-6).concat("00");
                mWP.hourInt = Integer.valueOf(mWP.hour);
                mWP.day = dt_txt.substring(dt_txt.length()-11, dt_txt.length()-9);

                JSONObject main = currentResult.getJSONObject("main");
                // Rounded to a whole number for display, for example 1013.6 becomes 1014.
                mWP.pressure = (int) Math.round(main.getDouble("pressure"));
                // Kelvin to Celsius, e.g. 290.9 gives 17.75 °C.
                mWP.temp = main.getDouble("temp")-273.15;
                JSONObject wind = currentResult.getJSONObject("wind");
                mWP.windDirDegree = (int) Math.round(wind.getDouble("deg"));
                // Multiplying metres per second by 3.6 gives km/h, so 5 m/s becomes 18.
                mWP.windSpeedKmph = (int) Math.round(wind.getDouble("speed")*3.6);
                // Only the first element of the weather array is used for the icon code.
                mWP.weatherCode = currentResult.getJSONArray("weather").getJSONObject(0).getInt("id");

                weatherPredictionList.add(mWP);
            }
        }
        catch (JSONException e) {
            Log.d("OnClickListener", e.getMessage());
        }
    }

    /**
     * The AsyncTask callbacks split the work: onPreExecute and onPostExecute run on the UI thread,
     * and doInBackground runs on a worker thread.
     */
    private class NetworkTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(parentContext);
            mProgressDialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Downloading! Please wait...!");
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... uri) {

            Log.d("TFT", "WeatherManager. Accesing Web Service");
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "";
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString decodes the body with the platform default
                    // charset.
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // Throwing sends control to the catch below, so a non-200 status ends as the
                    // same empty string as a network failure.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            }
            catch (Exception e){
                Log.d("TFT", "WeatherManager. Accesing Web Service failed " + e.getMessage());
                responseString = "";
            }
            // Reached on both paths, because every exception is caught above.
            httpclient.getConnectionManager().shutdown();
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d("TFT", "WeatherManager. Web Service finished");
            try {
                mProgressDialog.dismiss();
            }
            catch (Exception e){
                Log.d("TFT", "WeatherManager. Error eliminando dialogo de espera " + e.getMessage());
                // If dismissing fails, nothing else is shown for this request: no forecast, no
                // error view and no cache write.
                return;
            }
            if ("".equals(response)){
                Log.d("TFT", "WeatherManager. Error pasando a JSON String de fichero ");
                setResultsError();
            }
            else {
                // The names use the clock at completion time, not at request time.
                String fileNameFull = generateFileName(lat, lon, FULL_NAME);
                String fileNameLeading = generateFileName(lat, lon, LEADING_NAME);
                String fileNameTrailing = generateFileName(lat, lon, TRAILING_NAME);
                // clean up the cache before saving the new forecast
                myWeatherCache.flush(cacheDir, fileNameLeading, fileNameTrailing);
                // The response is saved first and then read back. What gets shown is therefore
                // exactly what a later cache hit in the same hour would load.
                myWeatherCache.savePrediction(cacheDir, fileNameFull, response);
                Log.d("TFT", "WeatherManager. Response..." + response);
                try {
                    setResults ( new JSONObject(myWeatherCache.loadPrediction(cacheDir, fileNameFull)));
                }
                catch (Exception e){
                    Log.d("TFT", "WeatherManager. Error pasando a JSON String de fichero " + e.getMessage());
                    setResultsError();
                }
            }
        }
    }

    /**
     * Names combine the position rounded to one decimal, with "." as "_" and "-" as "m", and the
     * current hour. Calendar.MONTH is zero-based and each field takes two digits, so each hour
     * has its own name. LEADING_NAME and TRAILING_NAME give the two halves of FULL_NAME.
     */
    private String generateFileName(float _lat, float _lon, int _nameType){

        Calendar now      = Calendar.getInstance();
        String name = "";
        String YYYY = String.valueOf(now.get(Calendar.YEAR));
        // Adding 100 and dropping the first digit pads to two digits: month 3 gives "103", then
        // "03".
        String MM = String.valueOf(100 + now.get(Calendar.MONTH)).substring(1);
        String DD = String.valueOf(100 + now.get(Calendar.DAY_OF_MONTH)).substring(1);
        String HH = String.valueOf(100 + now.get(Calendar.HOUR_OF_DAY)).substring(1);

        switch (_nameType){
            case FULL_NAME:
                // If formatFloat gives "41.4" and "-2.2", the position part is "41_4m2_2", and the
                // hour part follows it directly.
                name = StringFormaters.formatFloat(_lat, 1).replace(".", "_").replace("-", "m") + StringFormaters.formatFloat(_lon, 1).replace(".", "_").replace("-", "m") + YYYY + MM + DD + HH + "_ow.json";
                break;
            case LEADING_NAME:
                name = StringFormaters.formatFloat(_lat, 1).replace(".", "_").replace("-", "m") + StringFormaters.formatFloat(_lon, 1).replace(".", "_").replace("-", "m");
                break;
            case TRAILING_NAME:
                name = YYYY + MM + DD + HH + "_ow.json";
                break;
        }
        // Any other _nameType returns the empty initial name.
        return name;
    }

}
