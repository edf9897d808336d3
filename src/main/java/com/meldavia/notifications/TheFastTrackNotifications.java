/*
 * Turns countdown time and navigation state into sounds and spoken messages, all played through
 * one NotificationManager. handleChronoNotification is meant to be called over and over with the
 * time left; the notified flag and the notifiedSecond array carry state between calls so that each
 * minute mark and each of the last seconds sounds once. handleNavigationInfo picks English or
 * Spanish phrases from the speech engine's language and formats values with formatSpeedVal and
 * formatDistanceVal. It then speaks them as a flushed first utterance followed by queued ones.
 * lastNotificationTime is set at construction and after each spoken update, and callers may read
 * or overwrite it.
 */
package com.meldavia.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import com.meldavia.thefasttrack.Boat;
import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.Leg;
import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.thefasttrack.Waypoint;
import com.meldavia.util.StringFormaters;

import java.util.Locale;

public class TheFastTrackNotifications {
	/**
	 * True once the sound for the current whole-minute mark has played; cleared as soon as a call
	 * falls off a minute boundary.
	 */
	boolean notified=false;
    Long lastNotificationTime=(long)0;
	NotificationManager notificationManager;
	Context mContext;
	SharedPreferences preferences;
	
	static final int LANG_ENG=0;
	static final int LANG_SPA=1;
	
	/**
	 * Spoken in place of the decimal point; handleNavigationInfo resets it on each call, so the
	 * format methods follow the language of the latest update.
	 */
	String st_Point=" point ";
	
	String[] numberString;
	/**
	 * Covers seconds 0 to 10 as indexes into notifiedSecond, with 11 used as the point where the
	 * flags are cleared.
	 */
	static final int LAST_SECS=11;
	boolean[] notifiedSecond;
	
	
	public TheFastTrackNotifications(Context mContext, SharedPreferences _preferences) {
		notificationManager = new NotificationManager(mContext);
		
		notifiedSecond = new boolean[LAST_SECS];
		for (int i=0;i<LAST_SECS;i++) {
			notifiedSecond[i]=false;
		}
		
		this.mContext = mContext;
		preferences = _preferences;
		lastNotificationTime=System.currentTimeMillis();

		// Indexed by curSecond up to LAST_SECS - 1, so the resource array needs at least eleven
		// entries.
		numberString = mContext.getResources().getStringArray(R.array.numbers_array);
		
	}

    public void setLastNotificationTime(Long value) {
    	lastNotificationTime=value;
    }
    public Long getLastNotificationTime() {
    	return lastNotificationTime;
    }
	/**
	 * Works on whole seconds, so calls several times a second are expected; the flags stop repeats
	 * within the same second.
	 */
	public void handleChronoNotification(long leftMillis, boolean ttsOn) {
		// horn on every full minute, firework when the countdown reaches zero
		if ((leftMillis/1000) % 60==0) {
			// For example 120400 ms gives 120 s, and 120 % 60 is 0, so the horn plays once; any
			// time under 1000 ms gives 0 and the firework plays instead.
			if (!notified) {
				notified=true;
				if (leftMillis/1000==0) {
					notificationManager.playSound(R.raw.firework);				
				} else {
					notificationManager.playSound(R.raw.horn);
				}
			}				
		} else {
			notified=false;
		}
		if (ttsOn) {
			// The time is truncated to whole seconds, for example 7300 ms gives 7.
			int curSecond=(int)leftMillis/1000;
			// Each of seconds 0 to 10 is spoken once at rate 1.5, and QUEUE_FLUSH cuts off
			// whatever was still being said.
			if ((curSecond<LAST_SECS) && (!notifiedSecond[curSecond])) {
				notificationManager.playTTS(numberString[curSecond],TextToSpeech.QUEUE_FLUSH,1.5f);
				notifiedSecond[curSecond]=true;
			} else if (curSecond==LAST_SECS) {
				for (int i=0;i<LAST_SECS;i++) {
					notifiedSecond[i]=false;
				}
			}
		}
	}


