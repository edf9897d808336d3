package com.meldavia.util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class StringFormaters {
	
	public static final int FILE_NAME = 0;
	public static final int TRKPT_TS = 1;
	public static final int USER_FRIENDLY = 2;
	
	private StringFormaters() {
		// Prevents instantiation
	}
	
	
	public static String formatFloat(float _value, int _decimals) {
		// keep only a fixed number of decimals, at most 10
	  	if (_decimals > 10) _decimals = 10;
	  	String valorTemp;
		
		String retVal;
		
		// primero pasamos a String quitando la notacion cientifica
		try {
			// The exact binary value of the float is written out, so 0.1f yields many digits.
			// Truncating them below rounds down in magnitude rather than to nearest.
			valorTemp = new BigDecimal(_value).toPlainString();
		} catch (Exception e) {
			Log.d("TFT", "StringFormaters. formatFloat " + e.getMessage());
			// The fallback keeps the "0." prefix plus _decimals zeros, so 2 decimals gives "0.00".
			// A negative _decimals makes substring throw.
			retVal = "0.00000000000".substring(0,_decimals+2);
			return retVal;
		}
		// pasamos valor y decimales
		int i = valorTemp.indexOf(".", 0); // POSICION DEL SEPARADOR DECIMAL
		// sin separador decimal añadimos ".00000000000"
		if (i<0) {
			valorTemp = valorTemp + ".00000000000";
			i = valorTemp.indexOf(".", 0); // POSICION DEL SEPARADOR DECIMAL
		} else {
			// Padding with zeros guarantees enough characters for up to 10 decimals even when the
			// plain string is short, e.g. "2.5" becomes "2.500000000000".
			valorTemp = valorTemp + "00000000000"; // algunos numero se quedan cortos
		}
		try {
			// This cuts rather than rounds. For "12.3456" with 2 decimals it keeps "12" plus
			// ".34", giving "12.34".
			retVal = valorTemp.substring(0, i) + valorTemp.substring(i, i+_decimals+1);
			// With zero decimals the separator is dropped as well, leaving only the integer part.
			if (_decimals==0)
				retVal = valorTemp.substring(0, i);
		} catch (Exception e) {
			Log.d("TFT", "StringFormaters. formatFloat " + e.getMessage());
			retVal = String.valueOf(_value);
		}
	  	return retVal;
	}
	
	public static String longToTime(long _milis) {
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");//formats to 09:23:53
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_milis);
		String formatted = dateFormat.format(cal.getTime());
		return formatted;
	}
	
	public static String bearingThreeDigits(Integer paramRumbo) {
		Integer paramRumboAbs = Math.abs(paramRumbo);
		String rumboTemp;
		rumboTemp = paramRumboAbs.toString() + "\u00BA";
		if (Math.abs(paramRumbo) < 10) { // one digit
			return (paramRumbo < 0 ? "-" : "") + "00" + rumboTemp; 
		} else if (Math.abs(paramRumbo)  < 100) { // two digits
			return (paramRumbo < 0 ? "-" : "") + "0" + rumboTemp;	
		} 
		return (paramRumbo < 0 ? "-" : "") + rumboTemp;
	}
	
	public static String degreesToDecimalDegrees(float _degrees) {
		String rumboTemp;
		rumboTemp = formatFloat(_degrees,4) + "\u00BA";
		return rumboTemp;
	}
	
	public static String degreesToDecimalMinutes(float _degrees) {
		String rumboTemp;
		int degreesInt = (int) _degrees;
		// The cast truncates toward zero, so for negative input the degrees carry the sign and the
		// minutes are forced positive. For example, -3.5 gives "-3º 30.00'" and -0.5 "-0º 30.00'".
		float minutes = (_degrees - degreesInt) * 60 ;
		if (minutes < 0 ) minutes = -1 * minutes;
		rumboTemp = (_degrees < 0 && degreesInt == 0 ? "-" : "") + degreesInt + "\u00BA " + formatFloat(minutes,2) + "'";
		return rumboTemp;
	}
	
	public static String degreesToSeconds(float _degrees) {
		String rumboTemp;
		int degrees = (int) _degrees;
		float minutes = (_degrees - degrees) * 60 ;
		int minutesInt = (int) minutes;
		// The seconds are truncated, not rounded, so float error can show 59'' where 0'' of the
		// next minute is meant.
		int secondsInt = (int) ((minutes - minutesInt) * 60);
		rumboTemp = (_degrees < 0 && degrees == 0 ? "-" : "") + degrees + "\u00BA " + Math.abs(minutesInt) + "' " + Math.abs(secondsInt) + "''" ;
		return rumboTemp;
	}
	
	public static String formatHour(int _seconds) {
		// Integer division truncates toward zero, so every part keeps the input's sign. The sign
		// is printed once and the parts are shown as absolute values. For example, -3725 gives
		// "-1h2'5''".
		int hour = _seconds / 3600;
		int min = (_seconds - (hour*3600)) / 60;
		int sec =  _seconds - (hour*3600) - (min * 60);
		String s = _seconds < 0 ? "-" : "";
		return s + String.valueOf(Math.abs(hour)) + "h" + String.valueOf(Math.abs(min)) + "'" + String.valueOf(Math.abs(sec)) + "''";
	}
	
	public static String milisToDate(long _milis, int _format) {
		// A track point time is written in UTC, as its "Z" says; the other formats are local.
		Calendar c = new GregorianCalendar(_format == TRKPT_TS ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		c.setTimeInMillis(_milis);
		
		String msgDay = String.valueOf(c.get(Calendar.DATE));
		// This left-pads to two digits: "7" becomes "07", and "12" stays "12".
		msgDay = String.valueOf("0".concat(msgDay).subSequence(msgDay.length()-1,msgDay.length()+1));
		String msgMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		msgMonth = String.valueOf("0".concat(msgMonth).subSequence(msgMonth.length()-1,msgMonth.length()+1));
		String msgYear = String.valueOf(c.get(Calendar.YEAR));
		
		String msgHour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		msgHour = String.valueOf("0".concat(msgHour).subSequence(msgHour.length()-1,msgHour.length()+1));
		String msgMinutes = String.valueOf(c.get(Calendar.MINUTE));
		msgMinutes = String.valueOf("0".concat(msgMinutes).subSequence(msgMinutes.length()-1,msgMinutes.length()+1));
		String msgSeconds = String.valueOf(c.get(Calendar.SECOND));
		msgSeconds = String.valueOf("0".concat(msgSeconds).subSequence(msgSeconds.length()-1,msgSeconds.length()+1));
		// The milliseconds take three digits: 5 ms prints as ".005".
		String msgMiliSeconds = String.valueOf(1000 + c.get(Calendar.MILLISECOND)).substring(1);
		
		
		if (_format == FILE_NAME)
			return msgYear + msgMonth + msgDay + "_" + msgHour + msgMinutes;
		else if (_format == TRKPT_TS) // yyyy-mm-ddThh:mm:ss.mmmZ
			return msgYear + "-" + msgMonth + "-" + msgDay + "T" + msgHour + ":" + msgMinutes  + ":" + msgSeconds + "." + msgMiliSeconds + "Z";
		else if (_format == USER_FRIENDLY) // yyyy-mm-dd hh:mm:ss
			return msgYear + "-" + msgMonth + "-" + msgDay + " " + msgHour + ":" + msgMinutes  + ":" + msgSeconds;
		else
			return "";
	}
	
	public static long dateToMillis(String _strDate, String _dateFormat ) {
		String modDate;
		
		// strip the ISO "T" separator and "Z" suffix before parsing; the time is read as UTC
		modDate = _strDate.replace("T", " ").replace("Z", "");
		long time ;
		try {
			SimpleDateFormat utcFormat = new SimpleDateFormat(_dateFormat, Locale.ENGLISH);
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			time = utcFormat.parse(modDate).getTime();
		} catch (Exception e) {
			Log.d("TFT", "StringFormaters. dateToMillis " + e.getMessage());
			time = 0;
		}
		
		return time;
	}
	

}
