/*
 * Fills the tile cache with 1 MB tiles of known ages and checks that TileCleaner deletes the
 * oldest first until the cache fits. A downloaded map under the same tree must be neither counted
 * nor deleted. Each run starts from an empty tile folder under the shared storage path.
 */
package com.meldavia.maps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavia.thefasttrack.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileCleanerTest {

	private static final int MB = 1024 * 1024;
	private File tiles;

	@Before
	public void emptyTileFolder() throws IOException {
		// Storage is the app run's (as in AppRun): Constants keeps the first folder it sees
		ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
		tiles = new File(Constants.FORECAST_DIR);
		// Tiles left from an earlier run would change both the total and the deletion order.
		deleteRecursive(tiles);
	}

	private static void deleteRecursive(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteRecursive(c);
		f.delete();
	}

	private static File tile(File dir, String name, long age) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[MB]);
		out.close();
		// Age is in minutes back from now; cutCurrentCache sorts by this time.
		f.setLastModified(System.currentTimeMillis() - age * 60000);
		return f;
	}

	@Test
	public void cutDeletesOldestTilesDownToTheLimitAndKeepsDownloadedMaps() throws IOException {
		File mapnik = new File(tiles, "Mapnik/12/2047");
		File oldest = tile(mapnik, "1362.png.tile", 50);
		File old = tile(new File(tiles, "wind/5/15"), "11.png", 40);
		File recent = tile(mapnik, "1363.png.tile", 10);
		File newest = tile(mapnik, "1364.png.tile", 5);
		// At 100 minutes it is the oldest of all, so it would go first if it were counted as
		// cache.
		File downloaded = tile(new File(Constants.DOWNLOAD_MAPS_DIR, "Ria/12/2047"), "1360.png.tile", 100);

		// 4 MB of cache: the downloaded map does not count
		new TileCleaner(4).cutCurrentCache();
		assertTrue(oldest.exists() && old.exists() && recent.exists() && newest.exists());

		// Limit 2 MB: the 50- and 40-minute tiles go, leaving 2 MB; the wind tile counts the same
		// as the Mapnik ones.
		new TileCleaner(2).cutCurrentCache();
		assertFalse(oldest.exists());
		assertFalse(old.exists());
		assertTrue(recent.exists() && newest.exists());
		assertTrue(downloaded.exists());

		// With 0 MB every cache tile goes, yet the downloaded tile stays because it is never
		// listed.
		new TileCleaner(0).cutCurrentCache();
		assertFalse(recent.exists() || newest.exists());
		assertTrue(downloaded.exists());
	}
}
