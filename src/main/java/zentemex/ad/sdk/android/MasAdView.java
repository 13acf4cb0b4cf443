package zentemex.ad.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * Banner view that requests ads and shows each received ad in an AdContainer.
 */
public class MasAdView extends RelativeLayout {

	private RefreshHandler refreshHandler;
	/**
	 * All refresh, visibility and container work is posted to this one static Handler. It binds to
	 * the looper of the thread that first loads this class, so that thread must have one.
	 */
	static final Handler mainHandler = new Handler();

	private static boolean testMode;

	/** Refresh animation: 0 none, 1 image, 2 fade, 3 slide down, 4 slide up. */
	static int refreshAnimation;

	/** Primary text color of the ad view. */
	private int primaryTextColor;
	/** Secondary text color of the ad view. */
	private int secondaryTextColor;

	/** 1 = black background, 2 = white background */
	private int backgroundColor;

	/** True when the previously shown container was still attached when the latest result arrived. */
	public boolean isRefreshed = false;

	/** Request interval in milliseconds. */
	private int requestInterval;
	/** Interval kept while refresh animation 0 disables refreshing. */
	private int savedRequestInterval;

	AdProxyListener adListener;
	private boolean initialRequest = true;

	private boolean requesting;
	private long lastRequestTime;
		

	AdContainer adContainer;

	private AdProxy.ViewHandler proxyHelper;

	/**
	 * <p>Instantiates a new banner ad view.</p>
	 *
	 * @param context
	 *            the context
	 */
	public MasAdView(Activity context) {
		this(context, null, 0);
	}

