/*
 * Robolectric tests of what a tap on a shown ad does. An image ad opens its link with an
 * ACTION_VIEW intent in a new task, and taps less than 1000 ms after the last accepted one start
 * nothing. An icon ad hides its action icon, shows a progress bar, then opens a dialog whose
 * WebView loads the link, and refuses taps until the icon and bar are restored.
 */
package zentemex.ad.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.time.Duration.ofMillis;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdContainerTest extends AdServerTest {

	/** A finger's tap on the view. */
	private static void tap(View view) {
		// Down and up share one timestamp at (1,1), so the tap needs no clock advance.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void tappingAnImageAdOpensTheBrowser() throws Exception {
		AdContainer container = MasAdView.getContainer(showFirstAd(IMAGE_AD));

		tap(container.imageView);
		// Runs what is due on the main looper now, before the started activities are read.
		idleFor(ofMillis(0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/image", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// At 999 ms after the first tap a tap starts nothing; at 1000 ms a tap is taken again.
		idleFor(ofMillis(999));
		tap(container.imageView);
		idleFor(ofMillis(0));
		assertNull(shadowOf(activity).getNextStartedActivity());
		idleFor(ofMillis(1));
		tap(container.imageView);
		idleFor(ofMillis(0));
		assertEquals("https://example.com/image", shadowOf(activity).getNextStartedActivity().getDataString());

		// The shared intent starts once a tap, on the press. The shadow hands back the latest
		// start first.
		idleFor(ofMillis(1000));
		// Reset right after this one tap, since the static field would otherwise start on every
		// later press.
		AdProxy.intent = new Intent("zentemex.test.PRESSED");
		tap(container.imageView);
		AdProxy.intent = null;
		idleFor(ofMillis(0));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("zentemex.test.PRESSED", shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tappingAnIconAdOpensTheOverlay() throws Exception {
		AdContainer container = MasAdView.getContainer(showFirstAd(ICON_AD));
		assertEquals(View.VISIBLE, container.actionIconView.getVisibility());

		// The first tap hides the action icon at once; the second, 100 ms on, still yields only
		// one dialog.
		tap(container.contentLayout);
		assertEquals(View.INVISIBLE, container.actionIconView.getVisibility());
		idleFor(ofMillis(100));
		tap(container.contentLayout);
		idleFor(ofMillis(500));
		assertEquals(View.VISIBLE, container.progressBar.getVisibility());
		// The progress bar is up at 600 ms, and by 1000 ms after the first tap the overlay is
		// showing.
		idleFor(ofMillis(400));
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		WebView webView = (WebView) ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/icon", shadowOf(webView).getLastLoadedUrl());

		// The content refuses taps while the overlay is open, and 1000 ms later is clickable again
		// with the icon back and the bar hidden.
		assertFalse(container.contentLayout.isClickable());
		idleFor(ofMillis(1000));
		assertEquals(View.VISIBLE, container.actionIconView.getVisibility());
		assertEquals(View.INVISIBLE, container.progressBar.getVisibility());
		assertTrue(container.contentLayout.isClickable());
	}
}
