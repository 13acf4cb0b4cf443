package zentemex.ad.sdk.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

/**
 * Runs a test against the stand-in ad server, with a MasAdView in an activity.
 */
abstract class AdServerTest {

	/**
	 * A refresh of 45 becomes a 45000 ms view interval once the ad is shown.
	 */
	static final String ICON_AD = "{\"type\": \"icon\", \"title\": \"Icon title\", \"description\": \"Icon text\","
			+ " \"icon\": \"/images/icon.png\", \"actionIcon\": \"/images/action.png\", \"link\": \"https://example.com/icon\","
			+ " \"linkType\": \"overlay\", \"refresh\": 45, \"width\": 300, \"height\": 50}";
	static final String IMAGE_AD = "{\"type\": \"image\", \"image\": \"/images/banner.png\", \"link\": \"https://example.com/image\","
			+ " \"linkType\": \"nomal\", \"refresh\": 45, \"width\": 320, \"height\": 50}";

	AdServer server;
	Activity activity;
	int received;
	int failed;
	boolean lastRefreshed;

	/** Starts the server with these ads and points the SDK at it. */
	void startServer(String... ads) throws Exception {
		// No ads gives "[]", for which the server answers with no ad.
		server = new AdServer(0, "[" + String.join(",", ads) + "]");
		// This must be set before the view's first request, as the address is read on each
		// request.
		System.setProperty("zentemex.ad.server", "http://127.0.0.1:" + server.getPort() + "/ad");
	}

	/** Starts the server with these ads, puts a new MasAdView on screen and waits for its first ad. */
	MasAdView showFirstAd(String... ads) throws Exception {
		startServer(ads);
		MasAdView view = newView();
		activity.setContentView(view);
		waitFor(() -> received == 1);
		return view;
	}

	/** A new MasAdView with a counting listener, in a new activity but not yet on its screen. */
	MasAdView newView() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MasAdView view = new MasAdView(activity);
		view.setAdListener(new AdProxyListener() {
			public void onReceiveAd(MasAdView adView) {
				received++;
				lastRefreshed = adView.isRefreshed;
			}

			public void onFailedToReceiveAd(MasAdView adView) {
				failed++;
			}
		});
		return view;
	}

	/** Runs the main looper, with short sleeps for the request thread, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms give about 5 s before timing out.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One last idle runs main-thread work posted after the final check.
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs what the main looper has due over that time. */
	static void idleFor(Duration duration) {
		// This advances the looper's clock, so refresh timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}
}
