package com.meldavia.stubs;

import android.content.Context;
import android.net.Uri;

import com.meldavia.thefasttrack.R;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the device's media decoder: registers the length of each res/raw sound, so that
 * MediaPlayer.create returns a player for it.
 */
public class RawSounds {

	public static void register(Context context) {
		for (int id : new int[] {R.raw.beep, R.raw.beep_single, R.raw.firework, R.raw.horn}) {
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
			// Every sound is given a length of 500 ms here, whatever its file holds, whereas a
			// real decoder reads the actual length.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
		}
	}
}
