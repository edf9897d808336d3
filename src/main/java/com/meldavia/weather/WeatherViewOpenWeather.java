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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldavia.thefasttrack.R;
import com.meldavia.util.Log;
import com.meldavia.util.StringFormaters;

/**
 * Builds the weather dialog from the data held in the WeatherManagerOpenWeather passed in, either
 * a forecast table or an error message, with a link to the OpenWeather site.
 */
public class WeatherViewOpenWeather {
	
	private Context 				parentContext;			//parent context
	private WeatherManagerOpenWeather myWeatherManager; 	//my WeatherManager Instance
	
	private String currentURL = "";

	public WeatherViewOpenWeather(Context _parentContext, WeatherManagerOpenWeather _myWeatherManager) {
		parentContext = _parentContext;
		myWeatherManager = _myWeatherManager;
	}

	/**
	 * The error view shows only messages and a link to search the station name on the site. _lat
	 * and _lon are not read.
	 */
	public void representWeatherError(LinearLayout alertLayout, float _lat,
			float _lon) {
		// if error we show only the error text with an additional
		// link to manual check
		Log.d("TFT", "WeatherView. representing weather error");
		createTextView(alertLayout, parentContext
				.getString(R.string.st_weather_forecast_error),
				18);
		createTextView(alertLayout, "", 16);
		createTextView(alertLayout, parentContext
				.getString(R.string.st_weather_service_error),
				14);
		createTextView(alertLayout, "", 16);
		createWeatherLinks(
				alertLayout,
				parentContext
						.getString(R.string.st_weather_service_error_link_open_weather),
				parentContext
						.getString(R.string.st_weather_source_open_weather_url)
						+ "/find?q=" + Uri.encode(myWeatherManager.getStationName()));

	}

	public void representWeatherOk(LinearLayout alertLayout, float _lat,
			float _lon) {
		// if data is ok we show the station info and the forecast table

		// first we make our table layout
		Log.d("TFT", "WeatherView. representing weather ok");

		TableLayout tableLayout = new TableLayout(parentContext);
		tableLayout.setStretchAllColumns(true);
		// The weight sum of 4 matches the four forecast columns per group, and all columns stretch
		// to share the width.
		tableLayout.setWeightSum(4);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 5, 5, 0);
		
		tableLayout.setLayoutParams(params);

		// we put the station name
		createTextView(alertLayout, parentContext
				.getString(R.string.st_weather_forecast),
				18);
		createTextView(alertLayout, myWeatherManager.getStationName(),
				18);
		createTextView(
				alertLayout,
				parentContext.getString(R.string.st_weather_station)
						+ " lat: "
						+ StringFormaters.formatFloat(
								(float) myWeatherManager.getStationLat(), 1)
						+ " lon: "
						+ StringFormaters.formatFloat(
								(float) myWeatherManager.getStationLon(), 1),
				14);
		createTextView(
				alertLayout,
				parentContext.getString(R.string.st_weather_station_sit_prev)
						+ " "
						+ StringFormaters.formatFloat(
								(float) myWeatherManager.getStationDistance(),
								1) + " "
						+ parentContext
								.getString(R.string.st_weather_station_sit_post),
				14);

		// now we draw all the weather for the next days

		// we draw the forecasts in groups of 4 columns
		for (int i = 0; i < myWeatherManager.size(); i = i + 4) {
			// hour, weather, Wind, velocity;
			if (i + 3 < myWeatherManager.size()) {
				// draw a separator for each point
				createRowsSeparator(tableLayout);
				// Forecasts are drawn only in full groups of four, indices i to i+3. With 10
				// forecasts, groups 0-3 and 4-7 are drawn and 8-9 are left out; with fewer than 4,
				// the table has no rows.
				createRowsContent(tableLayout, i, i + 3);
			}
		}

		// The table is added after the station text lines, so it appears below them and above the
		// source link.
		alertLayout.addView(tableLayout);

