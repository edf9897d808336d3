/*
 * Drives the app's map screen under Robolectric to check the weather forecast dialog for a point,
 * asked from a long press on the map or from a waypoint marker's popup. openMap starts the
 * activity, opens the map page, finds the osmdroid MapView and draws it once so touches can be
 * projected. It also makes AsyncTasks run on the calling thread, so a button click has finished
 * its fetch before the main looper is idled. Each test then works through the latest AlertDialog:
 * clickButton presses a button found by its string, texts collects its TextViews, and asked and
 * fetch compare those texts with what AppRun's server received and answers.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J33: the forecast for a point, asked from the map's long-press dialog or a waypoint marker. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {

	/**
	 * Folder the app writes forecast answers to; it is emptied after each test, so a cached
	 * forecast never answers the next test's ask.
	 */
	private static final File CACHE = new File(AppRun.SDCARD, "TheFastTrack/cache");
	private static final String OWM = "/api.openweathermap.org/data/2.5/forecast";
	private static final String WWO = "/api.worldweatheronline.com/free/v1/marine.ashx";
	private TheFastTrackActivity tft;
	private View map;

	@Before
	public void openMap() throws Exception {
		// The map centres on this position, so a press in the middle asks for lat 43.46 and lon
		// -3.8, which is how the requests are checked later.
		AppRun.prepare("43.46", "-3.80");
		tft = AppRun.start().get();
		tft.stopThread();
		// The right arrow opens the map page; idling the main looper lets that switch finish
		// before the layout is searched for the map.
		tft.findViewById(R.id.btRightArrow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Keeps the last osmdroid MapView in the layout tree; map stays null if there is none.
		for (View view : views(tft.findViewById(R.id.OSMMapLayout))) {
			map = view instanceof org.osmdroid.views.MapView ? view : map;
		}
		draw();
		// From here on, execute runs an AsyncTask's work at once on the calling thread, so the
		// forecast fetch completes inside the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void clearCache() {
		File[] files = CACHE.listFiles();
		// listFiles gives null when the folder does not exist, and the empty array then makes the
		// loop delete nothing.
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
	}

	@Test
	public void longPressWeatherShowsOpenWeatherForecastThenServesItFromCache() throws Exception {
		List<String> texts = askWeather();
		String request = last(asked(OWM));
		assertTrue("the boat's point at the map centre: " + request, request.startsWith(OWM + "?lat=43.46") && request.contains("&lon=-3.8"));
		JSONObject served = fetch(request);
		JSONObject first = served.getJSONArray("list").getJSONObject(0);
		String dt = first.getString("dt_txt");
		assertTrue(texts.contains(served.getJSONObject("city").getString("name")));
		// The first step's dt_txt, for example "2024-05-11 15:00:00", is shown as hour and day:
		// characters 11 to 13 give "15" and 8 to 10 give "11", so the dialog shows "15:00 (11)".
		assertTrue(texts.contains(dt.substring(11, 13) + ":00 (" + dt.substring(8, 10) + ")"));
		assertTrue(texts.contains(Math.round(first.getJSONObject("main").getDouble("pressure")) + "hpa"));
		assertEquals("all 40 steps", 40, count(texts, "hpa"));

		// The request count taken before the second ask must not grow: the same texts have to come
		// from the cache folder.
		int asked = asked(OWM).size();
		assertEquals(texts, askWeather());
		assertEquals("the second ask comes from the cache", asked, asked(OWM).size());
	}

	@Test
	public void markerWeatherShowsWorldWeatherOnlineForecast() throws Exception {
		// Going by the WWO path expected below, weatherType "1" picks WorldWeatherOnline and "0"
		// OpenWeatherMap.
		setProvider("1");
		longPress();
		clickButton(R.string.st_bt_lp_wpt);
		assertEquals(1, tft.myWpt.size());
		// The waypoint sits on the pressed centre; the tap goes 10 pixels above it to land on the
		// marker drawn there.
		tap(map.getWidth() / 2f, map.getHeight() / 2f - 10);
		assertTrue("the marker's popup", texts().contains(tft.myWpt.get(0).getName()));
		clickButton(R.string.bt_wpt_weather);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = texts();

		String request = last(asked(WWO));
		assertTrue(request, request.startsWith(WWO + "?q=43.46") && request.contains(",-3.8"));
		JSONArray hourly = fetch(request).getJSONObject("data").getJSONArray("weather").getJSONObject(0).getJSONArray("hourly");
		List<String> pressures = new ArrayList<String>();
		// Eight steps three hours apart, labelled 00:00, 03:00 up to 21:00, each expecting the
		// pressure of the matching hourly entry followed by "mb".
		for (int i = 0; i < 8; i++) {
			assertTrue(texts.contains(String.format("%02d:00", 3 * i)));
			pressures.add(hourly.getJSONObject(i).getString("pressure") + "mb");
		}
		assertTrue(texts.toString(), texts.containsAll(pressures));
	}

	@Test
	public void refusedOrEmptyAnswerShowsTheErrorAndTheNextAskFetchesAgain() throws Exception {
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every request with status 200 and no body (length -1), which is the empty-answer
		// case.
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		int closed;
		// The socket takes a free port and releases it when the try block ends, so a connection to
		// that port is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String error = tft.getString(R.string.st_weather_forecast_error);
		try {
			// For each provider, a refused ask and then an empty one must show the error. The ask
			// that follows against the normal server must not show it, so a failed answer is not
			// kept as a forecast.
			for (String provider : new String[] {"0", "1"}) {
				setProvider(provider);
				System.setProperty("tft.hosts.base", "http://127.0.0.1:" + closed);
				assertTrue("refused, provider " + provider, askWeather().contains(error));
				System.setProperty("tft.hosts.base", "http://127.0.0.1:" + empty.getAddress().getPort());
				assertTrue("empty, provider " + provider, askWeather().contains(error));
				System.setProperty("tft.hosts.base", AppRun.server.base());
				assertTrue("served again, provider " + provider, !askWeather().contains(error));
			}
		} finally {
			// Runs even when an assertion fails, so later asks reach the normal server again.
			System.setProperty("tft.hosts.base", AppRun.server.base());
			empty.stop(0);
		}
	}

	private void setProvider(String type) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("weatherType", type).commit();
	}

	/** Long press in the middle of the map, then Weather in its dialog; the texts of the dialog shown. */
	private List<String> askWeather() throws Exception {
		longPress();
		clickButton(R.string.bt_wpt_weather);
		shadowOf(Looper.getMainLooper()).idle();
		return texts();
	}

	private void longPress() throws Exception {
		touch(MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f);
		// Sleeps in real time between down and up, so the press lasts 50 ms longer than
		// MILLIS_LONGCLICK.
		Thread.sleep(Constants.MILLIS_LONGCLICK + 50);
		touch(MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f);
	}

	/** As a screen does before a touch: osmdroid's projection and marker bounds follow a draw. */
	private void draw() {
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void tap(float x, float y) {
		draw();
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// Advances the looper by 500 ms, so delayed tap handling and the popup it opens get to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void clickButton(int textId) {
		// Looks only in the most recent AlertDialog and fails the test when no button there has
		// the text.
		for (View view : views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(tft.getString(textId))) {
				view.performClick();
				return;
			}
		}
		fail("no button " + tft.getString(textId));
	}

	private static List<String> texts() {
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> texts = new ArrayList<String>();
		for (View view : views(dialog.getWindow().getDecorView())) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	private static List<View> views(View view) {
		List<View> views = new ArrayList<View>();
		views.add(view);
		// Depth-first with each parent before its children; for a view that is not a ViewGroup,
		// the loop condition ends at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views.addAll(views(((ViewGroup) view).getChildAt(i)));
		}
		return views;
	}

	private static int count(List<String> texts, String suffix) {
		int n = 0;
		for (String text : texts) {
			n += text.endsWith(suffix) ? 1 : 0;
		}
		return n;
	}

	/** The stand-in's requests for one path; it also gets the map's tile requests. */
	private static List<String> asked(String path) {
		List<String> asked = new ArrayList<String>();
		// Loops over a copy, so requests added to the server's list during the loop do not disturb
		// it.
		for (String request : new ArrayList<String>(AppRun.server.requests)) {
			if (request.startsWith(path)) {
				asked.add(request);
			}
		}
		return asked;
	}

	private static String last(List<String> requests) {
		// Throws when no request matched, because the index becomes -1.
		return requests.get(requests.size() - 1);
	}

	/** The stand-in's answer to the app's request, asked again. */
	private static JSONObject fetch(String request) throws Exception {
		// Sends the same path and query again, so what the app showed is compared with the same
		// answer.
		try (InputStream in = new URL(AppRun.server.base() + request).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
