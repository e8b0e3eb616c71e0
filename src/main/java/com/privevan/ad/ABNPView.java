/*
 * Shows a banner ad either as a ViewFlipper of images decoded from app-private files or as a
 * WebView page, with a translucent gray overlay for touch feedback and a transparent click layer
 * on top. A controller first calls setUpABNPView to size the view and build its children, then
 * supplies the campaign info and image names. startShowAnimation or doFadeInAnimation runs an
 * entrance animation whose shared listener either loads the web page (style 8) or reveals the
 * flipper and starts flipping. For a non-repeating campaign a timer polls the flipper and stops it
 * on the last image. A screen on/off receiver records screen state while attached, and destoryView
 * tears down timers and child views.
 */
package com.privevan.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ABNPView extends BaseAmazeAdView {
	
	private ViewFlipper abnpFlipper;
	private WebView abnpWebBanner;
	private View clickView;
	private ImageView grayView;
	private Timer flipTimer;
    
	private ABNP mAbnpController;
    private OnStatusChangeListener mStatusListener;
    private ABNPInfo mInfo;
    /**
     * File names in the app's private storage, one per flipper frame; the stop timer also uses the
     * length to find the last frame.
     */
    private String[] mBannerImages;
    /**
     * True from setUpABNPView until the view is detached from its window.
     */
    private boolean isABNPAlive;
    
    private LockScreenReceiver mLockScreenReceiver;
    /**
     * Last screen state reported by the receiver; set to ScreenOn whenever a receiver is
     * registered.
     */
    private Constants.ScreenStateType mScreenStateType;
    private TimerTask stopFlipTimerTask;
    
    private static final int AnimationDuration = 1000;
    /**
     * Static, so it is shared by every instance and bound to the looper of the thread that
     * initializes the class.
     */
    private static final Handler mHandler = new Handler();
    
    /**
     * The same layout-params object is passed to all four addView calls in setUpView.
     */
    private RelativeLayout.LayoutParams FILL = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    
    //===================================
	// Constructor
	//===================================
	public ABNPView(final Context context){
		this(context, null, 0);
	}
	public ABNPView(final Context context, final AttributeSet attrs){
		this(context, attrs, 0);
	}
	public ABNPView(final Context context,
                   final AttributeSet attrs,
                   final int defStyle){
		super(context, attrs, defStyle);
	}
	
	//===================================
	// Public Methods
	//===================================
	public void setViewSize(int w, int h) {
        Configure.Log("setViewSize w: " + w);
        Configure.Log("setViewSize h: " + h);
        // Existing params are reused so fields of a parent-specific subclass survive; a plain
        // ViewGroup.LayoutParams is made only when none is attached yet.
        ViewGroup.LayoutParams layout = getLayoutParams();
        if(layout == null) {
            layout = new ViewGroup.LayoutParams(w, h);
        } else {
        	layout.width = w;
        	layout.height = h;
        }
		setLayoutParams(layout);
	}
	/**
	 * Holds a single listener; a second call replaces the first.
	 */
	public void addOnStatusChangeListener(OnStatusChangeListener l) {
        this.mStatusListener = l;
    }
	public void removeOnStatusChangeListener() {
		mStatusListener = null;
    }
	public interface OnStatusChangeListener {
		public void onStatusChange(int type, ABNPView view);
		public static int STATUS_HAVE_CAMPAIGN = 0x00;
		public static int STATUS_NO_CAMPAIGN = 0x01;
    }
	/**
	 * Does nothing until setABNPController has run, and again after destoryView clears the
	 * controller.
	 */
	public void reloadBanner() {
		if(mAbnpController != null) {
			mAbnpController.reloadABNP();
		}
	}
	/**
	 * Returns an empty string when no controller is set.
	 */
	public String getBannerZone() {
		String zone = "";
		if(mAbnpController != null) {
			zone = mAbnpController.getZone();
		}
		return zone;
	}
	
	//===================================
	// Package Methods
	//===================================
	OnStatusChangeListener getOnStatusChangeListener(){
		return mStatusListener;
	}
	/**
	 * False when the flipper has not been built yet or was released by destoryView, as well as
	 * when it is invisible or gone.
	 */
	boolean isFlipperViewVisible() {
		boolean isVisible = false;
		if(abnpFlipper != null) { 
			if(abnpFlipper.getVisibility() == View.VISIBLE) {
				isVisible = true;
			} else {
				isVisible = false;
			}
		}
		return isVisible;
	}
	boolean isWebViewVisible() {
		boolean isVisible = false;
		if(abnpWebBanner != null) {
			if(abnpWebBanner.getVisibility() == View.VISIBLE) {
				isVisible = true;
			} else {
				isVisible = false;
			}
		}
		return isVisible;
	}
	void setABNPController(ABNP abnpController) {
		mAbnpController = abnpController;
	}
	
	/**
	 * setUpView creates the child views here, so this must run before any method that touches
	 * them. Without a custom size the banner keeps a 320:50 aspect, e.g. a 480-pixel-wide portrait
	 * screen gives 480x75.
	 */
	void setUpABNPView(boolean isCustomSize) {
		if(!isCustomSize) {
			Configure.Log("Use Default");
			int w = 0;
			int h = 0;
			int orientation = getContext().getResources().getConfiguration().orientation;
			if(orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
	            Configure.Log("ORIENTATION_PORTRAIT");
	            w = Constants.SCREEN_WIDTH;
	            h = Constants.SCREEN_WIDTH*50/320;
	        } else if(orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
	        	Configure.Log("ORIENTATION_LANDSCAPE");
	        	// Landscape uses SCREEN_HEIGHT as the width; for any other orientation value both
	        	// sizes stay 0 and the view is set to 0x0.
	        	w = Constants.SCREEN_HEIGHT;
	            h = Constants.SCREEN_HEIGHT*50/320;
	        }
			setViewSize(w, h);
		} else {
			Configure.Log("Use CustomSize");
		}
		// Clearing the reference first makes registerLockScreen register a new receiver on every
		// setup call.
		mLockScreenReceiver = null;
		isABNPAlive = true;
		registerLockScreen();
		setUpView();
	}
	
	void setABNPViewGone() {
		// Posted to the shared handler so callers on any thread can use it; the visibility changes
		// happen later, not before this method returns.
		mHandler.post(new Runnable() {
	        public void run() {
	    		if(abnpFlipper != null) {
	    			Configure.Log("abnpFlipper.setVisibility(View.GONE)");
	    			abnpFlipper.setVisibility(View.GONE);
	    			abnpFlipper.postInvalidate();
	    		}
	    		if(abnpWebBanner != null) {
	    			Configure.Log("abnpWebBanner.setVisibility(View.GONE)");
	    			abnpWebBanner.setVisibility(View.GONE);
	    			abnpWebBanner.postInvalidate();
	    		}
	    		grayView.setVisibility(View.GONE);
	        }
	    });
	}
	/**
	 * These show/hide methods run directly on the caller's thread, unlike setABNPViewGone, and
	 * each also hides the gray overlay.
	 */
	void setFlipperViewInvisible() {
		if(abnpFlipper != null) {
			Configure.Log("abnpFlipper.setVisibility(View.INVISIBLE)");
			abnpFlipper.setVisibility(View.INVISIBLE);
			abnpFlipper.postInvalidate();
		}
		grayView.setVisibility(View.INVISIBLE);
	}
	void setFlipperViewVisible() {
		if(abnpFlipper != null) {
			Configure.Log("abnpFlipper.setVisibility(View.VISIBLE)");
			abnpFlipper.setVisibility(View.VISIBLE);
			abnpFlipper.postInvalidate();
		}
		grayView.setVisibility(View.INVISIBLE);
	}
	void setWebViewInvisible() {
		if(abnpWebBanner != null) {
			Configure.Log("abnpWebBanner.setVisibility(View.INVISIBLE)");
			abnpWebBanner.setVisibility(View.INVISIBLE);
			abnpWebBanner.postInvalidate();
		}
		grayView.setVisibility(View.INVISIBLE);
	}
	void setWebViewVisible() {
		if(abnpWebBanner != null) {
			Configure.Log("abnpWebBanner.setVisibility(View.VISIBLE)");
			abnpWebBanner.setVisibility(View.VISIBLE);
			abnpWebBanner.postInvalidate();
		}
		grayView.setVisibility(View.INVISIBLE);
	}
	void setABNPViewClickable(boolean clickable) {
		clickView.setClickable(clickable);
	}
	void setBannerInfo(ABNPInfo info) {
    	mInfo = info;
    }
	void setBannerImages(String[] images) {
    	mBannerImages = images;
    }
	void setWebBanner() {
		Configure.Log("setWebBanner");
    	// Only clears the current page; the banner page itself is loaded later by doWebLoading.
    	abnpWebBanner.clearView();
		abnpWebBanner.loadUrl(null);
    }
    void doFadeInAnimation() {
    	Configure.Log("ABNP doFadeInAnimation");
    	AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setAnimationListener(mAnimationListener);
		alphaAnimation.setDuration(AnimationDuration);
		alphaAnimation.setFillEnabled(true);
		// Cancels any running animation; the shared listener still triggers web loading or
		// flipping according to displayStyle.
		clearAnimation();
		startAnimation(alphaAnimation);
    }
    void doWebLoading() {
    	Configure.Log("doWebLoading");
    	// Needs setBannerInfo first; onPageFinished then makes the web view visible.
    	abnpWebBanner.loadUrl(mInfo.imgURL);
    }
    Constants.ScreenStateType getScreenStateType() {
    	return mScreenStateType;
    }
    void stopFlipping() {
		abnpFlipper.stopFlipping();
    }
    boolean isFlipping() {
    	return abnpFlipper.isFlipping();
    }
    boolean isABNPAlive () {
    	return isABNPAlive;
    }
    
    //===================================
 	// Animation
 	//===================================
    void startShowAnimation() {
    	Configure.Log("ABNP startShowAnimation");
    	// Styles 1 to 4 slide the whole view in from one edge, offset by its current size (style 1
    	// on a 75-pixel-high view starts 75 pixels above); 0 and 8 fade in; any other value starts
    	// no animation, so the listener never fires and nothing is revealed or flipped.
    	if((mInfo.displayStyle > 0) && (mInfo.displayStyle <= 4)){
			TranslateAnimation tAnimation = null;
			
			// 1: from top, 2: from right, 3: from left, 4: from bottom
			switch (mInfo.displayStyle) {
				case 1:
					tAnimation = new TranslateAnimation(
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, (float) -this.getHeight(),
					                  Animation.ABSOLUTE, 0);
					break;
	
				case 2:
					tAnimation = new TranslateAnimation(
					                  Animation.ABSOLUTE, (float) this.getWidth(),
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, 0);
					break;
	
				case 3:
					tAnimation = new TranslateAnimation(
					                  Animation.ABSOLUTE, (float) -this.getWidth(),
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, 0);
					break;
	
				case 4:
					tAnimation = new TranslateAnimation(
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, 0,
					                  Animation.ABSOLUTE, (float) this.getHeight(),
					                  Animation.ABSOLUTE, 0);
					break;
	
				default:
					break;
			}
			
			tAnimation.setDuration(AnimationDuration);
			// With fill-after off, the view returns to its laid-out position once the slide ends.
			tAnimation.setFillAfter(false);
			tAnimation.setAnimationListener(mAnimationListener);
			this.startAnimation(tAnimation);
		} else if ((mInfo.displayStyle == 0) || (mInfo.displayStyle == 8)){
			AlphaAnimation aAnimation = new AlphaAnimation(0.0f, 1.0f);
			aAnimation.setDuration(AnimationDuration);
			aAnimation.setFillAfter(false);
			aAnimation.setAnimationListener(mAnimationListener);
			this.startAnimation(aAnimation);
		}
    }
    void setAnimatedBanner() {
    	Configure.Log("ABNP setAnimatedBanner");
    	FileInputStream fis;
		Bitmap bmp;
		// Frames are rebuilt from scratch; a file that cannot be opened or read is logged and
		// skipped, so the flipper can end up with fewer frames than mBannerImages has names.
		abnpFlipper.removeAllViews();
		int totalPic = mBannerImages.length;
		for(int i = 0; i < totalPic; i++) {
			try {
				fis = getContext().openFileInput(mBannerImages[i]);
				bmp = BitmapFactory.decodeStream(fis);
				ImageView imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageBitmap(bmp);
				abnpFlipper.addView(imageView);
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Spreads bannerDuration evenly over the names: 6 seconds over 3 images gives 2000 ms per
		// frame. The divisor is the array length, not the number of frames actually added.
		abnpFlipper.setFlipInterval(mInfo.bannerDuration*1000/totalPic);
    }
    void doFlipping() {
		// Flipping always restarts from a stopped state.
		if(isFlipping()){
			stopFlipping();
		}
		if(mBannerImages != null && mBannerImages.length > 0) {
			abnpFlipper.startFlipping();
			// For a non-repeating campaign any earlier timer is cancelled and a fresh one checks
			// every 100 ms, starting after 100 ms, whether the last frame is showing.
			if(!mInfo.isRepeat) {
				if(flipTimer != null) {
					flipTimer.cancel();
					flipTimer = null;
				}
				flipTimer = new Timer();
				flipTimer.schedule(getStopFlipTimerTask(), 100, 100);
			}
		}
	}
    
    //===================================
	// Private Methods
	//===================================
    private void setUpView() {
    	Configure.Log("ABNP setUpView");
		setBackgroundColor(Color.TRANSPARENT);
		setUpBannerFlipper();
		setUpWebBanner();
		setUpGrayView();
		setUpClickView();
		setUpBannerClickAction();
		// Add order sets stacking: the click view goes last and sits on top, receiving every
		// touch, with the gray overlay just beneath it.
		addView(abnpFlipper, FILL);
		addView(abnpWebBanner, FILL);
		addView(grayView, FILL);
		addView(clickView, FILL);
    }
    private void setUpBannerFlipper() {
    	// An exception thrown while the flipper detaches is swallowed and flipping is stopped
    	// instead.
    	abnpFlipper = new ViewFlipper(getContext()){
			protected void onDetachedFromWindow() {
		        try {
		            super.onDetachedFromWindow();
		        }
		        catch (Exception e) {
		            this.stopFlipping();
		        }    
		    }
		};
		abnpFlipper.setBackgroundColor(Color.TRANSPARENT);
    }
    private void setUpWebBanner() {
    	abnpWebBanner = new WebView(getContext());
    	WebSettings webSettings = abnpWebBanner.getSettings();
    	webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		abnpWebBanner.setBackgroundColor(Color.TRANSPARENT);
		abnpWebBanner.setHorizontalScrollBarEnabled(false);
		abnpWebBanner.setHorizontalScrollbarOverlay(false);
		abnpWebBanner.setVerticalScrollBarEnabled(false);
		abnpWebBanner.setVerticalScrollbarOverlay(false);
		abnpWebBanner.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Configure.Log("abnpWebBanner onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Configure.Log("abnpWebBanner onPageFinished");
				// The web view turns visible only once its page has finished loading.
				setWebViewVisible();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Configure.Log("abnpWebBanner onReceivedError");
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
				// Any SSL error cancels the request rather than proceeding.
				handler.cancel();
			}
		});
    }
    private void setUpGrayView() {
    	grayView = new ImageView(this.getContext());
		// Black at alpha 0x7D of 0xFF, roughly half opaque; shown only while a finger is down on a
		// clickable banner.
		grayView.setBackgroundColor(Color.argb(0x7D, 0x00, 0x00, 0x00));
		grayView.setVisibility(View.INVISIBLE);
    }
    private void setUpClickView() {
    	clickView = new View(this.getContext());
		clickView.setBackgroundColor(Color.TRANSPARENT);
		// Starts non-clickable; the controller enables it through setABNPViewClickable.
		clickView.setClickable(false);
    }
	private void setUpBannerClickAction() {
		clickView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Configure.Log("clickView onClick");
				// A tap opens the pop-over only when none is flagged as shown, the view is
				// clickable, info is set and executionType is positive; a click-tracking request
				// for the campaign is sent first.
				if(!Constants.isPopOverShown && clickView.isClickable() && mInfo != null && mInfo.executionType > 0) {
					new NetworkManager.TrackingBannerClicked(mInfo.campaignId).excute();
					Bundle bundle=new Bundle();
					bundle.putParcelable(Constants.KEY_BANNER_INFO, mInfo);
					Intent intent = new Intent(getContext(), AmazeAdPopOverActivity.class);
					// NEW_TASK is added because the context need not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(bundle);
					try {
						getContext().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		clickView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false while clickable so the click listener still receives the tap; when
				// not clickable the touch is consumed and the overlay hidden.
				boolean consumed = false;
				if(clickView.isClickable()) {
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							grayView.setVisibility(View.VISIBLE);
							break;
						case MotionEvent.ACTION_UP:
							grayView.setVisibility(View.INVISIBLE);
							break;
						default:
							break;
					}
				} else {
					grayView.setVisibility(View.INVISIBLE);
					consumed = true;
				}
				return consumed;
			}
		});
	}
	private TimerTask getStopFlipTimerTask() {
		// Any earlier stop task is cancelled and replaced by a new one.
		if(stopFlipTimerTask != null) {
			stopFlipTimerTask.cancel();
			stopFlipTimerTask = null;
		}
		stopFlipTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Read once here and acted on in the UI thread, where destoryView clears the fields.
				final ViewFlipper flipper = abnpFlipper;
				if(flipper != null && mBannerImages != null) {
					flipper.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread; with 3 images flipping stops when child index
							// 2 is displayed, and the timer is cancelled with it.
							if(flipper.getDisplayedChild() == mBannerImages.length-1) {
								flipper.stopFlipping();
								if(flipTimer != null) {
									flipTimer.cancel();
									flipTimer = null;
								}
							}
						}
					});
				}
			}
		};
		return stopFlipTimerTask;
	}
	@Override
	protected void onDetachedFromWindow() {
		// Detaching unregisters the screen receiver and marks the banner dead but leaves timers
		// and children to destoryView.
		super.onDetachedFromWindow();
		unregisterLockScreen();
		isABNPAlive = false;
	}
	@Override
	protected void destoryView() {
		// Releases listener, controller, timers, flipper and web view; afterwards those two fields
		// are null while the gray and click views are kept.
		Configure.Log("ABNPView destoryView");
		removeOnStatusChangeListener();
		mAbnpController = null;
		if(flipTimer != null) {
			flipTimer.cancel();
			flipTimer = null;
		}
		if(abnpFlipper != null) {
			abnpFlipper.stopFlipping();
			abnpFlipper = null;
		}
		if(stopFlipTimerTask != null) {
			stopFlipTimerTask.cancel();
			stopFlipTimerTask = null;
		}
		if(abnpWebBanner != null) {
			abnpWebBanner.clearView();
			abnpWebBanner = null;
		}
	}
	private void registerLockScreen() {
    	// A failed registration leaves the receiver null, so unregisterLockScreen skips it, while
    	// mScreenStateType stays ScreenOn.
    	if(mLockScreenReceiver == null) {
    		Configure.Log("registerLockScreen");
    		mScreenStateType = Constants.ScreenStateType.ScreenOn;
    		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    		filter.addAction(Intent.ACTION_SCREEN_OFF);
    		try {
    			mLockScreenReceiver = new LockScreenReceiver();
    			getContext().registerReceiver(mLockScreenReceiver, filter);
    		} catch (Exception e) {
    			e.printStackTrace();
    			mLockScreenReceiver = null;
    		}
    	}
    }
    private void unregisterLockScreen() {
    	if(mLockScreenReceiver != null) {
    		Configure.Log("unregisterLockScreen");
    		// An IllegalArgumentException from an unregistered receiver is logged; the reference
    		// is cleared either way.
    		try {
    			getContext().unregisterReceiver(mLockScreenReceiver);
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		}
    		mLockScreenReceiver = null;
    	}
    }
    
    //===================================
	// Private Class
	//===================================
    private class LockScreenReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	// Only screen on and off are in the filter, so just these two actions arrive here.
	    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	    		Configure.Log("ACTION_SCREEN_OFF");
	            mScreenStateType = Constants.ScreenStateType.ScreenOff;
	        }	else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	        	Configure.Log("ACTION_SCREEN_ON");
	        	mScreenStateType = Constants.ScreenStateType.ScreenOn;
	        }
	    }
	}
    /**
     * Shared by every entrance animation: on start style 8 begins loading the web page and other
     * styles reveal the flipper; on end, non-web styles begin flipping. It reads mInfo, so
     * setBannerInfo must come before any animation starts.
     */
    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			Configure.Log("ABNP mAnimationListener onAnimationStart");
			if(mInfo.displayStyle == 8){
				doWebLoading();
			}else{
				setFlipperViewVisible();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			Configure.Log("ABNP mAnimationListener onAnimationEnd");
			if(mInfo.displayStyle != 8){
				doFlipping();
			}
		}
	}; 
}
