package com.meldavia.stubs;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Stands in for a text-to-speech engine: Robolectric's answers no language, this one answers the
 * language it was set to, or the default locale's until one is set.
 */
@Implements(TextToSpeech.class)
public class ShadowTextToSpeechEngine extends ShadowTextToSpeech {

	@Implementation
	protected Locale getLanguage() {
		Locale language = getCurrentLanguage();
		return language != null ? language : Locale.getDefault();
	}
}
