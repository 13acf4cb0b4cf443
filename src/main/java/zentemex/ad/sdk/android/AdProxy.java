package zentemex.ad.sdk.android;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad received from the ad server, and the container it is shown in.
 */
class AdProxy {

	/** When set, the container starts it each time it becomes pressed. */
	static Intent intent;

	/** "image" or "icon". */
	final String type;
	final String image;
	final String title;
	final String description;
	/** "NULL" when the ad has no icon. */
	final String icon;
	/** "NULL" when the ad has no action icon. */
	final String actionIcon;
	final String link;
	/** "nomal" opens the link in the browser, "overlay" in an AdOverlay. */
	final String linkType;
	/** Refresh interval in seconds; negative keeps the view's interval. */
	final double refresh;
	/** Size in dp. */
	final int width;
	final int height;

	private AdProxyListener listener;

	/**
	 * type, link, linkType, width and height are required: a missing one throws JSONException,
	 * which AdRequestThread turns into no ad.
	 */
	AdProxy(JSONObject ad) throws JSONException {
		type = ad.getString("type");
		// Null, not an empty string, when the ad has no image.
		image = ad.optString("image", null);
		// A missing title or description gives an empty string.
		title = ad.optString("title");
		description = ad.optString("description");
		icon = ad.optString("icon", "NULL");
		actionIcon = ad.optString("actionIcon", "NULL");
		link = ad.getString("link");
		linkType = ad.getString("linkType");
		// -1 when absent, so the view keeps its own interval.
		refresh = ad.optDouble("refresh", -1.0);
		width = ad.getInt("width");
		height = ad.getInt("height");
	}

	/** The refresh interval in seconds. */
	double getRefreshInterval() {
		return refresh;
	}

	/** The width in dp. */
	int getContainerWidth() {
		return width;
	}

	int getContainerHeight() {
		return height;
	}

	/** Converts dp to pixels with the density of the latest container. */
	int dpToPixels(int dp) {
		// The cast truncates: 50 dp at density 2 gives 100 px, and 33 dp at 1.5 gives 49.
		return (int) (dp * AdContainer.getDensity());
	}

	/**
	 * Keeps the container as this ad's listener and puts the ad into it, once for each container.
	 */
	void setAdContainer(AdContainer adContainer) {
		// Compared by identity, so calling again with the same container does not fill its views
		// twice.
		if (listener == adContainer) {
			return;
		}
		listener = adContainer;
		// Any type other than "image" is shown as an icon ad.
		if ("image".equals(type)) {
			listener.setImageView(image);
			listener.setImageLink(link, linkType);
		} else {
			listener.setIconView(title, description, icon, actionIcon);
			listener.setIconLink(link, linkType);
		}
	}

	/**
	 * The container side of an ad.
	 */
	interface AdProxyListener {

		void setImageView(String url);

		void setImageLink(String url, String type);

		void setIconView(String title, String desc, String iconImage, String actionIcon);

		void setIconLink(String url, String type);
	}

	/**
	 * The view's side of a request, run on the request thread: shows the received ad, or reports
	 * that none came and schedules the next try.
	 */
	static class ViewHandler {

		private final MasAdView adView;
		/**
		 * The latest container built. MasAdView.AddContainer holds it only weakly until it attaches
		 * it, so without this it could be collected first and the ad never shown.
		 */
		private AdContainer adContainer;

		ViewHandler(MasAdView adView) {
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
}
