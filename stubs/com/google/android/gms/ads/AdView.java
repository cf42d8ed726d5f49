// Stand-in for the Google Mobile Ads SDK (not served here): an ad service is not rebuilt, so this
// banner keeps its size and never loads an ad; every load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String m_adUnitId;
	private AdSize m_adSize;
	private AdListener m_listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) { m_adUnitId = adUnitId; }
	public String getAdUnitId() { return m_adUnitId; }

	public void setAdSize(AdSize adSize) {
		m_adSize = adSize;
		setMinimumHeight(adSize.getHeightInPixels(getContext()));
	}

	public void setAdListener(AdListener listener) { m_listener = listener; }

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (m_listener != null) {
					m_listener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad service"));
				}
			}
		});
	}

	public void resume() {}
	public void pause() {}
	public void destroy() {}
}