	/**
	 * Takes a speed in metres per second and converts it by unit format: knots through
	 * MPS_TO_KNOTS, km/h by 3.6, mph by 2.236936. For example 5 m/s with UNIT_METERS becomes 18
	 * with one decimal, then " kilometers per hour ", with '.' replaced by st_Point. An unknown
	 * format or language leaves the matching part empty.
	 */
	protected String formatSpeedVal(float _val, int _fmt, int _lang) {
		String _retValUnit = "";
		String _retValSpeed = "";
		switch (_fmt) {
		case Constants.UNIT_NAUTICAL: 
		case Constants.UNIT_HYBRID1:
		case Constants.UNIT_HYBRID2:
			_retValSpeed= StringFormaters.formatFloat((float)(_val*Constants.MPS_TO_KNOTS),1);
			if (_lang == LANG_ENG) {
				_retValUnit = " knots ";
			} else if (_lang == LANG_SPA) {
				_retValUnit = " nudos ";
			}
			break;
		case Constants.UNIT_METERS:
			_retValSpeed= StringFormaters.formatFloat((float)(_val*3.6),1);
			if (_lang == LANG_ENG) {
				_retValUnit = " kilometers per hour ";
			} else if (_lang == LANG_SPA) {
				_retValUnit = " kilómetros hora ";
			}
			break;
		case Constants.UNIT_IMPERIAL:
			_retValSpeed= StringFormaters.formatFloat((float)(_val*2.236936),1);
			if (_lang == LANG_ENG) {
				_retValUnit = " miles per hour ";
			} else if (_lang == LANG_SPA) {
				_retValUnit = " millas por hora ";
			}
			break;
		} 
		String _retVal = _retValSpeed.concat(_retValUnit);
		return _retVal.replace(".",st_Point);
	}

	/**
	 * Takes a distance in metres; when _elevation is set, the small unit (metres or feet) is
	 * always used, so an altitude is never spoken in miles or kilometres.
	 */
	protected String formatDistanceVal(float _val, int _fmt, int _lang, boolean _elevation) {
		String _retValUnit = "";
		String _retValDist = "";
		
		switch (_fmt) {
		case Constants.UNIT_NAUTICAL:
			// Format 0 uses nautical miles, for example 3704 m gives 2.00; an elevation goes on to
			// metres.
			if (!_elevation) {
				_retValDist= StringFormaters.formatFloat((float)(_val*Constants.MTS_TO_NM),2);
				if (_lang == LANG_ENG) {
					_retValUnit = " miles ";
				} else if (_lang == LANG_SPA) {
					_retValUnit = " millas ";
				}
				break;
			}
		case Constants.UNIT_METERS:
		case Constants.UNIT_HYBRID1:
			// Over 1000 m a distance is given in kilometres, for example 2500 gives 2.50;
			// otherwise it is whole metres.
			if ((!_elevation) & (_val>1000)) {
				_retValDist= StringFormaters.formatFloat(_val/1000,2);
				if (_lang == LANG_ENG) {
					_retValUnit = " kilometers ";
				} else if (_lang == LANG_SPA) {
					_retValUnit = " kilómetros ";
				}
			} else {
				_retValDist= StringFormaters.formatFloat(_val,0);
				if (_lang == LANG_ENG) {
					_retValUnit = " meters ";
				} else if (_lang == LANG_SPA) {
					_retValUnit = " metros ";
				}
			}
			break;
		case Constants.UNIT_IMPERIAL:
		case Constants.UNIT_HYBRID2:
			// For example 2000 m is about 1.24 miles and stays in miles, while 1000 m is about
			// 0.62 miles and becomes 3281 feet.
			if ((!_elevation) & (_val*0.000621371192>1)) {
				_retValDist= StringFormaters.formatFloat((float)(_val*0.000621371192),2);
				if (_lang == LANG_ENG) {
					_retValUnit = " miles ";
				} else if (_lang == LANG_SPA) {
					_retValUnit = " millas ";
				}
			} else {
				_retValDist= StringFormaters.formatFloat((float)(_val*3.2808),0);
				if (_lang == LANG_ENG) {
					_retValUnit = " feets ";
				} else if (_lang == LANG_SPA) {
					_retValUnit = " piés ";
				}				
			}
		}
		String _retVal = _retValDist.concat(_retValUnit);
		return _retVal.replace(".",st_Point);
	}
	
