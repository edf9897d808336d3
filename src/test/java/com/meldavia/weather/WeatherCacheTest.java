/*
 * Exercises WeatherCache on a temporary folder. A forecast is saved under a file name, then found
 * and read back, and flush is checked, which removes files chosen by their position prefix and
 * hour suffix.
 */
package com.meldavia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final WeatherCache cache = new WeatherCache();

	@Test
	public void savedPredictionIsFoundAndReadBack() {
		String dir = new File(tmp.getRoot(), "cache").getPath();
		assertFalse(cache.exists(dir, "43_5m8_22024515.json"));
		assertTrue(cache.savePrediction(dir, "43_5m8_22024515.json", "{\"a\":1}"));
		assertTrue(cache.exists(dir, "43_5m8_22024515.json"));
		// Reading back adds a newline after the saved text, and a file that is not there reads as
		// an empty string.
		assertEquals("{\"a\":1}\n", cache.loadPrediction(dir, "43_5m8_22024515.json"));
		assertEquals("", cache.loadPrediction(dir, "missing.json"));
	}

	@Test
	public void flushKeepsOnlyOtherPositionsOfThisHour() {
		// Names as the weather managers build them: position (leading) then year, month, day, hour (trailing).
		String dir = new File(tmp.getRoot(), "cache").getPath();
		String here = "43_5m8_2", now = "20245115.json";
		cache.savePrediction(dir, here + "20245114.json", "old here");
		cache.savePrediction(dir, here + now, "this hour here");
		cache.savePrediction(dir, "40_0m3_7" + "20245114.json", "old elsewhere");
		cache.savePrediction(dir, "40_0m3_7" + now, "this hour elsewhere");

		// With this position and hour, flush removes both files here and the older file elsewhere;
		// only the other position's file for the current hour remains.
		cache.flush(dir, here, now);
		assertFalse(cache.exists(dir, here + "20245114.json"));
		assertFalse(cache.exists(dir, here + now));
		assertFalse(cache.exists(dir, "40_0m3_7" + "20245114.json"));
		assertTrue(cache.exists(dir, "40_0m3_7" + now));
	}
}
