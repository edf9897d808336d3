/*
 * Checks the countdown chronometer's arithmetic: remaining milliseconds split into minutes and
 * seconds, and a stopped countdown stepped by whole minutes down to a one-minute floor.
 */
package com.meldavia.thefasttrack;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyChronometerTest {

	@Test
	public void minutesAndSecondsLeft() {
		// 125500 ms is 2 min 5.5 s, so the seconds are expected to be truncated to 5.
		MyChronometer chrono = new MyChronometer(125500L, 100L);
		assertEquals(2, chrono.getMinutes());
		assertEquals(5, chrono.getSeconds());
	}

	@Test
	public void stoppedCountdownChangesByWholeMinutesDownToOne() {
		MyChronometer chrono = new MyChronometer();
		chrono.addMinute();
		assertEquals(6 * 60000L, chrono.getLeftMillis());
		for (int i = 0; i < 6; i++) chrono.deleteMinute();
		assertEquals(60000L, chrono.getTotalMillis());
		assertEquals(60000L, chrono.getLeftMillis());
	}
}
