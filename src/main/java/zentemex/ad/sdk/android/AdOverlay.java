package zentemex.ad.sdk.android;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's link in a dialog over the app.
 */
class AdOverlay {

	/**
	 * One builder per url; each create call makes a new dialog and WebView.
	 */
	static class Builder {
		private final Context context;
		private final String url;

		Builder(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		/** A dialog whose content is a WebView loading the url. */
		Dialog create(AdContainer adContainer) {
			// This only builds the dialog; the caller decides when to show it.
			Dialog dialog = new Dialog(context);
			WebView webView = new WebView(context);
			// Pages the link leads to stay in the overlay instead of opening the browser.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(url);
			dialog.setContentView(webView);
			return dialog;
		}
	}
}
