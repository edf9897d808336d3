/*
 * Exercises the screen jobs of the running app under Robolectric: choosing dashboard and
 * course-view indicators, the status panel's buttons, the screen lock, the first-start news and
 * tutorial, leaving with BACK, and the donation and rating prompts. Most starting and drawing
 * helpers come from InstrumentJobsTest. What survives a restart is read from the PrefTFT
 * preferences or from the default preferences. restart() tears down one activity so that the next
 * AppRun.start() reads what the previous one stored.
 */
package com.meldavia.thefasttrack;

import static com.meldavia.thefasttrack.InstrumentJobsTest.cycle;
import static com.meldavia.thefasttrack.InstrumentJobsTest.defaults;
import static com.meldavia.thefasttrack.InstrumentJobsTest.drawnTexts;
import static com.meldavia.thefasttrack.InstrumentJobsTest.idle;
import static com.meldavia.thefasttrack.InstrumentJobsTest.started;
import static com.meldavia.thefasttrack.InstrumentJobsTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavia.thefasttrack.tutorial.Tutorial;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** J27 indicators, J28 status panel, J29 screen lock, J34 tutorial and news, J35 exit, J36 prompts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

	/**
	 * Written by the exit path. Tests delete it before and after exiting so a file left by one
	 * test cannot satisfy another's check.
	 */
	static final File AUTOSAVE = new File(AppRun.SDCARD, "TheFastTrack/TFT_AutoSave.GPX");

	/**
	 * PrefTFT, opened in mode 0 (MODE_PRIVATE), holds what the app keeps across starts: indicator
	 * choices, the view type, the news release, the exit flag and the profile.
	 */
	static SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrefTFT", 0);
	}

	static AlertDialog ok(AlertDialog dialog) {
		// Returns the same dialog so a caller can still inspect it after OK.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	static Dialog openPanel(TheFastTrackActivity tft) {
		tft.findViewById(R.id.navigationStatus).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void back(TheFastTrackActivity tft) {
		// The key event goes straight to onKeyDown, the same path a hardware BACK press reaches in
		// the activity.
		tft.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void restart(ActivityController<TheFastTrackActivity> controller) {
		// The full pause, stop, destroy sequence runs the teardown, so whatever the activity saves
		// on the way down is stored before the next start.
		controller.pause().stop().destroy();
		idle();
	}

	@Test
	public void longPressOnADashboardRowChoosesItsIndicatorAndKeepsItAcrossARestart() throws Exception {
		AppRun.prepare("41.38", "2.17");
		saved().edit().putBoolean("chronoVisible", true).commit();
		ActivityController<TheFastTrackActivity> controller = AppRun.start();
		TheFastTrackActivity tft = started(controller);
		cycle(tft);
		drawnTexts(tft.myView);

		// The dashboard is split into five rows. The touch lands in the middle of the third row,
		// index 2, at height row × 2.5.
		int row = tft.myView.getMeasuredHeight() / 5;
		tft.myView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, row * 2 + row / 2, 0));
		// Holding the clock for the long-click time with no ACTION_UP turns the touch into a long
		// press, which opens the indicator dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.MILLIS_LONGCLICK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.spKPI1_Ind)).setSelection(tft.getResources().getIntArray(R.array.engToForeign)[12]);
		ok(dialog);
		// Row index 2 is stored under the 1-based key KPIVal3, as the check after the restart
		// shows.
		assertEquals(12, tft.KPISelected[2]);
		List<String> texts = drawnTexts(tft.myView);
		// Changing row 3 leaves the chrono shown on row 5 and its button bar still visible.
		assertTrue("the chrono on row 5 stays", texts.contains("LAT") && texts.contains(tft.getString(R.string.st_chrono)));
		assertEquals(View.VISIBLE, tft.findViewById(R.id.buttonBarCrono).getVisibility());

		restart(controller);
		assertEquals(12, started(AppRun.start()).KPISelected[2]);
		assertEquals(12, saved().getInt("KPIVal3", -1));
	}

	@Test
	public void courseViewPanelChoosesItsIndicatorsAndItsViewType() throws Exception {
		AppRun.prepare("41.38", "2.17");
		// An orientation sensor is registered before the start, so choosing the compass view type
		// can succeed.
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		TheFastTrackActivity tft = started(AppRun.start());
		// The left arrow moves from the dashboard to the course view.
		tft.findViewById(R.id.btLeftArrow).performClick();
		cycle(tft);
		openPanel(tft).findViewById(R.id.btNavStat31).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.sp_LCT_KPI4)).setSelection(tft.getResources().getIntArray(R.array.engToForeign)[22]);
		ok(dialog);
		// Indicator 22 lands in slot index 3 and is stored under the 1-based key lctKPIVal4.
		assertEquals(22, tft.lctKPISelected[3]);
		assertTrue(drawnTexts(tft.myView).contains("TIME"));

		openPanel(tft).findViewById(R.id.btNavStat34).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// List item 1 is the compass view type, stored as lctViewType 1.
		shadowOf(dialog).clickOnItem(1);
		ok(dialog);
		assertTrue(tft.isCompassActiveForUser());
		assertEquals(22, saved().getInt("lctKPIVal4", -1));
		assertEquals(1, saved().getInt("lctViewType", -1));

		// OK on the reopened list keeps the compass it shows checked
		openPanel(tft).findViewById(R.id.btNavStat34).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(tft.isCompassActiveForUser());
		assertEquals(1, saved().getInt("lctViewType", -1));
	}

	@Test
	public void statusPanelShowsTheRowsOfTheStateAndItsButtonsReachTheirJobs() throws Exception {
		AppRun.prepare("41.38", "2.17");
		TheFastTrackActivity tft = started(AppRun.start());
		// The buoy is 0.01° north of the boat and is the only waypoint, so the waypoint dialog's
		// OK chooses it.
		Waypoint buoy = new Waypoint(41.39, 2.17);
		buoy.setName("Buoy");
		tft.myWpt.add(buoy);

		Dialog panel = openPanel(tft);
		// With no destination, the panel's title and buttons offer choosing a waypoint and
		// starting.
		assertEquals(tft.getString(R.string.st_nav_status_nodest), text(panel, R.id.tvCustomTitle));
		assertEquals(tft.getString(R.string.bt_wpt), text(panel, R.id.btNavStat11));
		assertEquals(tft.getString(R.string.bt_start), text(panel, R.id.btNavStat14));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.btNavStat32).getVisibility());
		panel.findViewById(R.id.btNavStat31).performClick();
		assertNotNull("the KPI button opens the dashboard indicators", ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spKPI5));
		// Each panel button closes the panel as it opens its job.
		assertFalse(panel.isShowing());

		openPanel(tft).findViewById(R.id.btNavStat11).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, tft.appState);
		panel = openPanel(tft);
		// Once navigating, the title names the destination, and button 12 becomes stop, which sets
		// appState back to 0.
		assertTrue(text(panel, R.id.tvCustomTitle).endsWith("Buoy"));
		assertEquals(tft.getString(R.string.bt_other_wpt), text(panel, R.id.btNavStat11));
		assertEquals(tft.getString(R.string.bt_stop), text(panel, R.id.btNavStat12));
		panel.findViewById(R.id.btNavStat12).performClick();
		assertEquals(0, tft.appState);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w411dp-h731dp-xhdpi")
	public void lockedScreenIgnoresTouchesAndButtonsUntilTwoQuickPressesOnTheLock() throws Exception {
		AppRun.prepare("41.38", "2.17");
		TheFastTrackActivity tft = started(AppRun.start());
		cycle(tft);
		drawnTexts(tft.myView);
		openPanel(tft).findViewById(R.id.btNavStat32).performClick();
		View lock = tft.findViewById(R.id.bt_screen_lock);
		assertTrue(tft.myView.isScreenLocked());
		assertEquals(View.VISIBLE, lock.getVisibility());
		// At 411dp the top bar, the lock included, keeps each item on one line inside the screen
		ViewGroup bar = (ViewGroup) lock.getParent();
		// Measuring at the bar's own width with unspecified height, then laying it out, lets
		// getLineCount report how the text wraps at that width.
		bar.measure(View.MeasureSpec.makeMeasureSpec(bar.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		bar.layout(0, 0, bar.getWidth(), bar.getMeasuredHeight());
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof TextView) assertEquals(1, ((TextView) bar.getChildAt(i)).getLineCount());
		assertTrue(tft.findViewById(R.id.tvGPSPrec).getRight() <= bar.getWidth());

		// Clears earlier dialogs so the assertNull below proves that none of the locked inputs
		// opened one.
		ShadowDialog.reset();
		tft.findViewById(R.id.btLeftArrow).performClick();
		tft.findViewById(R.id.buttonCronoStart).performClick();
		tft.findViewById(R.id.navigationStatus).performClick();
		swipe(tft.myView, 50, 250);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.MILLIS_LONGCLICK));
		// The arrow, the chrono start, the panel, the swipe and the long press are all ignored:
		// the window stays 0, the chrono STOPPED and no dialog appears.
		assertEquals(0, tft.getWindowIndex());
		assertEquals(TheFastTrackActivity.STOPPED, tft.raceChrono.getCurrentStatus());
		assertNull(ShadowDialog.getLatestDialog());

		// The first press keeps the lock and only toasts how to remove it; the second press
		// unlocks and hides the lock button.
		lock.performClick();
		assertTrue(tft.myView.isScreenLocked());
		assertEquals(tft.getString(R.string.st_lock_remove), ShadowToast.getTextOfLatestToast());
		lock.performClick();
		assertFalse(tft.myView.isScreenLocked());
		assertEquals(View.GONE, lock.getVisibility());
		tft.findViewById(R.id.btLeftArrow).performClick();
		// Unlocked, the same left arrow now reaches window 2.
		assertEquals(2, tft.getWindowIndex());
	}

	@Test
	public void firstStartShowsTheNewsAndTheTutorialTurnsItsPagesAndCloses() throws Exception {
		AppRun.prepare("41.38", "2.17");
		// Without a stored startNewsRelease, the start counts as the first and the news dialog
		// opens.
		saved().edit().remove("startNewsRelease").commit();
		TheFastTrackActivity tft = started(AppRun.start());
		Dialog news = ShadowDialog.getLatestDialog();
		news.findViewById(R.id.bt_startnews_start).performClick();
		assertFalse(news.isShowing());
		// The start button stores release 85, closes the news and launches the tutorial.
		assertEquals(85, saved().getInt("startNewsRelease", 0));
		assertEquals(Tutorial.class.getName(), shadowOf(tft).getNextStartedActivity().getComponent().getClassName());

		// The help button sits on the button bar, so the bar is opened first.
		tft.findViewById(R.id.buttonBarOn).performClick();
		tft.findViewById(R.id.buttonHelp).performClick();
		Intent help = shadowOf(tft).getNextStartedActivity();
		assertEquals(Tutorial.class.getName(), help.getComponent().getClassName());
		// The tutorial is built from the very intent the help button sent.
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, help).setup().get();
		String[] titles = tutorial.getResources().getStringArray(R.array.res_title);
		TextView title = (TextView) tutorial.findViewById(R.id.tvTutorialTitle);
		assertEquals(titles[0], title.getText().toString());
		// Two presses right reach title 2 of res_title, and one left comes back to title 1.
		tutorial.findViewById(R.id.tutorialRight).performClick();
		tutorial.findViewById(R.id.tutorialRight).performClick();
		assertEquals(titles[2], title.getText().toString());
		tutorial.findViewById(R.id.tutorialLeft).performClick();
		assertEquals(titles[1], title.getText().toString());
		tutorial.findViewById(R.id.tutorialClose).performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void backTwiceWithinFourSecondsWritesTheAutosaveAndFinishes() throws Exception {
		AppRun.prepare("41.38", "2.17");
		AUTOSAVE.delete();
		TheFastTrackActivity tft = started(AppRun.start());

		tft.findViewById(R.id.buttonBarOn).performClick();
		back(tft);
		// BACK first closes an open button bar and stops there, with no toast.
		assertEquals("the first BACK closes the open button bar", View.GONE, tft.findViewById(R.id.buttonBarBig).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());
		back(tft);
		// The next BACK only warns. The Robolectric clock does not move between calls, so the
		// third BACK falls inside the four seconds the test name gives.
		assertEquals(tft.getString(R.string.st_exit_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(tft.isFinishing() || AUTOSAVE.exists());
		back(tft);
		assertTrue(tft.isFinishing());
		assertTrue(AUTOSAVE.exists());
		// The exit writes the autosave file and sets exitOk in PrefTFT.
		assertTrue(saved().getBoolean("exitOk", false));
		AUTOSAVE.delete();
	}

	@Test
	public void donationPromptShowsOnTheFifthStartAndItsButtonOpensTheDonationPage() throws Exception {
		AppRun.prepare("41.38", "2.17");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		// A fake browser is registered for the donation URL, so the view intent resolves under
		// Robolectric's package manager.
		browser.activityInfo.packageName = browser.activityInfo.name = "browser";
		String url = RuntimeEnvironment.getApplication().getString(R.string.url_donate);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		// A stored count of 3 makes the next start the fourth, which shows no prompt; the start
		// after the restart is the fifth, which does.
		defaults().edit().putInt("numOfEventsHello", 3).commit();
		ActivityController<TheFastTrackActivity> fourth = AppRun.start();
		started(fourth);
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue("no prompt on the 4th start", latest == null || latest.findViewById(R.id.bt_hello_donation_ok) == null);
		restart(fourth);

		TheFastTrackActivity tft = started(AppRun.start());
		Dialog hello = ShadowDialog.getLatestDialog();
		hello.findViewById(R.id.bt_hello_donation_ok).performClick();
		Intent donate = shadowOf(tft).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertEquals(url, donate.getDataString());
		assertFalse(hello.isShowing());
		// The donation button also clears showHello in the default preferences.
		assertFalse(defaults().getBoolean("showHello", true));
	}

	@Test
	public void ratingPromptShowsOnTheThirdExitAndItsRateButtonOpensTheStorePage() throws Exception {
		AppRun.prepare("41.38", "2.17");
		// A stored count of 1 makes the next exit the second, which only finishes; the exit after
		// the restart is the third.
		defaults().edit().putInt("numOfEvents", 1).commit();
		ActivityController<TheFastTrackActivity> second = AppRun.start();
		// The first BACK toasts the confirmation and the second leaves.
		back(started(second));
		back(second.get());
		assertTrue("the 2nd exit just finishes", second.get().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		restart(second);

		TheFastTrackActivity tft = started(AppRun.start());
		back(tft);
		back(tft);
		// On the third exit the second BACK opens the goodbye dialog instead of finishing.
		assertFalse(tft.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_goodbye_rate).performClick();
		Intent rate = shadowOf(tft).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate button opens the app's store details page with write_review=true, finishes the
		// activity and clears showMessageAgain.
		assertTrue(rate.getDataString().endsWith("details?id=" + tft.getPackageName() + "&write_review=true"));
		assertTrue(tft.isFinishing());
		assertFalse(defaults().getBoolean("showMessageAgain", true));
		// The finished exit wrote the autosave file, which is removed here.
		AUTOSAVE.delete();
	}
}
