package zentemex.ad.sdk.android;

import android.content.Context;

/**
 * Screen metrics, the targeting values that MasAdView's setters store, and the ad server's address.
 */
public class MasAdManager {

	/** Targeting values sent with each request; null until set. */
	static String gender;
	static String age;
	static String address;

	/**
	 * The ad server's address, read from the system property zentemex.ad.server.
	 */
	static String getServer() {
		// Read on every request, so a new value applies to the next request; tests point it at a
		// local server.
		return System.getProperty("zentemex.ad.server", "http://127.0.0.1:8080/ad");
	}

	/** Screen width in pixels. */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Screen height in pixels. */
	static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
