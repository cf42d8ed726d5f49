// Stand-in for the Google Mobile Ads SDK (not served here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	private final int m_width;
	private final int m_height;

	public AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}

	/** The anchored adaptive banner: the given width and the standard 50dp banner height. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, 50);
	}

	public int getWidth() { return m_width; }
	public int getHeight() { return m_height; }
	public int getHeightInPixels(Context context) {
		return (int)(m_height * context.getResources().getDisplayMetrics().density);
	}
}
