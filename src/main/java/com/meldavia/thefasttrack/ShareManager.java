package com.meldavia.thefasttrack;

import android.content.Intent;

public class ShareManager {
	
	/**
	 * Builds a chooser to send the given text as plain text.
	 */
	public static Intent createShareIntent(String _text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, _text);
		// A null title leaves the chooser title to the system.
		return Intent.createChooser(shareIntent, null);
	}
}