	/**
	 * Nothing is spoken when the speech engine's language cannot be read and getTTSLanguage
	 * returns null.
	 */
	public void handleNavigationInfo(Leg prevLeg, Leg curLeg, Waypoint dstWpt,Boat mBoat, int prefUnits, TheFastTrackActivity mTFT) {

		String msgWpt="";
		String msgSpd="";
		String msgCourse="";
		String msgDistance="";
		String msgVMG="";
		String msgDev="";
		int lang = LANG_ENG;
		
		String msgBase="Information update";
		String st_Sailing=" Sailing to ";
		String st_Speed=" Current Speed ";
		String st_SpeedAvgMot=" Average Moving Speed ";
		String st_TrkDistance=" Track distance ";
		String st_Course=" Course ";
		String st_Knots=" knots";
		String st_Deviance=" Deviance ";
		String st_Degrees="degrees";
		String st_PreviousVMG="Previous ";
		String st_PreviousDeviance="Previous ";
		String st_Improving="improving";
		String st_GettingWorse="getting worse";
		String st_Distance=" Distance to waypoint ";
		String st_Miles=" miles";
		String st_Meters=" meters";
		String st_Elevation = " Elevation ";
		String st_Elevation_Cumulative_Asc= " Cumulative Ascent ";
		st_Point=" point ";
		
		String ttsLang=notificationManager.getTTSLanguage();
		
		if (ttsLang != null) {
			if (ttsLang.startsWith("spa")) {
				lang = LANG_SPA;
				msgBase="Actualización";
				st_Sailing=" Navegando a  ";
				st_Speed=" Velocidad actual ";
				st_SpeedAvgMot=" Velocidad Media en Movimiento ";
				st_TrkDistance=" Distancia recorrida ";
				st_Course=" Rumbo ";
				st_Knots=" nudos";
				st_Deviance=" Desvío ";
				st_Degrees="grados";
				st_PreviousVMG=" anterior ";
				st_PreviousDeviance=" anterior ";
				st_Improving="mejorando";
				st_GettingWorse="empeorando";
				st_Distance=" Distancia a destino ";
				st_Miles=" millas";
				st_Meters=" metros";
				st_Point=" coma ";
				st_Elevation= " Altura ";
				st_Elevation_Cumulative_Asc= " Ascenso acumulado ";
				
			} else {
				// Any language other than Spanish sets the engine to English so it matches the
				// English phrases.
				notificationManager.setTTSLanguage(Locale.ENGLISH);
			}
			msgCourse=msgCourse.concat(st_Course.concat(
					String.valueOf((int)mBoat.getBearing())).concat(st_Degrees)).concat(". ");

			msgSpd=msgSpd.concat(st_Speed.concat(
					formatSpeedVal(mBoat.getSmoothSpeed(), prefUnits, lang))).concat(". ")
					.concat(st_SpeedAvgMot.concat(
							formatSpeedVal(mTFT.mTrackMgr.getAvgSpeedMov(), prefUnits, lang))).concat(". ");
			msgSpd=msgSpd.concat(st_TrkDistance.concat(
					formatDistanceVal((float)mTFT.mTrackMgr.getTotalDistance(),prefUnits, lang,false)));
			// Elevation and cumulative ascent are added only when the elevation preference is on.
			if (mTFT.getPreferenceShowElevationMetrics())  
				msgSpd=msgSpd.concat(".".concat(
						st_Elevation
						.concat(formatDistanceVal((float) mTFT.getBoat().getSmoothAltitude(),prefUnits, lang,true)))
						.concat(".".concat(
						st_Elevation_Cumulative_Asc
						.concat(formatDistanceVal((float) mTFT.mTrackMgr.getCumAscent(),prefUnits, lang,true)))
						));
	
			if (dstWpt != null) {
				float dist2Wpt=mBoat.getLocation().distanceTo(dstWpt.getLocation());
				if (prefUnits==Constants.UNIT_NAUTICAL) {
					// Nautical miles are split into whole and two-digit hundredths parts, for example
					// 2778 m gives 1 point 50 and 1945 m gives 1 point 05.
					int mi=(int)(dist2Wpt/Constants.NM_MTS); //nautic Miles
					// Adding 100 and dropping the first digit pads the hundredths to two digits,
					// so 5 becomes "05".
					int dec=(int) (100*((dist2Wpt/Constants.NM_MTS)-mi));
					msgDistance=msgDistance.concat(st_Distance.concat(
							String.valueOf(mi).concat(st_Point).concat(String.valueOf(100+dec).substring(1))).concat(st_Miles));
				} else {
					msgDistance=msgDistance.concat(st_Distance.concat(
							String.valueOf((int)dist2Wpt)).concat(st_Meters));
				}
				msgWpt=msgWpt.concat(
						st_Sailing.concat(
								dstWpt.getName()
						)
				);
				if (curLeg != null) {
					// VMG is divided by 0.514 and always spoken in knots, whatever prefUnits is.
					msgVMG=msgVMG.concat(" VMG ").concat(String.valueOf(
							StringFormaters.formatFloat(
									(float)(curLeg.getVmg()/0.514),1))
								).concat(st_Knots
							);
					msgDev=msgDev.concat(st_Deviance.concat(
							String.valueOf((int)curLeg.getAvgBearing())).concat(st_Degrees)
							);
					// The previous leg is compared only when both legs' getRoute2Wpt values
					// compare equal with ==.
					if ((prevLeg != null) && (prevLeg.getRoute2Wpt()==curLeg.getRoute2Wpt())) {
						msgVMG=msgVMG.concat(".").concat(st_PreviousVMG.concat(
								String.valueOf(
										StringFormaters.formatFloat(
												(float)(prevLeg.getVmg()/0.514),1))
										).concat(st_Knots)
								);
						msgDev=msgDev.concat(".").concat(st_PreviousDeviance.concat(
								String.valueOf((int)prevLeg.getAvgBearing())).concat(st_Degrees)
								);
						if (prevLeg.getVmg()<curLeg.getVmg()) {
							msgVMG=msgVMG.concat(", ").concat(st_Improving);
						} else {
							msgVMG=msgVMG.concat(", ").concat(st_GettingWorse);
						}
						// A lower average bearing than the previous leg counts as improving.
						if (prevLeg.getAvgBearing()>curLeg.getAvgBearing()) {
							msgDev=msgDev.concat(", ").concat(st_Improving);
						} else {
							msgDev=msgDev.concat(", ").concat(st_GettingWorse);
						}
					}
				}
				
			}
			// The first message flushes anything still queued and the rest are appended in order;
			// empty messages are still passed to playTTS.
			notificationManager.playTTS(msgBase, TextToSpeech.QUEUE_FLUSH,1);
			notificationManager.playTTS(msgWpt, TextToSpeech.QUEUE_ADD,1);
			notificationManager.playTTS(msgSpd, TextToSpeech.QUEUE_ADD,1);
			notificationManager.playTTS(msgDistance, TextToSpeech.QUEUE_ADD,1);
			notificationManager.playTTS(msgCourse, TextToSpeech.QUEUE_ADD,1);
			notificationManager.playTTS(msgVMG, TextToSpeech.QUEUE_ADD,1);
			notificationManager.playTTS(msgDev, TextToSpeech.QUEUE_ADD,1);
			// Marks when the last update was spoken, so callers can space out the next one.
			lastNotificationTime=System.currentTimeMillis();
		}

	}
}
