package com.meldavia.downloadmap;

/**
 * A map tile key: x = column, y = row, z = zoom level.
 */
public class Triplet {
	
	private final int x;
	private final int y;
	private final int z;
	
	/**
	 * Argument order is column, row, zoom, as the getters read them.
	 */
	public Triplet(int _x, int _y, int _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}
}
