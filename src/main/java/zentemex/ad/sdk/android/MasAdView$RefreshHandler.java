package zentemex.ad.sdk.android;

import android.util.Log;

import java.lang.ref.WeakReference;

class MasAdView$RefreshHandler implements Runnable {

        boolean cancelled;
        private WeakReference viewRef;

        public final void run() {
            try {
                MasAdView adView = (MasAdView) viewRef.get();
                // A cancelled or collected view makes this a no-op. Exceptions are logged, not
                // rethrown.
                if (!cancelled && adView != null) {
                    MasAdView.triggerRequest(adView);
                }
            } catch (Exception e) {
                Log.e("MasAdView", "exception caught in RefreshHandler.run(), " + e.getMessage());
            }

        }
		public MasAdView$RefreshHandler(MasAdView adView) {
		        viewRef = new WeakReference(adView);
		}
}
