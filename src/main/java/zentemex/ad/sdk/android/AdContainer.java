/*
 * Builds and drives one ad view that shows either a full-size image ad or an icon ad. The icon ad
 * is made of an icon, title, description, brand label, gradient images, an optional action icon
 * and a progress spinner. The constructor builds both layouts once. setImageView or setIconView
 * then loads the bitmaps over the network and makes one of the two layouts visible, and
 * setImageLink or setIconLink wires the tap handling that opens the link after short delays.
 * Pressed state flows through setPressed, which may also start a shared intent held by AdProxy,
 * while onDraw records the first draw time that getElapsedTime reports and the fade and slide
 * methods animate the whole container.
 */
package zentemex.ad.sdk.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Layout that shows a single ad, either as a full image or as an icon ad
 * with title, description and an optional action icon.
 */
public class AdContainer extends RelativeLayout implements AdProxy.AdProxyListener {
	/**
	 * View the ad is styled from; the constructor reads its background color and primary and
	 * secondary text colors only while building the child views.
	 */
	private final MasAdView adView;
	/**
	 * Set only through setEventStatus; while it is null the container is not clickable.
	 */
	protected AdProxy mAdproxy;
	/**
	 * Static, so it is shared by every container and holds the density of the last one
	 * constructed; it is -1 until the first constructor runs, and getDensity returns that value
	 * until then.
	 */
	private static float density = -1.0f;
	private boolean progressSwapped;
	/**
	 * Uptime in ms of the first onDraw, or -1 until then; getElapsedTime treats any negative value
	 * as unknown.
	 */
	private Long startTime = -1L;

	/**
	 * Holds the icon ad; setIconView shows it and setImageView hides it, each toggling it against
	 * imageView.
	 */
	RelativeLayout contentLayout;
	private TextView titleView;
	private TextView descriptionView;
	private TextView brandView;
	private ImageView iconView;
	private ImageView leftGradientView;
	private ImageView rightGradientView;
	private LinearLayout gradientLayout;
	/**
	 * setIconLink reads this view's visibility to choose which click sequence to run.
	 */
	ImageView actionIconView;
	ProgressBar progressBar;
	ImageView imageView;

	/**
	 * Decoded from class-loader resources in the constructor; the gradient views show them for the
	 * container's whole life.
	 */
	private Bitmap leftGradientBitmap;
	private Bitmap rightGradientBitmap;
	/**
	 * Last images loaded by setIconView; null when the address was null, ended in NULL, or failed
	 * to load.
	 */
	private Bitmap iconBitmap;
	private Bitmap actionBitmap;

