/*
 * Shows a full-screen web ad page from the given CrazyAdInfo, with a close button at top right, an
 * optional action button at top left, and a timer that ends the hosting Activity when the ad's
 * timeout runs out. The constructor builds the views, starts the timer and only then loads the
 * page, so the timer runs from creation and not from page load. The close button, the timer and
 * the hosting Activity's own teardown all finish that Activity. The action button's listener comes
 * from the owner through setAddictiveOnClickListener. destoryView must be the last call, because
 * it destroys the WebView and nulls every view field.
 */
package com.privevan.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
class AddictiveAdView extends BaseAmazeAdView {
	private ImageButton mCloseButton;
	private ImageButton mActionButton;
	private WebView mPosterWebView;
	private CrazyAdInfo mInfo;

	private Timer mCloseBannerTimer;
	private TimerTask closeBannerTimerTask;

	public AddictiveAdView(Context context, CrazyAdInfo info) {
		super(context);
		this.mInfo = info;
		// Views come before the timer and the page load, because loadWeb needs mPosterWebView to
		// exist.
		setUpViews();
		setUpCloseTimer();
		loadWeb();
	}

	public void setAddictiveOnClickListener(OnClickListener listener) {
		// This only works before destoryView, which sets mActionButton to null.
		this.mActionButton.setOnClickListener(listener);
	}

	private void setUpViews() {
		// The WebView is added first so that the two buttons, added later to this RelativeLayout,
		// are drawn on top of it.
		setUpWebView();
		setUpCloseButton();
		setUpActionButton();
	}

	private void setUpCloseButton() {
		// Both sizes are converted from dip, so a 40 dip square button takes more pixels on denser
		// screens.
		int padding = (int) Configure.convertDipToPx(getContext(), 2);
		int btnSize = (int) Configure.convertDipToPx(getContext(), 40);
		// Returns 0 when no drawable of that name exists in the package, and then setImageResource
		// shows no image.
		int closeId = getResources().getIdentifier(
				"amaze_crazyad_close_btn_v0_9_9_8", "drawable",
				Constants.PACKAGE_NAME);
		mCloseButton = new ImageButton(getContext());
		mCloseButton.setId(100);
		mCloseButton.setBackgroundColor(Color.TRANSPARENT);
		mCloseButton.setImageResource(closeId);
		mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mCloseButton.setPadding(0, padding, padding, 0);
		mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAd();
			}
		});
		RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(
				btnSize, btnSize);
		closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		addView(mCloseButton, closeLayout);
	}

	private void setUpActionButton() {
		int padding = (int) Configure.convertDipToPx(getContext(), 2);
		int btnSize = (int) Configure.convertDipToPx(getContext(), 40);
		int actionId = getResources().getIdentifier(
				"amaze_addictive_action_btn_v0_9_9_8", "drawable",
				Constants.PACKAGE_NAME);
		mActionButton = new ImageButton(getContext());
		mActionButton.setBackgroundColor(Color.TRANSPARENT);
		mActionButton.setImageResource(actionId);
		mActionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mActionButton.setPadding(0, padding, padding, 0);
		// When adType is 2 the button is hidden with GONE but is still added, so it takes no space
		// and cannot be clicked.
		if (mInfo.adType == 2) {
			mActionButton.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams actionLayout = new RelativeLayout.LayoutParams(
				btnSize, btnSize);
		actionLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		addView(mActionButton, actionLayout);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mPosterWebView = new WebView(getContext());
		WebSettings webSettings = mPosterWebView.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		// JavaScript, automatic window opening and plugins are all turned on so that the ad page
		// can run its own scripts.
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mPosterWebView.setHorizontalScrollBarEnabled(false);
		mPosterWebView.setHorizontalScrollbarOverlay(false);
		mPosterWebView.setVerticalScrollBarEnabled(false);
		mPosterWebView.setVerticalScrollbarOverlay(false);
		mPosterWebView.setBackgroundColor(Color.TRANSPARENT);

		mPosterWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				// Location requests are answered by the shared user dialog instead of being
				// allowed or refused silently.
				askForLocation(getContext(), origin, callback);
			}
		});
		mPosterWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Configure.Log("onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url){
				Configure.Log("onPageFinished");
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling the handler stops any load that hits a certificate error, so the page
				// never goes on over a failed TLS check.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true only when Configure supplies an Intent and starting it succeeds. In
				// every other case the WebView loads the URL itself.
				boolean shouldOverride = false;
				Intent intent = Configure
						.getUrlIntentAction(url, 0);
				if (intent != null) {
					try {
						getContext().startActivity(intent);
						shouldOverride = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return shouldOverride;
			}
		});
		RelativeLayout.LayoutParams posterLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mPosterWebView, posterLayout);
	}

	private void setUpCloseTimer() {
		// These guards only matter if the method is called again. The old task and timer are
		// cancelled before being replaced, so only one close is ever pending.
		if (closeBannerTimerTask != null) {
			closeBannerTimerTask.cancel();
			closeBannerTimerTask = null;
		}
		closeBannerTimerTask = new TimerTask() {
			@Override
			public void run() {
				Configure.Log("AddictiveAdView timeout");
				closeAd();
			}
		};

		if (mCloseBannerTimer != null) {
			mCloseBannerTimer.cancel();
			mCloseBannerTimer = null;
		}
		mCloseBannerTimer = new Timer();
		// The timeout is read in seconds, so a timeout of 15 schedules closeAd after 15000 ms. The
		// task runs on the Timer's own background thread, not the UI thread.
		mCloseBannerTimer.schedule(closeBannerTimerTask, mInfo.timeout * 1000);
	}

	private void loadWeb() {
		mPosterWebView.loadUrl(mInfo.addictiveLink);
	}

	/**
	 * Asks the user whether the page at origin may use the location, and gives the answer to
	 * callback; the pop-over web page asks the same way.
	 */
	static void askForLocation(Context context, final String origin,
			final GeolocationPermissions.Callback callback) {
		// All three exits call the callback: OK grants, while Cancel and dismissing the dialog
		// both refuse. The last argument, false, means the answer is not kept, so the page is
		// asked again next time.
		new AlertDialog.Builder(context)
				.setMessage(origin + " wants to use your location.")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callback.invoke(origin, true, false);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callback.invoke(origin, false, false);
							}
						})
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						}).show();
	}

	/**
	 * Finishes the hosting Activity, which in turn tears this view down through the Activity's
	 * onDestroy.
	 */
	private void closeAd() {
		Configure.Log("AddictiveAdView closeCrazyAd");
		((Activity) getContext()).finish();
	}

	@Override
	public void destoryView() {
		Configure.Log("AddictiveAdView destoryView");
		// The WebView is cleared and destroyed while it is still referenced. The field is nulled
		// only afterwards.
		mPosterWebView.clearView();
		mPosterWebView.clearCache(true);
		mPosterWebView.destroy();
		mPosterWebView = null;
		mActionButton = null;
		mCloseButton = null;
		mInfo = null;
		// Cancelling the timer here stops a pending timeout from calling closeAd on a view that is
		// already torn down.
		if (mCloseBannerTimer != null) {
			mCloseBannerTimer.cancel();
			mCloseBannerTimer = null;
		}
		if (closeBannerTimerTask != null) {
			closeBannerTimerTask.cancel();
			closeBannerTimerTask = null;
		}
	}
}