		createTextView(alertLayout, "", 16);
		createWeatherLinks(
				alertLayout,
				parentContext
						.getString(R.string.st_weather_source_open_weather),
				parentContext
						.getString(R.string.st_weather_source_open_weather_url)
						+ "/find?q=" + Uri.encode(myWeatherManager.getStationName()));

	}

	/**
	 * errorWS chooses between the error text and the forecast table. Both go into the same
	 * scrolling layout inside one dialog with an Ok button.
	 */
	public void representWeather(float _lat, float _lon, boolean errorWS) {
		// if we get this then we build the complete weather representation

		AlertDialog.Builder alert = new AlertDialog.Builder(parentContext);
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(parentContext);

		// The inflated layout has no parent. It must contain a LinearLayout with id generalLayout,
		// or the cast or the calls below fail.
		ScrollView scrollView = (ScrollView) inflater.inflate(
				R.layout.general_scroll, null);
		// create the layout
		LinearLayout alertLayout = (LinearLayout) scrollView
				.findViewById(R.id.generalLayout);
		alertLayout.setOrientation(LinearLayout.VERTICAL);
		alertLayout.setVerticalScrollBarEnabled(true);

		if (errorWS) {
			// we only represent weather error :(
			representWeatherError(alertLayout, _lat, _lon);
		} else {
			// we represent weather ok
			representWeatherOk(alertLayout, _lat, _lon);
		}

		alert.setView(scrollView);
		// The Ok button only cancels the dialog.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void createTextView(LinearLayout alertLayout, String _desc,
			int _size) {
		TextView curLink = new TextView(parentContext);
		curLink.setTextSize(_size);
		curLink.setText(_desc);
		curLink.setTextColor(Color.rgb(79, 129, 189));
		curLink.setGravity(Gravity.CENTER);
		alertLayout.addView(curLink);
	}

	private void createWeatherLinks(LinearLayout alertLayout, String _desc,
			String _url) {
		TextView curLink = new TextView(parentContext);
		curLink.setText(_desc);
		curLink.setGravity(Gravity.CENTER);
		curLink.setTextColor(Color.rgb(79, 129, 189));
		curLink.setPaintFlags(curLink.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		// All links share this one field, which the listener reads only when tapped. Every link
		// therefore opens the URL from the most recent call. Each dialog path creates just one
		// link.
		currentURL = _url;
		curLink.setOnClickListener(linkListener);
		alertLayout.addView(curLink);

	}

	/**
	 * Opens the stored URL with whatever app handles ACTION_VIEW for it. This needs a context able
	 * to start activities.
	 */
	OnClickListener linkListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL));
			parentContext.startActivity(in);
		}
	};

	// used to draw a separator between the 4 different weathers
	private void createRowsSeparator(TableLayout tableLayout) {
		TableRow tableRow = new TableRow(parentContext);
		TableRow.LayoutParams paramsTime = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tableRow.setWeightSum(1);
		tableRow.setLayoutParams(paramsTime);
		// for each element we cration an additional textView/imageView
		for (int j = 0; j <= 3; j++) {
			TextView curTV = new TextView(parentContext);
			curTV.setText("_________");
			curTV.setGravity(Gravity.CENTER);
			tableRow.addView(curTV);
		}
		tableLayout.addView(tableRow);

	}

	// create a set of weathers
	private void createRowsContent(TableLayout tableLayout, int _s, int _e) {
		// first go to the rows
		for (int i = 0; i < 6; i++) {
			TableRow tableRow = new TableRow(parentContext);
			TableRow.LayoutParams paramsTime = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tableRow.setWeightSum(1);
			tableRow.setLayoutParams(paramsTime);
			// for each element we cration an additional textView/imageView
			for (int j = _s; j <= _e; j++) {
				switch (i) {
				// each iota correspond to a different content
				case 0:
					TextView curTV = new TextView(parentContext);
					curTV.setText(myWeatherManager.getHour(j));
					curTV.setGravity(Gravity.CENTER);
					tableRow.addView(curTV);
					break;
				case 1:
					// getWeatherIcon always returns a drawable id, falling back to the clear
					// icons, so getDrawable always gets a valid resource.
					int wIconCode = getWeatherIcon(
							myWeatherManager.getHourInt(j),
							myWeatherManager.getWeatherCode(j));
					
					ImageView wIcon = new ImageView(parentContext);
					Drawable wIconDrawable = parentContext.getResources()
							.getDrawable(wIconCode);
					wIcon.setImageDrawable(wIconDrawable);
					tableRow.addView(wIcon);
					break;

				case 2:
					Bitmap wWindBitmap = rotateImage(
							R.drawable.wind_forecast,
							myWeatherManager.getWindDirDegree(j) + 180);
					ImageView wWind = new ImageView(parentContext);
					wWind.setImageBitmap(wWindBitmap);
					tableRow.addView(wWind);
					break;

				case 3:
					TextView curTVWS = new TextView(parentContext);
					// Speed comes in km/h and is divided by 1.852 to show knots, so 18.52 km/h
					// shows as 10.0kts.
					curTVWS.setText(StringFormaters.formatFloat(
							(float) (myWeatherManager
									.getWindSpeedKmph(j) / 1.852), 1)
							+ "kts");
					curTVWS.setGravity(Gravity.CENTER);
					tableRow.addView(curTVWS);
					break;

				case 4:
					TextView curTVP = new TextView(parentContext);
					curTVP.setText(myWeatherManager.getPressure(j) + "hpa");
					curTVP.setGravity(Gravity.CENTER);
					tableRow.addView(curTVP);
					break;

				case 5:
					TextView curTemp = new TextView(parentContext);
					curTemp.setText(StringFormaters.formatFloat(
							(float) myWeatherManager.getTemp(j), 1)
							+ "º");
					curTemp.setGravity(Gravity.CENTER);
					tableRow.addView(curTemp);
					break;
				}
			}
			tableLayout.addView(tableRow);
		}
	}

	private int getWeatherIcon(int _hour, int _code) {
		// depends on hour and weather_code
		// hours from 900 on get the day icon, earlier ones the night icon
		// _code is the OpenWeather condition code; the first digit is the
		// category and the rest is a variant of it
		switch (_code) {
		// those correspond to the same icons for different days
		case 800:
			// Hours of 900 and above get the day icon, lower ones the night icon. For example, 600
			// is night and 900 is day. There is no upper bound, so late hours also count as day.
			if (_hour >= 900) {
				// sun in the day
				return R.drawable.w_01;

			} else {
				// moon in the night
				return R.drawable.w_11;
			}

		case 801:
			if (_hour >= 900) {
				// few clouds in the day
				return R.drawable.w_02;

			} else {
				// few clouds and moon in the night
				return R.drawable.w_12;
			}

		case 802:
		case 803:
		case 804:
			if (_hour >= 900) {
				// cloudy in the day
				return R.drawable.w_06;

			} else {
				// cloudy and moon in the night
				return R.drawable.w_16;
			}

		case (200):
		case (201):
		case (202):
		case 221:
		case (230):
		case (231):
		case (232):
		case (210):
		case (211):
		case (212):

			if (_hour >= 900) {
				// lighting cloud dark in the day
				return R.drawable.w_04;

			} else {
				// lighting cloud dark and moon in the night
				return R.drawable.w_14;
			}

		case 300:
		case 301:
		case 302:
		case 310:
		case 311:
		case 312:
		case 313:
		case 314:
		case 321:
		case 500:
		case 501:
		case 502:
		case 503:
		case 504:
		case 511:
		case 520:
		case 521:
		case 522:
		case 531:
			if (_hour >= 900) {
				// cloud dark with rain day
				return R.drawable.w_03;

			} else {
				// cloud dark with rain and moon night
				return R.drawable.w_13;
			}
		case 600:
		case 601:
		case 602:
		case 611:
		case 612:
		case 615:
		case 616:
		case 620:
		case 621:
		case 622:
			if (_hour >= 900) {
				// cloud light with snow day
				return R.drawable.w_05;

			} else {
				// cloud dark with snow moon night
				return R.drawable.w_15;
			}

		// the rest of default or unknown we use the default clear day or
		// night
		default:
			if (_hour >= 900) {
				return R.drawable.w_01;
			} else {
				return R.drawable.w_11;// clear night
			}
		}
	}

	/**
	 * Decodes the drawable again on every call and returns a new rotated copy.
	 */
	private Bitmap rotateImage(int _drawable, double _grados) {
		Bitmap bMap = BitmapFactory.decodeResource(parentContext
				.getResources(), _drawable);
		Matrix mat = new Matrix();
		mat.reset();
		// The rotation pivots on the bitmap centre. createBitmap then sizes the result to the
		// rotated bounds, with filtering turned on to smooth it.
		mat.setRotate((float) _grados, bMap.getWidth() / 2, bMap.getHeight() / 2);
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);
		return bMapRotate;
	}
}
