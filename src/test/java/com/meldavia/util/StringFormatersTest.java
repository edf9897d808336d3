/*
 * Checks the date, coordinate, bearing, hour and float formatters with the default time zone fixed
 * at GMT+01:00. Local-time outputs are therefore one hour ahead of the UTC ones, and the previous
 * zone is put back after each test.
 */
package com.meldavia.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringFormatersTest {

	private TimeZone savedZone;

	@Before
	public void zoneEastOfUtc() {
		savedZone = TimeZone.getDefault();
		// A fixed offset without daylight saving keeps the expected local strings the same on any
		// machine and date.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void datesAndTrackPointRoundTrip() {
		long t = 1583571903005L; // 2020-03-07 09:05:03.005 UTC, 10:05:03 local
		assertEquals("20200307_1005", StringFormaters.milisToDate(t, StringFormaters.FILE_NAME));
		assertEquals("2020-03-07T09:05:03.005Z", StringFormaters.milisToDate(t, StringFormaters.TRKPT_TS));
		assertEquals("2020-03-07 10:05:03", StringFormaters.milisToDate(t, StringFormaters.USER_FRIENDLY));
		assertEquals("10:05:03", StringFormaters.longToTime(t));
		// XmlManager reads a track point time back, as UTC, to the second.
		String ts = StringFormaters.milisToDate(t, StringFormaters.TRKPT_TS);
		assertEquals(t - 5, StringFormaters.dateToMillis(ts, "yyyy-MM-dd HH:mm:ss"));
		// An unparsable string gives 0 rather than throwing.
		assertEquals(0, StringFormaters.dateToMillis("not a date", "yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	public void coordinatesAndBearings() {
		assertEquals("40\u00BA 15.00'", StringFormaters.degreesToDecimalMinutes(40.25f));
		assertEquals("-3\u00BA 30.00'", StringFormaters.degreesToDecimalMinutes(-3.5f));
		// Under one degree west or south keeps its sign
		assertEquals("-0\u00BA 30.00'", StringFormaters.degreesToDecimalMinutes(-0.5f));
		assertEquals("-0\u00BA 30' 0''", StringFormaters.degreesToSeconds(-0.5f));
		// 40 + 33/64 degrees is exact in a float: 30.9375 minutes, 56.25 seconds.
		assertEquals("40\u00BA 30' 56''", StringFormaters.degreesToSeconds(40.515625f));
		assertEquals("005\u00BA", StringFormaters.bearingThreeDigits(5));
		assertEquals("045\u00BA", StringFormaters.bearingThreeDigits(45));
		assertEquals("270\u00BA", StringFormaters.bearingThreeDigits(270));
		// A negative bearing keeps its minus sign ahead of the three zero-padded digits.
		assertEquals("-005\u00BA", StringFormaters.bearingThreeDigits(-5));
	}

	@Test
	public void hoursAndTruncatedFloats() {
		// 3725 seconds is 3600 + 120 + 5, so 1 h, 2 min and 5 s; a negative count gets a leading
		// minus.
		assertEquals("1h2'5''", StringFormaters.formatHour(3725));
		assertEquals("-1h2'5''", StringFormaters.formatHour(-3725));
		// formatFloat truncates instead of rounding, so 12.3456 becomes 12.34 and 12.9 becomes 12.
		// It also pads with zeros to the number of decimals asked, so 2.5 becomes 2.500.
		assertEquals("12.34", StringFormaters.formatFloat(12.3456f, 2));
		assertEquals("2.500", StringFormaters.formatFloat(2.5f, 3));
		assertEquals("2", StringFormaters.formatFloat(2f, 0));
		assertEquals("12", StringFormaters.formatFloat(12.9f, 0));
	}
}
