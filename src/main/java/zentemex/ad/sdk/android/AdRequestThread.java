package zentemex.ad.sdk.android;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the ad server for one ad and hands the result to the view's AdProxy.ViewHandler.
 */
class AdRequestThread extends Thread {

	/**
	 * A weak reference, so a request in flight does not keep a removed view alive.
	 */
	private final WeakReference<MasAdView> viewRef;

	AdRequestThread(MasAdView adView) {
		viewRef = new WeakReference<MasAdView>(adView);
	}

	@Override
	public void run() {
		AdProxy adProxy = requestAd();
		// If the view was collected during the request, the result is dropped and no one is
		// notified.
		MasAdView adView = viewRef.get();
		if (adView == null) {
			return;
		}
		try {
			MasAdView.getProxyHelper(adView).handleResult(adProxy);
		} finally {
			// Without this no later request is ever made.
			MasAdView.clearLoading(adView);
		}
	}

	/** Returns the received ad, or null when the server has none or the request fails. */
	private AdProxy requestAd() {
		Uri.Builder uri = Uri.parse(MasAdManager.getServer()).buildUpon();
		// Only values that were set are sent, in this order; tests expect
		// "gender=2&age=C&address=13&test=1".
		if (MasAdManager.gender != null) {
			uri.appendQueryParameter("gender", MasAdManager.gender);
		}
		if (MasAdManager.age != null) {
			uri.appendQueryParameter("age", MasAdManager.age);
		}
		if (MasAdManager.address != null) {
			uri.appendQueryParameter("address", MasAdManager.address);
		}
		if (MasAdView.getTestMode()) {
			uri.appendQueryParameter("test", "1");
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			connection.setRequestProperty("User-Agent", MasAdView.getUserAgent());
			int status = connection.getResponseCode();
			// Any status but 200 means no ad, including a 204 empty answer.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.i("AdRequestThread", "No ad, status " + status);
				return null;
			}
			// The body is read as UTF-8 whatever charset the response declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line).append('\n');
			}
			reader.close();
			return new AdProxy(new JSONObject(body.toString()));
		} catch (Exception e) {
			Log.e("AdRequestThread", "exception caught in AdRequestThread.requestAd(), " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
