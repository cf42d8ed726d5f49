/*
 * Returns the app's single private SharedPreferences store named by STORAGE_NAME and defines keys
 * for grid view heights. Any context works, since it is resolved to the application context first.
 */
package com.zenvitec.palu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
	public static final String KEY_GRIDVIEW_HEIGHT_PORTRAIT="GV_HEIGHT_PORTLAIT";
	public static final String KEY_GRIDVIEW_HEIGHT_LANDSCAPE="GV_HEIGHT_LANDSCAPE";
	public static final String KEY_GRIDVIEW_HEIGHT_SQUARE="GV_HEIGHT_SQUARE";

	private static final String STORAGE_NAME = "PaluPref";
	
	public static SharedPreferences getSharedPreferences(Context context) {
		Context appCtx = context.getApplicationContext();
		return appCtx.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
	}
}
