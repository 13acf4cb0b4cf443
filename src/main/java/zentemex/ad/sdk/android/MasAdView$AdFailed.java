package zentemex.ad.sdk.android;

import android.util.Log;

import java.lang.ref.WeakReference;

class MasAdView$AdFailed implements Runnable {
        /**
         * A weak reference, so the posted callback does not keep a removed view alive.
         */
        private WeakReference viewRef;
        
        public MasAdView$AdFailed(MasAdView adView) {
                viewRef = new WeakReference(adView);
        }

        public final void run() {

                Log.w("MasAdView", "AdFailed");
                final MasAdView view = (MasAdView) viewRef.get();
                if (view != null) {
                    	// isRefreshed is set before the listener runs, so the listener can read
                    	// it. Listener exceptions are logged and not rethrown.
                    	if (MasAdView.getContainer(view) != null && MasAdView.getContainer(view).getParent() != null)
                    		view.isRefreshed = true;
                    	else
                    		view.isRefreshed = false;
                    	try {
                			AdUtil.onFailedToReceiveAd(view);
                        } catch (Exception cause) {
                                Log.w("MasAdView", "Unhandled exception raised in your" +
                                                    " AdListener.onFailedToReceiveAd." + cause);
                        }
                                
                } 
        }
}
