package com.zenvitec.palu;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvitec.palu.util.ViewUtil;

/**
 * Base of the app's activities: the manual refresh setting, the network state and the ad height.
 */
public class CommonActivity extends Activity {
	// Height of the standard banner in dp, used before the ad view is laid out.
	public static final int DEFAULT_AD_HEIGHT_DP = 50;

	protected boolean m_manualRefresh = false;

	public boolean isManualRefresh() {
		return m_manualRefresh;
	}

	// ネットワークが使えるかどうか
	public boolean checkNetworkActive() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// サーバーが使えるかどうか
	public boolean getServerActive() {
		return checkNetworkActive();
	}

	public int getAdHeight() {
		return (int)ViewUtil.convertDp2Px(DEFAULT_AD_HEIGHT_DP, this);
	}
}
