/*
 * Runs ExampleActivity against an AdServer fed with stubs/ads.json, at xhdpi, and checks that its
 * first ad is placed in its MasAdView with the sample texts, an icon image and a size scaled from
 * dp to pixels.
 */
package zentemex.ad.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zentemex.ad.sdk.android.example.ExampleActivity;

/**
 * Runs the example app on the stand-in server's sample ads and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ExampleActivityTest extends AdServerTest {

	@Test
	public void showsTheFirstSampleAd() throws Exception {
		// The path is relative, so the test must run from the repository root.
		startServer(new String(Files.readAllBytes(Paths.get("stubs", "ads.json")), "UTF-8"));
		ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor(() -> example.adsReceived == 1);

		AdContainer container = MasAdView.getContainer(example.adView);
		AdProxy ad = container.getAdProxyInstance();
		// Prints the shown ad for whoever reads the test output; none of the assertions below
		// depend on it.
		System.out.println("Shown: " + ad.type + " ad, title \"" + ad.title + "\", description \"" + ad.description
				+ "\", link " + ad.link + " (" + ad.linkType + ")");
		assertSame(example.adView, container.getParent());
		// Ids 11, 12 and 10 find the title text, description text and icon image inside the
		// container.
		assertEquals("Sample icon ad", ((TextView) container.findViewById(11)).getText().toString());
		assertEquals("An icon ad with an action icon", ((TextView) container.findViewById(12)).getText().toString());
		assertNotNull(((ImageView) container.findViewById(10)).getDrawable());
		// 320 x 50 dp at density 2
		assertEquals(640, container.getLayoutParams().width);
		assertEquals(100, container.getLayoutParams().height);
	}
}
