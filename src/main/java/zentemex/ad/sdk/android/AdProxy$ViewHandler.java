package zentemex.ad.sdk.android;

/**
 * The view's side of a request, run on the request thread: shows the received ad, or reports
 * that none came and schedules the next try.
 */
class AdProxy$ViewHandler {

	private final MasAdView adView;
	/**
	 * The latest container built. MasAdView$AddContainer holds it only weakly until it attaches it,
	 * so without this it could be collected first and the ad never shown.
	 */
	private AdContainer adContainer;

	AdProxy$ViewHandler(MasAdView adView) {
		this.adView = adView;
	}

	/** Takes the request's result; null means no ad. */
	void handleResult(AdProxy adProxy) {
		if (adProxy != null) {
			adContainer = new AdContainer(adProxy, adView.getContext(), adView);
			adView.showAd(adProxy, adContainer);
		} else {
			MasAdView.notifyAdFailed(adView);
			MasAdView.resumeRefresh(adView);
		}
	}
}