	/*
	 * Constructor. Builds the image ad view and the icon ad layout.
	 */
	public AdContainer(AdProxy adProxy, Context context, MasAdView adView) {

		super(context);
		// Stays unfocusable until setEventStatus gets a proxy, which turns focus on.
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		this.removeAllViews();
		startTime = -1L;
		this.adView = adView;
		this.setId(1);
		// Overwrites the shared static density, which every dp size below is multiplied by.
		density = getResources().getDisplayMetrics().density;
		setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.list_selector_background));

		// Save for later
		final int ICON_SIZE = (int) (48.0f * density);
		final int PADDING_SIZE = (int) (5.0f * density);
		final int PROGRESSBAR_PADDING = (int) (8.0f * density);
		final int SCREEN_WIDTH = MasAdManager.getScreenWidth(context);
		final int SCREEN_HEIGHT = MasAdManager.getScreenHeight(context);
		final int GRADIENT_IMAGE_WIDTH;
		// The right gradient takes the longer screen side as its width, so it still spans the row
		// after rotation; a 480 x 800 screen gives 800 in either orientation.
		if (SCREEN_WIDTH >= SCREEN_HEIGHT) {
			GRADIENT_IMAGE_WIDTH = SCREEN_WIDTH;
		} else {
			GRADIENT_IMAGE_WIDTH = SCREEN_HEIGHT;
		}

		// Fills the container, so when visible the image ad covers the icon layout beneath it.
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// ImageView for image ads
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		/*
		 * set each ImageView's image & set each text to construct the icon ad layout
		 */
		contentLayout = new RelativeLayout(context);
		contentLayout.removeAllViews();
		contentLayout.setBackgroundColor(this.adView.getBackgroundColor());

		// ImageView icon
		RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(
				ICON_SIZE, ICON_SIZE);
		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		iconView.setPadding(PADDING_SIZE, PADDING_SIZE, PADDING_SIZE, PADDING_SIZE);
		// Id 10 anchors the title and description, whose RIGHT_OF rules place them after the icon.
		iconView.setId(10);
		contentLayout.addView(iconView, iconViewParams);

		// gradient image Bitmap
		if (this.adView.getBackgroundColor() == 2) {
			leftGradientBitmap = getImageBitmap(getClass().getClassLoader().getResource("zentemex/ad/sdk/android/images/gradation_w_alpha_left.png"));
			rightGradientBitmap = getImageBitmap(getClass().getClassLoader().getResource("zentemex/ad/sdk/android/images/gradation_w_alpha_right.png"));
		} else {
			leftGradientBitmap = getImageBitmap(getClass().getClassLoader().getResource("zentemex/ad/sdk/android/images/gradation_b_alpha_left.png"));
			rightGradientBitmap = getImageBitmap(getClass().getClassLoader().getResource("zentemex/ad/sdk/android/images/gradation_b_alpha_right.png"));
		}

		// LinearLayout for Gradiation
		gradientLayout = new LinearLayout(context);
		gradientLayout.removeAllViews();
		gradientLayout.setOrientation(LinearLayout.HORIZONTAL);

		// ImageView gradientLeft
		leftGradientView = new ImageView(context);
		leftGradientView.setImageBitmap(leftGradientBitmap);
		leftGradientView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The left piece is an icon-sized square over the icon; the right piece runs on across the
		// rest of the row at full height.
		Gallery.LayoutParams gradientParams = new Gallery.LayoutParams(
				ICON_SIZE, ICON_SIZE);
		leftGradientView.setLayoutParams(gradientParams);
		// ImageView gradientRight
		rightGradientView = new ImageView(context);
		rightGradientView.setImageBitmap(rightGradientBitmap);
		rightGradientView.setScaleType(ImageView.ScaleType.FIT_XY);
		gradientParams = new Gallery.LayoutParams(GRADIENT_IMAGE_WIDTH,
				ViewGroup.LayoutParams.FILL_PARENT);
		rightGradientView.setLayoutParams(gradientParams);

		// The gradient layout is added after iconView, so the gradients draw over the icon in
		// contentLayout.
		gradientLayout.addView(leftGradientView);
		gradientLayout.addView(rightGradientView);
		// Put LinearLayout to RelativeLayout
		contentLayout.addView(gradientLayout);

		// ProgressBar
		// set the view to position at right side of the parent
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				ICON_SIZE, ICON_SIZE);
		// Right-aligned like actionIconView; the spinner is added first, so the action icon draws
		// over it in the same spot.
		progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressBar = new ProgressBar(context);
		progressBar.setPadding(PROGRESSBAR_PADDING, PROGRESSBAR_PADDING, PROGRESSBAR_PADDING, PROGRESSBAR_PADDING);
		progressBar.setMax(2);
		progressBar.incrementProgressBy(1);
		// Hidden until a click on the icon ad shows it while the link opens.
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		contentLayout.addView(progressBar, progressBarParams);

		// ImageView actionIcon
		// set the view to position at right side of the parent
		RelativeLayout.LayoutParams actionIconViewParams = new RelativeLayout.LayoutParams(
				ICON_SIZE, ICON_SIZE);
		actionIconViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		actionIconView = new ImageView(context);
		actionIconView.setScaleType(ImageView.ScaleType.FIT_XY);
		actionIconView.setPadding(PADDING_SIZE, PADDING_SIZE, PADDING_SIZE, PADDING_SIZE);
		actionIconView.setId(13);
		contentLayout.addView(actionIconView, actionIconViewParams);

		// TextView title
		RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams descViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Negative bottom margins pull the description up toward the title and the brand line up
		// toward the description.
		titleViewParams.setMargins(0, (int) (5.0f * density), 0, -(int) (3.0f * density));
		titleViewParams.addRule(RelativeLayout.RIGHT_OF, 10);
		descViewParams.addRule(RelativeLayout.RIGHT_OF, 10);
		// Id 11 is the title, so the description sits under it; the brand uses BELOW 12 to sit
		// under the description at the right edge.
		descViewParams.addRule(RelativeLayout.BELOW, 11);
		descViewParams.setMargins(0, 0, 0, -(int) (5.0f * density));
		titleView = new TextView(context);
		titleView.setId(11);
		titleView.setTextColor(this.adView.getPrimaryTextColor());
		// TextView description
		descriptionView = new TextView(context);
		descriptionView.setId(12);
		descriptionView.setTextColor(this.adView.getSecondaryTextColor());
		contentLayout.addView(titleView, titleViewParams);
		contentLayout.addView(descriptionView, descViewParams);

		// TextView for brand
		RelativeLayout.LayoutParams brandViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		brandViewParams.addRule(RelativeLayout.BELOW, 12);
		brandViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		brandView = new TextView(context);
		brandView.setTextSize(10);
		brandView.setText("Ads by zentemex");
		// The brand color is set only for background values 1 and 2; any other value keeps the
		// TextView default.
		if (this.adView.getBackgroundColor() == 1) {
			brandView.setTextColor(Color.rgb(153, 153, 153));
		} else if (this.adView.getBackgroundColor() == 2) {
			brandView.setTextColor(Color.rgb(102, 102, 102));
		}

		contentLayout.addView(brandView, brandViewParams);

		// Attaching the layouts to the parent layout.
		this.addView(contentLayout);
		this.addView(imageView, adLayoutParams);

		// Passing null leaves the container not clickable; the constructor's adProxy argument is
		// not stored, so a proxy is bound only by a later setEventStatus call.
		setEventStatus(null);
	}

	/*
	 * Binds the proxy to this container; without a proxy the container is not clickable.
	 */
	final void setEventStatus(AdProxy adProxy) {
		mAdproxy = adProxy;
		if (mAdproxy == null) {
			setClickable(false);
		} else {
			// Hands this container to the proxy before clicks are turned on.
			mAdproxy.setAdContainer(this);
			setFocusable(true);
			setClickable(true);
		}
	}

	/*
	 * This method is used to get the device's density for scale manager.
	 */
	static float getDensity() {
		// Returns -1 if no AdContainer has been constructed yet.
		return density;
	}

	/**
	 * Only VISIBLE and INVISIBLE are applied; GONE or any other value is ignored and the current
	 * state stays.
	 */
	protected void setActionIconVisibility(int visi) {
		if (visi == View.VISIBLE) {
			actionIconView.setVisibility(View.VISIBLE);
		} else if (visi == View.INVISIBLE) {
			actionIconView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same rule as setActionIconVisibility: values other than VISIBLE and INVISIBLE change
	 * nothing.
	 */
	protected void setProgressbarVisibility(int visi) {
		if (visi == View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
		} else if (visi == View.INVISIBLE) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Loads the bitmap synchronously through loadBitmap, then switches to the image layout; a
	 * failed load sets a null bitmap, so the image area is shown blank.
	 */
	public void setImageView(String url) {
		imageView.setImageBitmap(loadBitmap(url));
		contentLayout.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.VISIBLE);
		invalidate();
	}

	public void setImageLink(final String url, final String type) {
		// The listener returns false, so the touch also reaches the click listener. The setPressed
		// calls change this container's pressed state, while the check before performClick reads
		// imageView's own state. Pressing the container also presses a child that is not
		// clickable, so the check also needs the image clickable, or clicks would not be off.
		imageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setPressed(true);
						break;
					case MotionEvent.ACTION_UP:
						if (imageView.isPressed() && imageView.isClickable()) {
							imageView.performClick();
						}
						setPressed(false);
						break;
				}
				return false;
			}
		});

		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Turning clicks off first blocks repeat taps until the delayed runnable turns
				// them back on 1000 ms later.
				imageView.setClickable(false);

				// Open the link in the browser or in an overlay
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Type "nomal" opens url with ACTION_VIEW, and NEW_TASK is needed because
						// getContext() may not be an Activity; "overlay" shows an AdOverlay dialog
						// built with this container; any other type opens nothing but still blocks
						// clicks for a second.
						if (type.equals("nomal")) {
							Uri uri = Uri.parse(url);
							Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(myIntent);
						} else if (type.equals("overlay")) {
							AdOverlay.Builder builder = new AdOverlay.Builder(getContext(), url);
							Dialog overlay = builder.create(AdContainer.this);
							overlay.show();
						}
					}
				});
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						imageView.setClickable(true);
					}
				}, 1000);
			}
		});
	}

	/**
	 * Fills the icon ad; both image addresses are fetched synchronously here before the layout is
	 * switched.
	 */
	public void setIconView(String title, String desc, String iconImage, String actionIcon) {

		titleView.setTextSize(12);
		descriptionView.setTextSize(12);
		titleView.setText(title);
		descriptionView.setText(desc);

		// cache the images
		if (iconImage == null || iconImage.endsWith("NULL")) {
			iconBitmap = null;
		} else {
			iconBitmap = loadBitmap(iconImage);
		}
		if (actionIcon == null || actionIcon.endsWith("NULL")) {
			actionBitmap = null;
		} else {
			actionBitmap = loadBitmap(actionIcon);
		}

		// set each image to ImageView & set the view padding
		if (iconBitmap != null && actionBitmap != null) {
			iconView.setImageBitmap(iconBitmap);
			actionIconView.setImageBitmap(actionBitmap);
			brandView.setPadding(0, 0, (int) (48.0f * density), 0);
		} else if (iconBitmap != null && actionBitmap == null) {
			iconView.setImageBitmap(iconBitmap);
			actionIconView.setVisibility(View.INVISIBLE);
			final int PROGRESSBAR_PADDING = (int) (14.0f * density);
			progressBar.setPadding(PROGRESSBAR_PADDING, PROGRESSBAR_PADDING, PROGRESSBAR_PADDING, PROGRESSBAR_PADDING);
			brandView.setPadding(0, 0, (int) (8.0f * density), 0);
		} else if (iconBitmap == null && actionBitmap != null) {
			iconView.setImageBitmap(actionBitmap);
			actionIconView.setVisibility(View.INVISIBLE);
			final int PROGRESSBAR_PADDING = (int) (14.0f * density);
			progressBar.setPadding(PROGRESSBAR_PADDING, PROGRESSBAR_PADDING, PROGRESSBAR_PADDING, PROGRESSBAR_PADDING);
			brandView.setPadding(0, 0, (int) (8.0f * density), 0);
		}

		imageView.setVisibility(View.INVISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		invalidate();

	}

	/**
	 * Wires the icon ad's tap; the click is passed on only when contentLayout itself is pressed
	 * and clickable, the same check setImageLink makes on imageView.
	 */
	public void setIconLink(final String url, final String type) {

		contentLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setPressed(true);
						break;
					case MotionEvent.ACTION_UP:
						if (contentLayout.isPressed() && contentLayout.isClickable()) {
							contentLayout.performClick();
						}
						setPressed(false);
						break;
				}
				return false;
			}
		});

		contentLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clickable stays false until the last runnable below turns it back on, 1000 ms or
				// 2000 ms later depending on the branch.
				contentLayout.setClickable(false);

				// Open the link in the browser or in an overlay
				if (actionIconView.getVisibility() != View.VISIBLE) {
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.VISIBLE);
						}
					});
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (type.equals("nomal")) {
							Uri uri = Uri.parse(url);
							Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(myIntent);
							} else if (type.equals("overlay")) {
								AdOverlay.Builder builder = new AdOverlay.Builder(getContext(), url);
								Dialog overlay = builder.create(AdContainer.this);
								overlay.show();
							}
						}
					}, 500);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							contentLayout.setClickable(true);
						}
					}, 1000);
				} else { // animate the action icon away, then open the link
					// Shrinks the icon from 1.2x to nothing around its centre over 500 ms, and it
					// is set INVISIBLE right away so it stays hidden once the shrink ends. Then
					// the spinner shows at 600 ms, the link opens at 1000 ms, and at 2000 ms the
					// spinner hides, the icon returns and clicks are allowed again.
					ScaleAnimation anim = new ScaleAnimation(1.2f, 0.0f, 1.2f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(500);
					actionIconView.startAnimation(anim);
					actionIconView.setVisibility(View.INVISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.VISIBLE);
						}
					}, 600);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (type.equals("nomal")) {
							Uri uri = Uri.parse(url);
							Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(myIntent);
							} else if (type.equals("overlay")) {
								AdOverlay.Builder builder = new AdOverlay.Builder(getContext(), url);
								Dialog overlay = builder.create(AdContainer.this);
								overlay.show();
							}
						}
					}, 1000);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							actionIconView.setVisibility(View.VISIBLE);
							contentLayout.setClickable(true);
						}
					}, 2000);
				}

			}
		});

	}

	protected final void onDraw(Canvas canvas) {

		// While pressed or focused, the rest of the drawing is clipped to a rectangle 3 px inside
		// each edge; a 200 x 50 view then draws only within (3,3) to (197,47).
		if (this.isPressed() || this.isFocused()) {
			canvas.clipRect(3, 3, getWidth() - 3, getHeight() - 3);
		}
		super.onDraw(canvas);

		// remember when the ad was first drawn
		if (startTime == -1) {
			startTime = SystemClock.uptimeMillis();
		}

	}

	protected final AdProxy getAdProxyInstance() {
		return mAdproxy;
	}

	/*
	 * Posts a layout pass of the container to the UI thread.
	 */
	public void scheduleUpdate() {
		// Posting defers requestLayout to the UI thread, so this can be called from other threads.
		// async call to run on the UI thread as soon as is feasible
		post(new AdContainerLayoutTask(this));
	}

	// Focus onClick behavior
	public final void setPressed(boolean pressed) {
		// Returning when nothing changes means the key, trackball and touch paths can all call
		// this without starting the intent again or redrawing.
		if (isPressed() == pressed) {
			return;
		}

		// Only a change to pressed starts AdProxy.intent, if it is set, so it starts once a tap.
		if (pressed && AdProxy.intent != null) {
			getContext().startActivity(AdProxy.intent);
		}
		super.setPressed(pressed);
		invalidate();
	}

	protected final void swapProgressBar() {
		progressSwapped = false;
	}

	/*
	 * Returns the time elapsed since this ad was first drawn, or 0 if it is
	 * unknown or out of range.
	 */
	public final long getElapsedTime() {
		// Example: first drawn at uptime 5000 ms and called at 8000 ms gives 3000; before the
		// first draw startTime is -1 and the result is 0, and a gap over 10,000,000 ms also gives
		// 0.
		long ret = SystemClock.uptimeMillis() - startTime;
		if (startTime < 0L || ret < 0 || ret > 10000000) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns whatever URL.getContent yields for the address, or null when the URL is malformed or
	 * reading fails; the read blocks the calling thread.
	 */
	public Object fetch(String address) {
		Object content = null;
		try {
			URL url = new URL(address);
			content = url.getContent();
		} catch (MalformedURLException e) {
			Log.e("AdContainer", "MalformedURLException caught in AdContainer.fetch(), " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("AdContainer", "IOException caught in AdContainer.fetch(), " + e.getMessage());
			e.printStackTrace();
		}
		return content;
	}

	private Bitmap loadBitmap(String address) {
		try {
			// The cast expects getContent to have returned a stream; any other type throws, and
			// the catch below turns that into null, just as it does for a failed decode.
			InputStream content = (InputStream) this.fetch(address);
			if (content == null) {
				return null;
			}

			final BitmapFactory.Options options = new BitmapFactory.Options();
			// inPurgeable lets the system reclaim the decoded pixels and decode them again when
			// needed; inDither dithers when the bitmap's color depth is reduced.
			options.inPurgeable = true;
			options.inDither = true;
			Bitmap bitmap = BitmapFactory.decodeStream(content, null, options);
			content.close();
			return bitmap;
		} catch (Exception e) {
			Log.e("AdContainer", "exception caught in AdContainer.ImageOperations(), " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads a bundled image. The connection is cast to JarURLConnection, so only jar: URLs work; a
	 * null URL from getResource or any other URL type throws, is caught, and the method returns
	 * null.
	 */
	public Bitmap getImageBitmap(URL url) {
		BitmapFactory.Options options = null;
		Bitmap bm = null;
		try {
			final JarURLConnection jarconn = (JarURLConnection) url.openConnection();
			// Reads through a 1 MiB buffer.
			final BufferedInputStream bis = new BufferedInputStream(jarconn.getInputStream(), 1048576);

			options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inDither = true;

			bm = BitmapFactory.decodeStream(bis, null, options);
			bis.close();
		} catch (MalformedURLException e) {
			Log.e("AdContainer", "MalformedURLException caught in AdContainer.getImageBitmap(), " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("AdContainer", "IOException caught in AdContainer.getImageBitmap(), " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("AdContainer", "exception caught in AdContainer.getImageBitmap(), " + e.getMessage());
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Makes the container visible first so the fade can be seen; fillAfter keeps full opacity
	 * after the animation ends.
	 */
	public void fadeIn(int duration) {
		this.setVisibility(View.VISIBLE);
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(duration);
		aa.startNow();
		aa.setFillAfter(true);
		aa.setInterpolator(new AccelerateInterpolator());
		this.startAnimation(aa);
	}

	/**
	 * fillAfter holds the view at zero alpha while its visibility stays VISIBLE; clearBitmap runs
	 * when the fade ends.
	 */
	public void fadeOut(int duration) {
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(duration);
		aa.startNow();
		aa.setFillAfter(true);
		aa.setInterpolator(new AccelerateInterpolator());
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				clearBitmap();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		this.startAnimation(aa);
	}

	/**
	 * Offsets are fractions of the container's own height: it starts one full height above its
	 * place (-1.0) and moves down to 0 while fading in.
	 */
	public void slideDownIn(int duration) {
		AnimationSet set = new AnimationSet(true);

		TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translate.setDuration(duration);
		translate.startNow();
		translate.setFillAfter(true);
		translate.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(translate);

		AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(duration);
		fade.startNow();
		fade.setFillAfter(true);
		fade.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(fade);

		this.startAnimation(set);
	}

	/**
	 * Moves down from its place by one full height while fading out, then calls clearBitmap when
	 * the set ends.
	 */
	public void slideDownOut(int duration) {
		AnimationSet set = new AnimationSet(true);

		TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		translate.setDuration(duration);
		translate.startNow();
		translate.setFillAfter(true);
		translate.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(translate);

		AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(duration);
		fade.startNow();
		fade.setFillAfter(true);
		fade.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(fade);

		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				clearBitmap();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		this.startAnimation(set);
	}

	/**
	 * Mirror of slideDownIn: it starts one height below its place (1.0) and rises into it while
	 * fading in.
	 */
	public void slideUpIn(int duration) {
		AnimationSet set = new AnimationSet(true);

		TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translate.setDuration(duration);
		translate.startNow();
		translate.setFillAfter(true);
		translate.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(translate);

		AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(duration);
		fade.startNow();
		fade.setFillAfter(true);
		fade.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(fade);

		this.startAnimation(set);
	}

	/**
	 * Rises one height above its place while fading out and ends with clearBitmap, like the other
	 * outgoing animations.
	 */
	public void slideUpOut(int duration) {
		AnimationSet set = new AnimationSet(true);

		TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		translate.setDuration(duration);
		translate.startNow();
		translate.setFillAfter(true);
		translate.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(translate);

		AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(duration);
		fade.startNow();
		fade.setFillAfter(true);
		fade.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(fade);

		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				clearBitmap();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		this.startAnimation(set);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key down sets the pressed state and key up clears it.
		setPressed(true);
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		setPressed(false);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Trackball down and up turn the pressed state on and off, in the same way as key presses and
	 * touches.
	 */
	public boolean dispatchTrackballEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
				setPressed(false);
				break;
		}
		return super.onTrackballEvent(event);
	}

	/**
	 * Called when fadeOut, slideDownOut and slideUpOut finish; it only requests a garbage
	 * collection through System.gc and does not touch the bitmap fields.
	 */
	public void clearBitmap() {
		System.gc();
	}

	/*
	 * Re-runs the container's layout; executed on the UI thread via the
	 * container's post().
	 */
	static final class AdContainerLayoutTask implements Runnable {

		private final AdContainer container;

		AdContainerLayoutTask(final AdContainer container) {
			this.container = container;
		}

		public void run() {
			container.requestLayout();
		}

	}

}
