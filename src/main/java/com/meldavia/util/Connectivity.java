/*
 * Reports whether the device has an active network by asking ConnectivityManager for the active
 * network info. Any non-null result counts as available.
 */
package com.meldavia.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

	public static boolean isNetworkAvailable(Activity _mActivity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) _mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
}
