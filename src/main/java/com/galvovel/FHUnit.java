package com.galvovel;

import android.app.Activity;

/**
 * Holds the host activity that PhoneData reads its device and app data through.
 */
public class FHUnit {

	public static Activity FHActivity;

	/**
	 * Keeps the host activity and fills PhoneData from it.
	 */
	public static void init(Activity activity) {
		FHActivity = activity;
		PhoneData.initData();
	}
}
