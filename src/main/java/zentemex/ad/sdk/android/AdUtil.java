/*
 * Relays a view's ad outcome to the listener stored in its adListener field.
 */
package zentemex.ad.sdk.android;

/**
 * Calls the view's AdProxyListener.
 */
class AdUtil {

	static void onReceiveAd(MasAdView adView) {
		adView.adListener.onReceiveAd(adView);
	}

	static void onFailedToReceiveAd(MasAdView adView) {
		adView.adListener.onFailedToReceiveAd(adView);
	}
}
