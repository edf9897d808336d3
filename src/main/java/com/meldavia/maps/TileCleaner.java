package com.meldavia.maps;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Trims the tile cache to a size in MB, deleting the oldest tiles first. Downloaded maps share
 * the same tree but are not cache, so they are neither counted nor deleted.
 */
public class TileCleaner {
	
	private long maxBytes;
	private File downloadedMapsDir = new File(Constants.DOWNLOAD_MAPS_DIR);
	
	public TileCleaner(int _cacheSizeMB) {
		// The long factors keep the product from overflowing int for sizes of 2048 MB and more.
		maxBytes = _cacheSizeMB * 1024L * 1024L;
	}
	
	public void cutCurrentCache() {
		List<File> tiles = new ArrayList<File>();
		long total = listTiles(new File(Constants.FORECAST_DIR), tiles);
		if (total <= maxBytes) return;
		
		// Least recently modified first, so the loop below deletes from the oldest.
		Collections.sort(tiles, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		for (File tile : tiles) {
			if (total <= maxBytes) break;
			long len = tile.length();
			// A tile that cannot be deleted stays in the total, and the loop goes on to the next
			// one.
			if (tile.delete()) total -= len;
		}
		Log.d("TFT", "TileCleaner. Cache size after cut: " + total);
	}
	
	// Adds the files under _dir to _tiles and returns their total size
	private long listTiles(File _dir, List<File> _tiles) {
		long size = 0;
		File[] children = _dir.listFiles();
		// A missing or unreadable folder counts as empty.
		if (children == null) return 0;
		for (File child : children) {
			if (child.isDirectory()) {
				if (!child.equals(downloadedMapsDir)) size += listTiles(child, _tiles);
			} else {
				_tiles.add(child);
				size += child.length();
			}
		}
		return size;
	}
}
