/*
 * Robolectric tests of MasAdView against a local AdServer, whose ads rotate in the given order.
 * Each test counts listener calls through AdServerTest, waits on them with waitFor, and moves the
 * main looper's clock with idleFor, comparing getLastRequestTime before and after a span to prove
 * that no request was made in it. The setter tests check how out-of-range values are clamped,
 * replaced or ignored.
 */
package zentemex.ad.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.time.Duration.ofSeconds;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasAdViewTest extends AdServerTest {

	@Test
	public void showsAnImageAd() throws Exception {
		AdContainer container = MasAdView.getContainer(showFirstAd(IMAGE_AD));
		assertNotNull(container.imageView.getDrawable());
		assertEquals(View.VISIBLE, container.imageView.getVisibility());
		// For an image ad the icon layout stays INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, container.contentLayout.getVisibility());
	}

	@Test
	public void noAdIsReportedAndRetried() throws Exception {
		startServer();
		MasAdView view = newView();
		idleFor(ofSeconds(10));
		activity.setContentView(view);
		// Until an ad is shown, a layout pass may request again, so wait for every answer.
		waitFor(() -> failed >= 1 && failed == server.requests.get());
		assertEquals(0, received);

		// The retry comes the view's interval after the failure.
		long last = MasAdView.getLastRequestTime(view);
		int failures = failed;
		// No request within 25 s and a new failure by 30 s: the retry falls inside that window.
		idleFor(ofSeconds(25));
		assertEquals(last, MasAdView.getLastRequestTime(view));
		idleFor(ofSeconds(5));
		waitFor(() -> failed > failures);
	}

	@Test
	public void targetingAndTestModeReachTheServer() throws Exception {
		startServer(ICON_AD);
		MasAdView view = newView();
		view.setGender(2);
		view.setAge("c");
		view.setAddress(13);
		view.testMode(true);
		activity.setContentView(view);
		waitFor(() -> received == 1);

		// The age letter arrives upper-cased, and the parameters keep the order in which
		// AdRequestThread appends them.
		assertEquals("gender=2&age=C&address=13&test=1", server.lastQuery);
		assertNotNull(MasAdView.getUserAgent());
		// The server received the same User-Agent header that the view reports.
		assertEquals(MasAdView.getUserAgent(), server.lastUserAgent);
	}

	@Test
	public void refreshSwapsInTheNextAdWithTheAdsInterval() throws Exception {
		MasAdView view = showFirstAd(ICON_AD, IMAGE_AD);
		view.setRefreshAnimation(2);
		AdContainer first = MasAdView.getContainer(view);
		assertFalse(lastRefreshed);
		// The ad's refresh of 45 seconds has become the view's interval, in milliseconds.
		assertEquals(45000, view.getRequestInterval());

		long last = MasAdView.getLastRequestTime(view);
		// Nothing at 40 s; at 45 s the server's next ad in rotation, IMAGE_AD, arrives.
		idleFor(ofSeconds(40));
		assertEquals(last, MasAdView.getLastRequestTime(view));
		idleFor(ofSeconds(5));
		waitFor(() -> received == 2);

		AdContainer second = MasAdView.getContainer(view);
		// A timed swap reports isRefreshed, removes the old container so only the new one is a
		// child, and both have run an alpha animation under setting 2.
		assertTrue(lastRefreshed);
		assertNull(first.getParent());
		assertSame(view, second.getParent());
		assertEquals(1, view.getChildCount());
		assertTrue(first.getAnimation() instanceof AlphaAnimation);
		assertTrue(second.getAnimation() instanceof AlphaAnimation);
	}

	@Test
	public void requestIntervalAndAnimationRules() throws Exception {
		MasAdView view = newView();
		// Seconds in, milliseconds out, clamped to 30 through 300 seconds: 10 gives 30000, 600
		// gives 300000, and 100 passes as 100000.
		view.setRequestInterval(10);
		assertEquals(30000, view.getRequestInterval());
		view.setRequestInterval(600);
		assertEquals(300000, view.getRequestInterval());
		view.setRequestInterval(100);
		assertEquals(100000, view.getRequestInterval());

		// Animation 0 turns refreshing off with interval 0; setting 1 brings back the earlier
		// 100000; 4 is kept while the out-of-range 7 falls back to 1.
		view.setRefreshAnimation(0);
		assertEquals(0, MasAdView.refreshAnimation);
		assertEquals(0, view.getRequestInterval());
		view.setRefreshAnimation(1);
		assertEquals(100000, view.getRequestInterval());
		view.setRefreshAnimation(4);
		assertEquals(4, MasAdView.refreshAnimation);
		view.setRefreshAnimation(7);
		assertEquals(1, MasAdView.refreshAnimation);

		// An ad's interval does not turn refreshing back on under animation 0.
		view.setRefreshAnimation(0);
		startServer(ICON_AD);
		activity.setContentView(view);
		waitFor(() -> received == 1);
		assertEquals(0, view.getRequestInterval());
		long last = MasAdView.getLastRequestTime(view);
		// Even 300 s, the upper clamp, brings no request.
		idleFor(ofSeconds(300));
		assertEquals(last, MasAdView.getLastRequestTime(view));
	}

	@Test
	public void requestControls() throws Exception {
		MasAdView view = showFirstAd(ICON_AD);

		long last = MasAdView.getLastRequestTime(view);
		// After stopRequest nothing is sent for 300 s; two startRequest calls in a row make only
		// one request, as the server's total of 2 shows.
		view.stopRequest();
		idleFor(ofSeconds(300));
		assertEquals(last, MasAdView.getLastRequestTime(view));

		view.startRequest();
		view.startRequest();
		waitFor(() -> received == 2);
		assertEquals(2, server.requests.get());

		// refresh drops the current container at once, and the ad it brings is not reported as
		// refreshed.
		view.refresh();
		assertNull(MasAdView.getContainer(view));
		waitFor(() -> received == 3);
		assertFalse(lastRefreshed);

		// Disabling sets the view GONE and stops requests; enabling makes it VISIBLE, and the next
		// ad comes within the 45 s interval.
		view.setEnabled(false);
		assertEquals(View.GONE, view.getVisibility());
		last = MasAdView.getLastRequestTime(view);
		idleFor(ofSeconds(300));
		assertEquals(last, MasAdView.getLastRequestTime(view));
		view.setEnabled(true);
		assertEquals(View.VISIBLE, view.getVisibility());
		idleFor(ofSeconds(45));
		waitFor(() -> received == 4);
	}

	@Test
	public void readsLayoutAttributes() {
		newView();
		// An app's compiled layout: src/test/res/layout/ad_view.xml
		int layout = activity.getResources().getIdentifier("ad_view", "layout", activity.getPackageName());
		MasAdView view = (MasAdView) LayoutInflater.from(activity).inflate(layout, null);

		// These are the values expected from the attributes in ad_view.xml: colour 2, a 60-second
		// interval, animation 3, invisibility and test mode.
		assertEquals(2, view.getBackgroundColor());
		assertEquals(60000, view.getRequestInterval());
		assertEquals(3, MasAdView.refreshAnimation);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(MasAdView.getTestMode());
	}

	/**
	 * Finds the brand line among contentLayout's direct children by its label, and fails the test
	 * if there is none.
	 */
	private static TextView brandView(AdContainer container) {
		for (int i = 0; i < container.contentLayout.getChildCount(); i++) {
			View child = container.contentLayout.getChildAt(i);
			if (child instanceof TextView && "Ads by zentemex".equals(((TextView) child).getText().toString())) {
				return (TextView) child;
			}
		}
		throw new AssertionError("no brand text");
	}

	@Test
	public void colourAndTargetingRules() throws Exception {
		startServer(ICON_AD);
		MasAdView view = newView();
		view.setBackgroundColor(2);
		activity.setContentView(view);
		waitFor(() -> received == 1);
		AdContainer container = MasAdView.getContainer(view);
		// Background colour 2 gives a black title and description and a mid-grey brand line;
		// colour 1 gives white texts and a lighter grey brand line.
		assertEquals(Color.BLACK, ((TextView) container.findViewById(11)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) container.findViewById(12)).getCurrentTextColor());
		assertEquals(Color.rgb(102, 102, 102), brandView(container).getCurrentTextColor());

		view.setBackgroundColor(1);
		assertEquals(Color.WHITE, view.getPrimaryTextColor());
		assertEquals(Color.WHITE, view.getSecondaryTextColor());
		// A container built with a null AdProxy still carries the brand line, in the view's
		// current colour.
		assertEquals(Color.rgb(153, 153, 153), brandView(new AdContainer(null, activity, view)).getCurrentTextColor());
		view.setBackgroundColor(2);
		view.setBackgroundColor(5);
		// The out-of-range 5 leaves the colour at 1 rather than at the 2 set just before it.
		assertEquals(1, view.getBackgroundColor());
		assertEquals(Color.WHITE, view.getPrimaryTextColor());

		// Out-of-range values are ignored and the last valid one is kept: gender 3, age z, and
		// addresses 48 and 0 leave 1, B and 47.
		view.setGender(1);
		view.setGender(3);
		assertEquals("1", MasAdManager.gender);
		view.setAge("b");
		view.setAge("z");
		assertEquals("B", MasAdManager.age);
		view.setAddress(47);
		view.setAddress(48);
		view.setAddress(0);
		assertEquals("47", MasAdManager.address);
	}
}
