/*
 * Checks with Robolectric how SavedMapsUtils reads saved maps from folders: the top zoom is the
 * largest numeric subfolder, an info.txt line gives name, zoom, tile URL and source, and a saved
 * summary reads back the same way. The first two tests work in a temporary folder. The last must
 * use the maps folder under the shared storage path, so it removes what it made.
 */
package com.meldavia.downloadmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldavia.thefasttrack.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedMapsUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ext;

	@Before
	public void makeMapsFolder() throws IOException {
		ext = tmp.newFolder("sdcard");
	}

	private static File mapFolder(File parent, String name, String... zooms) {
		File f = new File(parent, name);
		for (String z : zooms) new File(f, z).mkdirs();
		return f;
	}

	private static void write(File f, String text) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	@Test
	public void maxDirCountsOnlyNumericFolders() throws IOException {
		// Neither the folder "tmp" nor the file "20" is a zoom folder, so 12 wins over 3.
		File map = mapFolder(ext, "map", "3", "12", "tmp");
		write(new File(map, "20"), "a file, not a zoom level");
		assertEquals(12, SavedMapsUtils.getMaxDir(map.getPath()));
		// A folder that does not exist gives 1, not 0.
		assertEquals(1, SavedMapsUtils.getMaxDir(new File(ext, "missing").getPath()));
	}

	@Test
	public void infoTakesTheHigherZoomOfFileAndFolders() throws IOException {
		File map = mapFolder(ext, "Ria", "10", "14");
		// Fields in order are name, max zoom, tile URL and source; zoom 16 beats the folders 10
		// and 14.
		write(new File(map, "info.txt"), "Ria,16,http://tiles.example/,2\n");
		SavedMapsUtils.MapInfo mi = SavedMapsUtils.loadSavedMapInfo(null, map.getPath());
		assertEquals("Ria", mi.mapName);
		assertEquals(16, mi.maxZoom);
		assertEquals("http://tiles.example/", mi.mapSourceURL);
		assertEquals(2, mi.mapSource);

		// A folder 18 now beats the 16 in info.txt, so the larger of the two is taken.
		new File(map, "18").mkdirs();
		assertEquals(18, SavedMapsUtils.loadSavedMapInfo(null, map.getPath()).maxZoom);
		assertNull(SavedMapsUtils.loadSavedMapInfo(null, new File(ext, "none").getPath()));
	}

	@Test
	public void savedSummaryReadsBack() {
		// Maps live in osmdroid's tile folder, fixed at first use: the app run's storage, as in AppRun
		ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
		File map = mapFolder(new File(Constants.DOWNLOAD_MAPS_DIR), "Bay", "9", "13");
		// saveSummary gets no folder, so the map must sit under DOWNLOAD_MAPS_DIR with its own
		// name; zoom 0 is saved, so the 13 read back comes from the folders 9 and 13.
		SavedMapsUtils.saveSummary(new SavedMapsUtils.MapInfo("Bay", 0, "http://tiles.example/", 1));
		SavedMapsUtils.MapInfo mi = SavedMapsUtils.loadSavedMapInfo(null, map.getPath());
		// Cleanup runs before the asserts, so a failed check still leaves the shared folder empty.
		for (File f : map.listFiles()) f.delete();
		map.delete();
		assertEquals("Bay", mi.mapName);
		assertEquals(13, mi.maxZoom);
		assertEquals("http://tiles.example/", mi.mapSourceURL);
		assertEquals(1, mi.mapSource);
	}
}