	public MasAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
       }	
		
    public MasAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setClickable(true);
        setSelected(true);
        // Defaults when no XML attributes are given: black background, a 30-second interval and
        // animation 1.
        int backgroundColor = 1;
        int requestInterval = 30;
        int refreshAnimation = 1;
        int visibility = VISIBLE;
        boolean testMode = false;
        if (attrs != null) {
        	// Custom attributes are read from the app's own resource namespace, not the android
        	// namespace.
        	String ns = "http://schemas.android.com/apk/res/"+context.getPackageName();
        	backgroundColor = attrs.getAttributeUnsignedIntValue(ns, "backgroundColor", 1);
        	requestInterval = attrs.getAttributeUnsignedIntValue(ns, "requestInterval", 30);
        	refreshAnimation = attrs.getAttributeUnsignedIntValue(ns, "refreshAnimation", 1);
        	visibility = attrs.getAttributeUnsignedIntValue(ns, "visibility", VISIBLE);
        	testMode = attrs.getAttributeBooleanValue(ns, "testMode", false);
        }

        setGravity(Gravity.CENTER);
		setBackgroundColor(backgroundColor);
		// The interval must be set before the animation. Animation 0 saves the interval and zeroes
		// it, so setting the interval afterwards would turn refreshing back on.
		setRequestInterval(requestInterval);
		setRefreshAnimation(refreshAnimation);
		// This runs updateRefresh, which only schedules a refresh when the view is VISIBLE and the
		// interval is above 0.
		setVisibility(visibility);
		testMode(testMode);
		setUserAgent(context);
	}
    
    private boolean requestEnabled = true;

	private static String userAgent;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int width = 0;
		// An UNSPECIFIED width falls back to the full screen width.
		if (widthMode == MeasureSpec.AT_MOST ||
			widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = MasAdManager.getScreenWidth(getContext());
		}

		int height = 0;
		// Without an EXACTLY height, the height comes from the current ad and is capped by an
		// AT_MOST limit. With no ad or proxy, the height stays 0.
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			if (adContainer != null) {
				final AdProxy adProxy = adContainer.getAdProxyInstance();
				if (adProxy != null) {
					height = adProxy.dpToPixels(adProxy.getContainerHeight());
					if (heightMode == MeasureSpec.AT_MOST && heightSize < height) {
						height = heightSize;
					}
				}
			}
		}
		setMeasuredDimension(width, height);

		int widthPixels = getMeasuredWidth();

		float density = AdContainer.getDensity();
		// This gives the width in dp. For example, 620 px at density 2.0 is 310 dp, which is
		// narrow enough to stop refreshing while an ad is shown.
		float widthDp = widthPixels / density;
		if (adContainer != null && widthDp <= 310.0f) {
			cancelRefresh();
		}else {
			// Measuring can happen many times, but requestAd starts no second thread while one is
			// still in flight.
			if (initialRequest) {
				 requestAd();
			}
		}
	}

	private void updateRefresh(boolean forceNewRequest) {
		synchronized (this) {
			// Any pending refresh is cancelled first, so at most one refresh is queued. After
			// stopRequest, the refresh is cancelled and not rescheduled.
			if (forceNewRequest && requestInterval > 0 && getVisibility() == VISIBLE) {
				cancelRefresh();
				if (requestEnabled) {
					refreshHandler = new RefreshHandler(this);
					mainHandler.postDelayed(refreshHandler, requestInterval);
				}
			} else if (!forceNewRequest || requestInterval == 0 || getVisibility() != VISIBLE) {
				cancelRefresh();
			}
		}
	}
	private void requestAd() {
		// The first request is allowed while hidden. Later requests need the view VISIBLE.
		if (initialRequest || super.getVisibility() == View.VISIBLE) {
			// This flag stays set until clearLoading, so overlapping requests are dropped, not
			// queued.
			if (!requesting){
				lastRequestTime = SystemClock.uptimeMillis();
				requesting = true;
				AdRequestThread requestThread = new AdRequestThread(this);
		        requestThread.start();
			}
		}
	}
	private void cancelRefresh() {
		if (refreshHandler != null) {
			mainHandler.removeCallbacks(refreshHandler);
			// The flag also stops this runnable if it still runs after removeCallbacks.
			refreshHandler.cancelled = true;
			refreshHandler = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		updateRefresh(hasWindowFocus);
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE){
			if (adContainer != null){
				updateRefresh(true);
			}else{
			
		   	 	startRequest();
			}
		}else if (visibility == View.GONE){
			
			if (adContainer != null) {
				adContainer.removeAllViews();
				adContainer.clearBitmap();
				adContainer = null;
			}
			updateRefresh(false);
			destroyDrawingCache();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		if (adContainer != null){
			updateRefresh(true);
		}else{
			
		    startRequest();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (adContainer != null) {
			adContainer.removeAllViews();
			adContainer.clearBitmap();
			adContainer = null;
		}

		// remove refresh (or auto-request) callback
		updateRefresh(false);

		super.onDetachedFromWindow();
	}
	/**
	 * Sets the ad listener to your AdListener.
	 *
	 * @param adListener
	 *            the new ad listener.
	 */
	public void setAdListener(AdProxyListener adListener) {
		synchronized (this) {
			this.adListener = adListener;
		}
	}
	public AdProxyListener getAdListener() {
		return adListener;
	}
	/**
	 * Without a listener, nothing is posted, and isRefreshed is not updated.
	 */
	static void notifyAdFailed(MasAdView adView){
		if (adView.adListener != null) {
			mainHandler.post(new AdFailed(adView));
		}
	}
	static void triggerRequest(MasAdView adView){
		adView.requestAd();
	}
	static void hideContainer(AdContainer adContainer){
		adContainer.setVisibility(GONE);
	}
	final void showAd(final AdProxy adProxy, AdContainer adContainer) {
		final int currentVisibility = super.getVisibility();
		// A negative value from the ad keeps the current interval, and so does animation 0, which
		// turns refreshing off. Otherwise the value is taken as seconds and clamped by
		// setRequestInterval.
		double requestInterval = adProxy.getRefreshInterval();
		if (requestInterval >= 0.0 && refreshAnimation != 0) {
			setRequestInterval((int)requestInterval);
			updateRefresh(true);
		}
		if (initialRequest)	initialRequest = false;

		adContainer.setEventStatus(adProxy);
		adContainer.setVisibility(currentVisibility);
		adContainer.setGravity(Gravity.CENTER);
		adProxy.setAdContainer(adContainer);
		adContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				adProxy.dpToPixels(adProxy.getContainerWidth()),
				adProxy.dpToPixels(adProxy.getContainerHeight())));

		// The container is attached later on the main handler, with the visibility captured at
		// this point.
		mainHandler.post(new AddContainer(this, this, adContainer, currentVisibility, true));
	}
	static void setContainer(MasAdView owner, AdContainer newContainer){
		owner.adContainer = newContainer;
	}
	static AdContainer assignContainer(MasAdView owner, AdContainer newContainer){
		owner.adContainer = newContainer;
		return newContainer;
	}
	static AdProxy.ViewHandler getProxyHelper(MasAdView owner) {
		if (owner.proxyHelper == null){
			owner.proxyHelper = new AdProxy.ViewHandler(owner);
		}
		return owner.proxyHelper;
	}
	/**
	 * Always returns false.
	 */
	static boolean clearLoading(MasAdView owner) {
		owner.requesting = false;
		return false;
	}
	static void resumeRefresh(MasAdView owner){
		owner.updateRefresh(true);
	}
	static long getLastRequestTime(MasAdView owner) {
		return owner.lastRequestTime;
	}
	static AdContainer getContainer(MasAdView owner){
		return owner.adContainer;
	}
	
	/**
     * Stores the default user agent of a WebView created with the application context.
     * @param context
     */
    protected void setUserAgent(Context context) {
        WebView web = new WebView(context.getApplicationContext());
        WebSettings webSettings = web.getSettings();
        userAgent = webSettings.getUserAgentString();
    }
    protected static String getUserAgent() {
        return userAgent;
    }
		
	@Override
	public void setEnabled(boolean enabled) {
		Log.d("MasAdView", "setEnabled : "+enabled);
		super.setEnabled(enabled);
		// Disabling also stops scheduling new refreshes and hides the view. Enabling shows it
		// again.
		requestEnabled = enabled;
		if (enabled) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	public void testMode(boolean testMode) {
		// Static, so this one flag is shared by every MasAdView.
		MasAdView.testMode = testMode;
	}

	protected static boolean getTestMode() {
		return testMode;
	}

	@Override
	public void setVisibility(final int visibility) {
		// Even when the visibility is unchanged, the refresh state is still updated at the end of
		// this method.
		if (super.getVisibility() == visibility) {
			// do nothing if current visibility and new visibility are same.
		} else {
			synchronized (this) {
				int childCount = getChildCount();
				// Apply the new visibility to each child on the main handler.
				for (int i = 0; i < childCount; i++){
					final View child = getChildAt(i);
					// Children change visibility later on the main handler, not before this method
					// returns.
					mainHandler.post(new Runnable() {
						public void run() {
							child.setVisibility(visibility);
						}
					});
				}
				super.setVisibility(visibility);
				invalidate();
			}
		}

		updateRefresh(visibility == VISIBLE);
	}

	/**
	 * <p>Sets the time interval between ad requests.</p>
	 * <p>If set to zero or less, no periodic requests are made.</p>
	 *
	 * @param requestInterval
	 *            the new request interval between 30(seconds) and 300(seconds).
	 */
	public void setRequestInterval(int requestInterval) {
		// The value is given in seconds and stored in milliseconds. For example, 10 is raised to
		// 30 and stored as 30000, and 600 is lowered to 300 and stored as 300000.
		int milliSeconds = requestInterval * 1000;
		if (this.requestInterval != milliSeconds) {
			if (requestInterval <= 0){
				// Request interval of zero means user don't want to refresh(nor request).
				// So no periodic request or refresh will occur.
			} else if (requestInterval < 30){
				Log.w("MasAdView", "AdView.setRequestInterval(" + requestInterval + ") seconds " +
						    "must be >= " + 30);
				requestInterval = 30;
				milliSeconds = requestInterval * 1000;
			} else if (requestInterval > 300) {
				Log.w("MasAdView", "AdView.setRequestInterval(" + requestInterval + ") seconds " +
						"must be <= " + 300);
				requestInterval = 300;
				milliSeconds = requestInterval * 1000;
			}
			this.requestInterval = milliSeconds;

			// An interval of 0 cancels any pending refresh at once.
			if (requestInterval <= 0) cancelRefresh();

			Log.i("MasAdView", "Requesting fresh ads every " + requestInterval + " seconds.");
		}
	}

	/**
	 * Gets the request interval between ad refresh, in milliseconds.
	 * Returns 0 if auto-refresh is disabled.
	 *
	 * @return the request interval in milliseconds.
	 */
	public int getRequestInterval() {
		return requestInterval;
	}

	/**
	 * Sets the background color of ad view.
	 * <p> Default is black(1). The text color will automatically be white.</p>
	 * <p> When you want to set background color as white, use white(2) and the text color will automatically be black.</p>
	 *
	 * @param backgroundColor
	 *            color of ad view background.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		if (backgroundColor == 1 || backgroundColor == 2) {
			this.backgroundColor = backgroundColor;
		} else {
			Log.w("MasAdView", "setBackgroundColor(int) must be 1(Black) or 2(White). Default is 1.");
			this.backgroundColor = 1;
		}
		if (this.backgroundColor == 1){
			setTextColor(Color.rgb(255, 255, 255));
		} else if (this.backgroundColor == 2){
			setTextColor(Color.rgb(0, 0, 0));
		}
		invalidate();
	}

	private void setTextColor(int rgb) {
		setPrimaryTextColor(rgb);
		setSecondaryTextColor(rgb);
	}
	/** Sets the primary text color, forced fully opaque. */
	private void setPrimaryTextColor(int rgb) {
		// Any alpha bits are replaced with full opacity. For example, 0x00FFFFFF becomes
		// 0xFFFFFFFF.
		this.primaryTextColor = (rgb & 0xFFFFFF) | 0xFF000000;
	}
	/** Sets the secondary text color, forced fully opaque. */
	private void setSecondaryTextColor(int rgb) {
		this.secondaryTextColor = (rgb & 0xFFFFFF) | 0xFF000000;
	}

	/**
	 * Gets the background color of ad view.
	 *
	 * @return the background color.
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}
	protected int getPrimaryTextColor() {
		return primaryTextColor;
	}
	protected int getSecondaryTextColor() {
		return secondaryTextColor;
	}
	
	/**
	 * Sets the gender of the user.
	 * @param gender
	 * 	<ul><li>Male = 1</li><li>Female = 2</li></ul>
	 * 
	 */
	public void setGender(int gender) {
		String userGender = null;
		if (gender == 1){
			userGender = Integer.toString(1);
		} else if (gender == 2){
			userGender = Integer.toString(2);
		} else {
			Log.w("MasAdView", "Function AdView.setGender(int) must be 1(Male) or 2(Female)");
			// An invalid value keeps the previously stored gender.
			return;
		}
		MasAdManager.gender = userGender;
	}
	public void setAge(String ageRange) {
		String availableRanges = "ABCDEFGHIJKLMNOPQ";
		// Upper-cased and matched as a single letter of A–Q, so "c" is stored as "C".
		String range = ageRange.toUpperCase();
		if (range.length() == 1 && availableRanges.matches(".*"+Pattern.quote(range)+".*")) {
			MasAdManager.age = range;
		} else {
			Log.w("MasAdView", "Function AdView.setAge(String) must be 1 Character ( A \u203e Q )");
		}
	}
	/**
	 * Sets the user's area.
	 * @param address
	 * 	You can select the range of 1 ~ 47 by standard area code of Japan.
	 */
	public void setAddress(int address) {
		if (address > 0 && address <= 47) {
			// Stored as a decimal string. Out-of-range values keep the previous address.
			MasAdManager.address = Integer.toString(address);
		} else {
			Log.w("MasAdView", "Function AdView.setAddress(int) must be 1 \u203e 47");
		}
	}
	/**
	 * Sets the refresh animation.
	 *
	 * @param refreshAnimation
	 *            type of a refresh animation code.
	 */
	public void setRefreshAnimation(int refreshAnimation) {
		if (refreshAnimation == 0 || 
				refreshAnimation == 1  || 
				refreshAnimation == 2 || 
				refreshAnimation == 3 || 
				refreshAnimation == 4) {
			MasAdView.refreshAnimation = refreshAnimation;
		} else {
			Log.w("MasAdView", "setRefreshAnimation(int) must be 0 or 1 or 2 or 3 or 4. Default is 1.");
			MasAdView.refreshAnimation = 1;
		}
		if (MasAdView.refreshAnimation == 0) {
			cancelRefresh();
			// savedRequestInterval holds milliseconds. Only a later switch to animation 1 restores
			// it. Animations 2 to 4 leave the interval at 0.
			savedRequestInterval = requestInterval;
			requestInterval = 0;
		} else if (MasAdView.refreshAnimation == 1 && savedRequestInterval > 0) {
			requestInterval = savedRequestInterval;
		}
	}
	
	/**
	 * If you manually stopped requesting ads, need to startRequest() to start requesting. It is only need when you called stopRequest().
	 */
	public void startRequest() {
		requestEnabled = true;
	   	// Has no effect while a request is already in flight.
	   	requestAd();
	}

	/**
	 * If you need to stop requesting ads, call this method.
	 */
	public void stopRequest() {
		requestEnabled = false;
		updateRefresh(false);
	}

	/**
	 * If you want to refresh this view soon, call this method.
	 */
	public void refresh() {
		// Dropping the current container lets the next ad be attached as a first ad.
		if (adContainer != null) {
			adContainer.removeAllViews();
			adContainer.clearBitmap();
			adContainer = null;
		}

		startRequest();
	}

	static class RefreshHandler implements Runnable {

		boolean cancelled;
		private WeakReference<MasAdView> viewRef;

		public final void run() {
			try {
				MasAdView adView = viewRef.get();
				// A cancelled or collected view makes this a no-op. Exceptions are logged, not
				// rethrown.
				if (!cancelled && adView != null) {
					MasAdView.triggerRequest(adView);
				}
			} catch (Exception e) {
				Log.e("MasAdView", "exception caught in RefreshHandler.run(), " + e.getMessage());
			}

		}
		public RefreshHandler(MasAdView adView) {
			viewRef = new WeakReference<MasAdView>(adView);
		}
	}

	static class AdFailed implements Runnable {
		/**
		 * A weak reference, so the posted callback does not keep a removed view alive.
		 */
		private WeakReference<MasAdView> viewRef;

		public AdFailed(MasAdView adView) {
			viewRef = new WeakReference<MasAdView>(adView);
		}

		public final void run() {

			Log.w("MasAdView", "AdFailed");
			final MasAdView view = viewRef.get();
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

	/**
	 * Runs on the main handler. It swaps the shown container for the new one, animates the change and
	 * tells the listener.
	 */
	static class AddContainer implements Runnable {
		private WeakReference<MasAdView> viewRef;
		private WeakReference<AdContainer> containerRef;
		private int visibility;
		private boolean animate;
		private MasAdView owner;

		public AddContainer(MasAdView owner, MasAdView adView, AdContainer newContainer,
								int visibility, boolean animate) {
			this.owner = owner;
			viewRef = new WeakReference<MasAdView>(adView);
			containerRef = new WeakReference<AdContainer>(newContainer);
			this.visibility = visibility;
			this.animate = animate;
		}

		public final void run() {
			try {
				AdContainer previousContainer;
				MasAdView adView = viewRef.get();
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

				AdContainer newContainer = containerRef.get();
				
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
				MasAdView adView = viewRef.get();
				if (adView != null) {
					MasAdView.notifyAdFailed(adView);
				}
			}
		}
	}
}
