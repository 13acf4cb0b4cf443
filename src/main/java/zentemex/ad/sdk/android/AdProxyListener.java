package zentemex.ad.sdk.android;

/**
 * The app's listener, set with MasAdView.setAdListener. Both methods run on the main thread; the
 * listener may read MasAdView.isRefreshed.
 */
public interface AdProxyListener {

	/**
	 * Runs for every ad shown, refreshes included; isRefreshed tells them apart.
	 */
	void onReceiveAd(MasAdView adView);

	void onFailedToReceiveAd(MasAdView adView);
}
