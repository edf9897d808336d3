/*
 * Holds two public boolean flags, both starting false.
 */
package com.meldavia.thefasttrack;

public class TheFastTrackGlobalState {

	public boolean longClick_isClicked = false;
	public boolean map_isClicked = false;
}
