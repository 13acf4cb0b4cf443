/*
 * Sample app activity whose whole content is a MasAdView; it listens for ads itself and counts
 * each one received, which ExampleActivityTest waits on.
 */
package zentemex.ad.sdk.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import zentemex.ad.sdk.android.AdProxyListener;
import zentemex.ad.sdk.android.MasAdView;

/**
 * An app's activity that shows a banner ad.
 */
public class ExampleActivity extends Activity implements AdProxyListener {

	public MasAdView adView;
	public int adsReceived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adView = new MasAdView(this);
		adView.setAdListener(this);
		setContentView(adView);
	}

	public void onReceiveAd(MasAdView adView) {
		adsReceived++;
		// isRefreshed is true when the ad replaced an earlier one by timed refresh.
		Log.i("ExampleActivity", "Received ad " + adsReceived + (adView.isRefreshed ? ", refreshed" : ""));
	}

	public void onFailedToReceiveAd(MasAdView adView) {
		Log.i("ExampleActivity", "No ad received");
	}
}
