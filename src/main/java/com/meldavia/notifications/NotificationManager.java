package com.meldavia.notifications;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;

import com.meldavia.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Manages the notifications, whether text-to-speech messages or sounds from resources
 */
public class NotificationManager {
	private Context applicationContext;
	private TextToSpeech textToSpeech;
	private MediaPlayer mPlayer;
    private OnUtteranceCompletedListener utteranceCompletedListener=new OnUtteranceCompletedListener()
    {
        public void onUtteranceCompleted(String uttId){
            // The lock is the listener object itself, so a thread waiting for an utterance to end
            // must wait on this same listener instance.
            synchronized(this) 
            {
                this.notifyAll();
                Log.d("VT","Utterance Finished");
            }
        }
    };
    
	private OnInitListener TTSListener = new OnInitListener() {
        public void onInit(int status) {
        	if (status == TextToSpeech.SUCCESS) {
        		// The listener is attached only once the engine reports SUCCESS; playTTS attaches
        		// it again before each speak call.
        		textToSpeech.setOnUtteranceCompletedListener(utteranceCompletedListener);
		        // result is fixed at 0 and no setLanguage call is made here, so the branch below
		        // runs only if a language constant equals 0.
		        int result = 0;
		        if (result == TextToSpeech.LANG_MISSING_DATA
		                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
		           // Language data is missing or the language is not supported.
		        	Log.d("VT", "Language is not available.");
		        }
	        } else {
	        	Log.d("VT","Could not initialize TextToSpeech.");
	        }
	    }    	
	};

	/**
	 * constructor. Receives the application context to obtain the needed objects to 
	 * engage the notification functions.
	 * It creates an instance of the text to speech engine
	 * @param _applicationContext
	 */
	public NotificationManager (Context _applicationContext) {
		applicationContext = _applicationContext;
		// Initialisation is asynchronous; calls made before onInit reports success may find the
		// engine not ready.
		textToSpeech = new TextToSpeech(applicationContext, TTSListener);
	}
	
	/**
	 * Returns the language in which the embedded Text to speech engine is currently set
	 * @return
	 */
	public String getTTSLanguage() {
		String TTSLanguage = null;
		try {
			if (textToSpeech != null) {
				TTSLanguage = textToSpeech.getLanguage().toString();
			}
			// If the main engine is null or returned no language, a second engine is created just
			// to read its language.
			if (TTSLanguage == null) {
				TTSLanguage = (new TextToSpeech(applicationContext,TTSListener)).getLanguage().toString();
			}
		} catch (Exception e) {
			Log.d("TFT"," NotigicationManager. getTTSLanguage");
		}
		return TTSLanguage;
	}
	
	public void setTTSLanguage(Locale _loc) {
		textToSpeech.setLanguage(_loc);
	}
	
	/**
	 * Encapsulates the function of playing a TTS message
	 * @param _msg
	 * @param _mode
	 */
	public void playTTS(String _msg, int _mode, float _speed) {
		Log.d("VT Lang", textToSpeech.getLanguage().toString());
		textToSpeech.setOnUtteranceCompletedListener(utteranceCompletedListener);
		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
	    Log.d("VT", _msg);
	    myHashAlarm.put(
	    	TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Sample");
	    textToSpeech.setSpeechRate(_speed);
	    textToSpeech.speak(_msg, _mode, myHashAlarm);
		
	}
	
	/**
	 * Play the required notifications sound from the list of available notification sounds
	 * @param _notificationType
	 */
	public void playNotification (int _notificationType) {
		try {
			// _notificationType is passed straight to getDefaultUri, so it should be a
			// RingtoneManager TYPE_ constant.
			Uri notification=RingtoneManager.getDefaultUri(_notificationType);
	        Ringtone r = RingtoneManager.getRingtone(applicationContext, notification);
	        r.play();
		} catch(Exception e){
			
		}
	}

	/**
	 * Play the required sound from resources
	 * @param _resId
	 */
	public void playSound(int _resId) {
		// Each call releases the previous player before it replaces mPlayer.
		if (mPlayer != null) mPlayer.release();
		mPlayer=MediaPlayer.create(applicationContext, _resId);
		Log.d("VT","Duration: "+String.valueOf(mPlayer.getDuration()));
		mPlayer.start();
	}
	
	public void shutdown() {
		textToSpeech.shutdown();
	}
}
