package com.meldavia.util;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Points outside servers at one base URL given by the system property "tft.hosts.base", e.g.
 * "http://127.0.0.1:8089": "https://host/path" becomes "http://127.0.0.1:8089/host/path".
 * Unset or empty, every URL is returned exactly as written.
 */
public final class HostOverride {

	private static String base() {
		String base = System.getProperty("tft.hosts.base");
		// Read on every call, so a property set later applies to URLs built after it.
		return base == null || base.isEmpty() ? null : base;
	}

	public static String url(String url) {
		String base = base();
		// Only the scheme is replaced; the host becomes the first path segment. URLs not starting
		// with http or https stay unchanged.
		return base == null ? url : url.replaceFirst("^https?://", base + "/");
	}

	public static String[] urls(String... urls) {
		String[] result = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			result[i] = url(urls[i]);
		}
		return result;
	}

	/** The standard tile source; its name stays "Mapnik" so the tile cache folder does not change. */
	public static OnlineTileSourceBase mapnik() {
		if (base() == null) {
			return TileSourceFactory.MAPNIK;
		}
		return new XYTileSource("Mapnik", ResourceProxy.string.mapnik, 0, 18, 256, ".png", urls(
				"http://a.tile.openstreetmap.org/",
				"http://b.tile.openstreetmap.org/",
				"http://c.tile.openstreetmap.org/"));
	}
}
