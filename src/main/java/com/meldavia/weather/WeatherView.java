/*
 * Builds and shows a scrolling alert dialog with either an error message or a forecast table read
 * from a WeatherManager, plus a link that opens a forecast page in the browser. representWeather
 * picks the branch from its errorWS flag. The forecast branch writes the station position and
 * distance, then a table of two four-column blocks holding slots 0 to 3 and 4 to 7, each under a
 * separator row. Each cell comes from a getter on the manager at that index; icons are chosen by
 * getWeatherIcon, and wind arrows are drawn by rotateImage.
 */
package com.meldavia.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldavia.thefasttrack.R;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

/**
 * This class represent Web marine forecast information in a location
 * Class provided with one WeatherManager instance (containing its own location data, generally a closer weather station
 * location than the requested)
 * so calculates and represents this distances in the views
 */

public class WeatherView {

    private Context parentContext;
    /**
     * Set by createWeatherLinks and read only when a link is tapped, so a tap opens the URL of the
     * link created last.
     */
    private String currentURL = "";
    private WeatherManager myWeatherManager;

    View.OnClickListener linkListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL));
            parentContext.startActivity(in);
        }
    };

    public WeatherView(Context _parentContext, WeatherManager _myWeatherManager) {
        parentContext = _parentContext;
        myWeatherManager = _myWeatherManager;
    }

    /**
     * The error view is a title, a blank spacer, the service message, another spacer and a link
     * for the position rounded to one decimal.
     */
    public void representWeatherError(LinearLayout alertLayout, float _lat, float _lon ){
        Log.d("TFT", "WeatherView. representing weather error");
        createTextView(alertLayout, parentContext.getString(R.string.st_weather_forecast_error), 18);
        // Empty text at size 16 serves as a vertical spacer.
        createTextView(alertLayout,"",16);
        createTextView(alertLayout, parentContext.getString(R.string.st_weather_service_error), 14);
        createTextView(alertLayout,"",16);
        createWeatherLinks(alertLayout, parentContext.getString(R.string.st_weather_service_error_link),"http://www.worldweatheronline.com/v2/weather.aspx?q=" + StringFormaters.formatFloat(_lat, 1) + "," + StringFormaters.formatFloat(_lon, 1));
    }

    public void representWeatherOk(LinearLayout alertLayout, float _lat, float _lon ){
        Log.d("TFT", "WeatherView. representing weather ok");
        TableLayout tableLayout = new TableLayout(parentContext);
        // Stretching all columns makes the four cells of each row share the dialog width.
        tableLayout.setStretchAllColumns(true);
        tableLayout.setWeightSum(4);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 0);
        tableLayout.setLayoutParams(params);

        createTextView(alertLayout, parentContext.getString(R.string.st_weather_forecast), 18);
        createTextView(alertLayout,parentContext.getString(R.string.st_weather_station) + " lat: " + StringFormaters.formatFloat((float) myWeatherManager.getStationLat(), 1) + " lon: " + StringFormaters.formatFloat((float) myWeatherManager.getStationLon(), 1), 14);
        createTextView(alertLayout,parentContext.getString(R.string.st_weather_station_sit_prev) + " " + StringFormaters.formatFloat((float) myWeatherManager.getStationDistance(), 1) + " " + parentContext.getString(R.string.st_weather_station_sit_post), 14);
        createRowsSeparator(tableLayout);
        // Passes slot indexes straight to the manager getters: 0 to 3 for the first block and 4 to
        // 7 for the second.
        createRowsContent(tableLayout, 0, 3);
        createRowsSeparator(tableLayout);
        createRowsContent(tableLayout, 4, 7);

        alertLayout.addView(tableLayout);
        createTextView(alertLayout,"",16);
        createWeatherLinks(alertLayout, parentContext.getString(R.string.st_weather_source),"http://www.worldweatheronline.com/v2/weather.aspx?q=" + StringFormaters.formatFloat(_lat, 1) + "," + StringFormaters.formatFloat(_lon, 1));
    }

    public void representWeather( float _lat, float _lon, boolean errorWS){

        AlertDialog.Builder alert = new AlertDialog.Builder(parentContext);

        // The inflated layout must contain a LinearLayout with id generalLayout, or the cast or
        // the later calls fail.
        ScrollView scrollView = (ScrollView) LayoutInflater.from(parentContext).inflate(R.layout.general_scroll, null);
        LinearLayout alertLayout = (LinearLayout) scrollView.findViewById(R.id.generalLayout);
        alertLayout.setOrientation(LinearLayout.VERTICAL);
        alertLayout.setVerticalScrollBarEnabled(true);

        // errorWS true selects the error text; false selects the forecast table.
        if (errorWS){
            representWeatherError(alertLayout, _lat, _lon);
        }
        else {
            representWeatherOk(alertLayout, _lat, _lon);
        }
        alert.setView(scrollView);
        alert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling simply closes the dialog; nothing else reacts to the button.
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    /**
     * setTextSize with a plain number is in scaled pixels, so the 18, 16 and 14 sizes follow the
     * user's font scale.
     */
    private void createTextView(LinearLayout alertLayout, String _desc, int _size){
        TextView curLink = new TextView(parentContext);
        curLink.setTextSize(_size);
        curLink.setText(_desc);
        curLink.setTextColor(Color.rgb(79, 129, 189));
        curLink.setGravity(Gravity.CENTER);
        alertLayout.addView(curLink);
    }

    private void createWeatherLinks(LinearLayout alertLayout, String _desc, String _url){

        TextView curLink = new TextView(parentContext);
        curLink.setText(_desc);
        curLink.setGravity(Gravity.CENTER);
        curLink.setTextColor(Color.rgb(79, 129, 189));
        curLink.setPaintFlags(curLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Stored in the shared field rather than captured, so the listener below opens whatever
        // currentURL holds at tap time.
        currentURL = _url;
        curLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL));
                parentContext.startActivity(in);
            }
        });
        alertLayout.addView(curLink);
    }

    private void createRowsSeparator(TableLayout tableLayout){
        TableRow tableRow = new TableRow(parentContext);
        TableRow.LayoutParams paramsTime = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableRow.setWeightSum(1);
        tableRow.setLayoutParams(paramsTime);

        // Four cells, matching the four slot columns of each block.
        for (int j = 0; j <= 3; j++) {
            TextView curTV = new TextView(parentContext);
            curTV.setText("_________");
            curTV.setGravity(Gravity.CENTER);
            tableRow.addView(curTV);
        }
        tableLayout.addView(tableRow);
    }

    /**
     * Builds five rows, one per quantity: hour, icon, wind arrow, speed in knots and pressure.
     * Each row has one cell per slot from _start to _end inclusive, so the rows line up column by
     * column.
     */
    private void createRowsContent(TableLayout tableLayout, int _start, int _end){
        for (int i = 0; i < 5; i++) {
            TableRow tableRow = new TableRow(parentContext);
            TableRow.LayoutParams paramsTime = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tableRow.setWeightSum(1);
            tableRow.setLayoutParams(paramsTime);

            for (int j = _start; j <= _end; j++) {

                switch(i){
                    case 0:
                        TextView curTV = new TextView(parentContext);
                        curTV.setText(myWeatherManager.getHour(j));
                        curTV.setGravity(Gravity.CENTER);
                        tableRow.addView(curTV);
                        break;
                    case 1:
                        int wIconCode = getWeatherIcon (myWeatherManager.getHourInt(j), myWeatherManager.getWeatherCode(j));
                        ImageView wIcon = new ImageView(parentContext);
                        Drawable wIconDrawable = parentContext.getResources().getDrawable(wIconCode);
                        wIcon.setImageDrawable(wIconDrawable);
                        tableRow.addView(wIcon);
                        break;
                    case 2:
                        // Adds a half turn to the reported direction, so 90 degrees draws the
                        // arrow turned 270 degrees.
                        Bitmap wWindBitmap = rotateImage(R.drawable.wind_forecast, myWeatherManager.getWindDirDegree(j)+180);
                        ImageView wWind = new ImageView(parentContext);
                        wWind.setImageBitmap(wWindBitmap);
                        tableRow.addView(wWind);
                        break;
                    case 3:
                        TextView curTVWS = new TextView(parentContext);
                        // Dividing km/h by 1.852 gives knots, so 18 km/h shows as about 9.7kts.
                        curTVWS.setText(StringFormaters.formatFloat((float) ((float) myWeatherManager.getWindSpeedKmph(j) / 1.852), 1) + "kts");
                        curTVWS.setGravity(Gravity.CENTER);
                        tableRow.addView(curTVWS);
                        break;
                    case 4:
                        TextView curTVP = new TextView(parentContext);
                        curTVP.setText(myWeatherManager.getPressure(j) + "mb");
                        curTVP.setGravity(Gravity.CENTER);
                        tableRow.addView(curTVP);
                        break;
                }
            }
            tableLayout.addView(tableRow);
        }
    }

    /**
     * Maps a condition code to one of six icon pairs. Within a pair, the w_0x drawable is used
     * when _hour is 900 or more, and the w_1x one below that. _hour is the HHMM integer, so 0600
     * arrives as 600 and takes w_1x, while 1500 takes w_0x. Codes not listed fall back to the same
     * pair as 113 and 143.
     */
    private int getWeatherIcon(int _hour, int _code){

        int wCode;
        switch (_code){
            case 395:
            case 392:
            case 371:
            case 368:
            case 338:
            case 335:
            case 332:
            case 329:
            case 326:
            case 323:
            case 320:
            case 317:
            case 230:
            case 227:
                if (_hour >= 900) {
                    wCode = R.drawable.w_05;
                } else {
                    wCode = R.drawable.w_15;
                }
                break;
            case 113:
            case 143:
                if (_hour >= 900) {
                    wCode = R.drawable.w_01;
                } else {
                    wCode = R.drawable.w_11;
                }
                break;
            case 116:
            case 119:
            case 122:
            case 176:
            case 260:
            case 263:
            case 266:
                if (_hour >= 900) {
                    wCode = R.drawable.w_02;
                } else {
                    wCode = R.drawable.w_12;
                }
                break;
            case 389:
            case 386:
            case 377:
            case 374:
            case 365:
            case 362:
            case 359:
            case 356:
            case 353:
            case 350:
            case 314:
            case 311:
            case 308:
            case 305:
            case 302:
            case 299:
            case 296:
            case 293:
            case 284:
            case 281:
            case 185:
                if (_hour >= 900) {
                    wCode = R.drawable.w_03;
                } else {
                    wCode = R.drawable.w_13;
                }
                break;
            case 200:
            case 182:
            case 179:
                if (_hour >= 900) {
                    wCode = R.drawable.w_04;
                } else {
                    wCode = R.drawable.w_14;
                }
                break;
            case 248:
                if (_hour >= 900) {
                    wCode = R.drawable.w_06 ;
                } else {
                    wCode = R.drawable.w_16;
                }
                break;
            default:
                if (_hour >= 900) {
                    wCode = R.drawable.w_01;
                } else {
                    wCode = R.drawable.w_11;
                }
                break;
        }
        return wCode;

    }
    /**
     * Decodes the drawable on every call and rotates it about its centre. createBitmap with a
     * matrix sizes the result to the rotated bounds, and filtering is on to smooth the edges.
     */
    private Bitmap rotateImage(int _drawable, double _grados){

        Bitmap bMap = BitmapFactory.decodeResource(parentContext.getResources(), _drawable);
        Matrix mat = new Matrix();
        mat.reset();
        mat.setRotate((float) _grados, bMap.getWidth() / 2, bMap.getHeight() / 2);
        Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
        return bMapRotate;
    }

}
