// Stand-in for the Google Mobile Ads SDK (not served here): just the members Palu calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(LoadAdError adError) {}
	public void onAdOpened() {}
	public void onAdClicked() {}
	public void onAdClosed() {}
}
