/*
 * Starts the activity in simulation at 41.38, 2.17 and runs one app cycle by hand, checking that
 * the boat moves north and that KPI 15 shows a speed. It then sends the activity away and back and
 * checks that the same loop thread survives. It records which lifecycle callbacks fire during that
 * round trip and during a double-BACK exit. Last, it starts again on GPS and checks that no dialog
 * is shown.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsMovesInSimulationAndRestartsWithoutRecoveryAfterCleanExit() throws Exception {
		AppRun.prepare("41.38", "2.17");
		ActivityController<TheFastTrackActivity> controller = AppRun.start();
		TheFastTrackActivity tft = controller.get();
		// Stops the activity's own loop, so the cycle below is the one the test runs through
		// handler.handleMessage.
		tft.stopThread();
		double startLat = tft.myBoat.getLatitude();
		assertEquals(41.38, startLat, 1e-3);

		// Lets some real time pass before the cycle runs by hand, so the position that cycle
		// computes can differ from the start.
		Thread.sleep(300);
		tft.handler.handleMessage(Message.obtain());
		assertTrue("the simulated boat sails north", tft.myBoat.getLatitude() > startLat);
		assertEquals("7.7 kt", tft.myKPIMgr.getKPI(15).getFullValue());

		// Away and back: the one loop goes on, and the activity's own start and stop steps run
		tft.startThread();
		Thread loop = tft.myThread;
		List<String> steps = new ArrayList<String>();
		// The dynamic proxy records only onActivityResumed and onActivityDestroyed and returns
		// null for every callback, all of which are void. Because it is registered after the
		// start, only later steps are seen.
		tft.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				ActivityLifecycleCallbacks.class.getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if (method.getName().matches("onActivity(Resumed|Destroyed)")) steps.add(method.getName());
					return null;
				}));
		// A full away-and-back round trip must leave myThread as the same object and fire one
		// resume and no destroy.
		controller.pause().stop().restart().start().resume();
		assertSame(loop, tft.myThread);
		assertEquals(Arrays.asList("onActivityResumed"), steps);
		tft.stopThread();

		// Clean exit: BACK twice within 4 s
		tft.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tft.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		// Runs the work the exit and destroy posted to the main looper before the recorded steps
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onActivityResumed", "onActivityDestroyed"), steps);

		// Second start on GPS: no recovery offered
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("simulationOn", false).commit();
		// Clears dialogs left by the first run, so the assertNull below concerns the second start
		// only.
		ShadowAlertDialog.reset();
		TheFastTrackActivity second = AppRun.start().get();
		second.stopThread();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
