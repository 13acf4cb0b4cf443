package zentemex.ad.sdk.android;

import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Runs on the main handler. It swaps the shown container for the new one, animates the change and
 * tells the listener.
 */
class MasAdView$AddContainer implements Runnable {
        private WeakReference viewRef;
        private WeakReference containerRef;
        private int visibility;
        private boolean animate;
        private MasAdView owner;

        public MasAdView$AddContainer(MasAdView owner, MasAdView adView, AdContainer newContainer,
                                int visibility, boolean animate) {
        		this.owner = owner;
                viewRef = new WeakReference(adView);
                containerRef = new WeakReference(newContainer);
                this.visibility = visibility;
                this.animate = animate;
        }

        public final void run() {
            try {
            	AdContainer previousContainer;
            	MasAdView adView = (MasAdView) viewRef.get();
            	if ((previousContainer = owner.adContainer) != null) {
                   	// Clicks are blocked while the old container animates out. Animation 1 just
                   	// releases its bitmap.
                   	adView.setClickable(false);
                   	if (MasAdView.refreshAnimation == 1){
                    	previousContainer.clearBitmap();
                   	}  else if (MasAdView.refreshAnimation == 2) {
                    	previousContainer.fadeOut(300); 
                   	} else if (MasAdView.refreshAnimation == 3) {
                    	previousContainer.slideDownOut(300); 
                   	} else if (MasAdView.refreshAnimation == 4) {
                    	previousContainer.slideUpOut(300); 
                   	}
            	}

            	AdContainer newContainer = (AdContainer) containerRef.get();
            	
            	if (adView != null && newContainer != null) {
            			// This must be checked before removeAllViews detaches the old container.
            			if (adView.adContainer != null && adView.adContainer.getParent() != null)
                    		adView.isRefreshed = true;
            			else
            				adView.isRefreshed = false;
                    			
            			adView.removeAllViews();
            			adView.addView(newContainer);

            			if (visibility == View.VISIBLE) {
            				if (animate) {
            					MasAdView.setContainer(adView,  newContainer);
            				} else {
            					MasAdView.hideContainer(newContainer);
            				}
            			}
            			if (MasAdView.refreshAnimation == 2) {
            				newContainer.fadeIn(300); 
            			} else if (MasAdView.refreshAnimation == 3) {
            				newContainer.slideDownIn(300); 
            			} else if (MasAdView.refreshAnimation == 4) {
            				newContainer.slideUpIn(300); 
            			}
            			// Clicks are allowed again, and the new container is recorded as current
            			// whatever the visibility.
            			adView.setClickable(true);
			    				MasAdView.assignContainer(adView, newContainer);
			    				newContainer.getAdProxyInstance();
			    
                        if (adView.adListener != null) {
                        	
                            	try {
                                    AdUtil.onReceiveAd(adView);
                            	} catch (Exception e) {
                                    Log.w("MasAdView", "Unhandled exception raised in your AdListener.onReceiveAd.", e);
                            	}
                        }
            	}
            } catch (Exception exception) {
                    // Any failure while placing the container is reported as a failed ad.
                    Log.e("MasAdView", "Unhandled exception placing AdContainer into AdView.", exception);
                    MasAdView adView = (MasAdView) viewRef.get();
                    if (adView != null) {
                        	MasAdView.notifyAdFailed(adView);
                    }
            }
        }
}
