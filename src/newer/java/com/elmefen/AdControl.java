/*
 * Shows one ad slot for a numeric SID inside a RelativeLayout. setSID fetches the feed on a
 * single-thread executor through CommonXMLHandler.update and keeps both the raw XML and the parsed
 * AdRoot. It then posts onFeedCompleted to the handler's thread, and that method picks a rendering
 * path by banner type: a WebView banner in this layout, a browser dialog, a MediaPlayerDialog, an
 * external video intent, or an inline SurfaceView player. After that it fires view, Krux and
 * third-party trackers. For inline video, surfaceCreated builds a muted MediaPlayer and two
 * one-second timers, one for visibility-driven play and pause and one for progress trackers.
 * Progress and fired-tracker flags persist in a SharedPreferences file named after bannerID, so a
 * recreated surface resumes where the last one stopped.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.krux.androidsdk.aggregator.KruxSegments;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The control is also the SurfaceHolder.Callback for its own inline video surface, so the surface
 * lifecycle decides when the player is built, when saved state is restored and when it is
 * released.
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback{
	// Stays empty until setSID accepts an all-digit id. It keys the per-SID orientation and
	// open-dialog lists kept in Commons.
	private String SID = "";
	private Context context;
	// Built with the constructing thread's Looper, normally the main thread. setSID posts feed
	// results through it so onFeedCompleted and its view work run there.
	private Handler handler = new Handler();
	// The script divides the first %f by devicePixelRatio and rounds up to two decimals for the
	// viewport scale. For example, 3.0 on a device with ratio 2 gives 1.5. Callers format it with
	// Locale.US so the number always has a dot decimal separator inside the script.
	private static final String STANDARD_BANNER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta name='viewport' content='width=device-width' /><script>var _scale = %f/window.devicePixelRatio;_scale = Math.ceil(_scale*100)/100;document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;</script></head><body style='text-align: center;margin: 0px;padding: 0px'>%s</body></html>";
	// Tolerance in degrees used by isLandscape and isPortrait.
	private int THRESHOLD = 15;
	// Copied from the banner for every recognised banner type. getAdWidth/getAdHeight and the Krux
	// adsize attribute read these.
	private int adWidth = 0;
	private int adHeight = 0;
	// Pixel width from setCustomWidth. When it is positive it replaces the display width in every
	// screenRatio computation.
	public int CustomWidth = 0;
	private Commons.Language language;
	// Banner height divided by width. onMeasure uses it for non-MRAID banners. The default 0.15
	// holds until standardBannerAction replaces it.
	private float bannerRatio = 0.15f;
	// A single worker thread, so feed fetches from repeated setSID calls run one after another and
	// never overlap.
	private Executor singleTp;
	private AdMobDFPClickListener adMobDFPClickListener;
	private OnPMAdListener onPMAdListener;
	// Raw XML of the last fetched feed. fireThirdPartyTrackers scans it, and an empty string means
	// no third-party trackers are fired.
	private String adjxmlFile = "";
	// Set to true in init. It gates both the Krux initialisation and every fireKruxTracker call.
	private boolean kruxFlag;
	// Caller-supplied bundle. fireKruxTracker creates it when it is null and edits it in place on
	// each call.
	private Bundle userAttributes;
	// Handed to browser classes so each dialog they open is added to the current SID's open-dialog
	// list, which dismissAllDialogs later empties.
	public static interface OnDialogCreateListener
	{
		public void onDialogCreate(Dialog dialog);
	}

	public static interface AdMobDFPClickListener
	{
		public void onClick();
	}

	// Load lifecycle callbacks. In most failure paths the call is wrapped in runOnUiThread only
	// when an AdMobDFPClickListener is also set; otherwise it runs on the calling thread.
	public static interface OnPMAdListener
	{
		public void onAdLoadCompleted();

		public void onBrowserClosed();

		public void onFailedToLoad(Exception exception);

		public void onFeedCompleted();
	}
	// The same scaling page as STANDARD_BANNER_HTML_FORMAT plus an X-UA-Compatible meta tag.
	// splashBannerInit uses it for content loaded into browser dialogs.
	public static final String BROSWER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv='X-UA-Compatible' content='chrome=1'><meta name='viewport' content='width=device-width' /><script>var _scale = %f/window.devicePixelRatio;_scale = Math.ceil(_scale*100)/100;document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;</script></head><body style='text-align: center;margin: 0px;padding: 0px'>%s</body></html>";

	// Default display captured in init. Its getOrientation value is compared with the value stored
	// per SID to detect rotation.
	private Display display;
	private int orientation;
	// Each progress tracker is sent at most once per playback. The flags are saved to and restored
	// from the banner's preferences across surface recreation.
	private boolean threeSecondTrackerFired = false;
	private boolean completion25Fired = false;
	private boolean completion50Fired = false;
	private boolean completion75Fired = false;
	private boolean completion100Fired = false;
	// Playback position in whole seconds, because setFullScreen divides the millisecond position
	// by 1000 in int arithmetic before storing it.
	private double currentPlayerTime = 0;
	private double totalVideoDuration = 0;
	// Becomes true once trackerFireHandler hides the loading spinner. setFullScreen does nothing
	// until then.
	private boolean loadingIsGone = false;
	// Zero means no banner id is known yet. It names the SharedPreferences file for video state,
	// and surfaceCreated keeps polling until it is nonzero.
	private int bannerID = 0;
	private boolean replayAlreadyClicked = false;
	// Static, so it is shared by every instance. onPrepared sets it, while surfaceDestroyed and
	// handleVideoResume clear it. Start, pause and resume seeking only happen while it is true.
	static boolean PREPARED = false;
	// True during the two seconds after an error-triggered rebuild, so errors in that window do
	// not rebuild the player again.
	public static AtomicBoolean rebootPlayer=new AtomicBoolean(false);
    // When false, both one-second video timers cancel themselves on their next tick.
    // setupMediaControlLayout and handleVideoResume set it to true; handleVideoCleanup sets it to
    // false.
    public static AtomicBoolean runIntersectChecker=new AtomicBoolean(true);
    private Timer trackerTimer;
	
	
	
	private OnDialogCreateListener onDialogCreateListener;
	// Latest parsed feed, written on the executor thread. onMeasure, setupMediaControlLayout, the
	// native video path and setFullScreen read it.
	private CommonXMLHandler.AdRoot adRootAdItem;
	// The first positive measured width is cached, so later measure passes keep that width even if
	// the parent offers another.
	private int measuredWidth = 0;
	
	// Inflation path. The language and SID come from the XML attributes, and the language falls
	// back to English.
	public AdControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}

	public AdControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, null);
	}
	
	// The explicit language is used only when the attributes did not already select one.
	public AdControl(Context context, AttributeSet attrs, int defStyle, Config.Language language) {
		super(context, attrs, defStyle);
		init(context, attrs, language);
	}
	
	public void setAdMobDFPClickListener( AdControl.AdMobDFPClickListener adMobDFPClickListener ) {
		this.adMobDFPClickListener = adMobDFPClickListener;
	}
	
	// Forwards directly to the mediation listener, so setAdMobDFPClickListener must have been
	// called first.
	public void onAdMobDFPClick() {
		adMobDFPClickListener.onClick();
	}
	
	public void setOnPMAdListener( AdControl.OnPMAdListener onPMAdListener ) {
		this.onPMAdListener = onPMAdListener;
	}
	
	// Forwards straight to onPMAdListener on the caller's thread, so setOnPMAdListener must have
	// been called first.
	public void OnAdLoadCompleted()
	{
		onPMAdListener.onAdLoadCompleted();
	}
	
	public void OnAdapterFeedCompleted()
	{
		onPMAdListener.onFeedCompleted();
	}
	
	public void OnBrowserCloseListener()
	{
		onPMAdListener.onBrowserClosed();
	}
	
	public void OnFailedToLoadListener(Exception exception)
	{
		onPMAdListener.onFailedToLoad(exception);
	}
	
	// Hands the debug views and this control's handler to Config, so debug output is posted on the
	// handler's thread.
	public void initDebug(TextView timerText, EditText debugText) {
		Config.initDebug(timerText, debugText, handler);
	}
	
	// Code-built instance with no attributes. No SID is set, and the language falls back to
	// English.
	public AdControl(Context context) {
		this(context, null);
		init(context, null, null);
	}
	
	// Hides the control and removes every child, then re-adds the current WebView so it stays
	// attached. It then dismisses all registered dialogs and clears the isShown flags of the three
	// browser classes; showAd sets those flags back.
	public void destroyAd() {
		Config.LogDebug("AdControl", "destroyAd");
		setVisibility(View.GONE);
		removeAllViews();
		if(null != webview) addView(webview);
		dismissAllDialogs();
		CustomBuilder.isShown.set(false);
		ClassicBrowser.isShown.set(false);
		FullScreenBrowser.isShown.set(false);
	}
	
	public void showAd() {
		Config.LogDebug("AdControl", "showAd");
		setVisibility(View.VISIBLE);
		CustomBuilder.isShown.set(true);
		ClassicBrowser.isShown.set(true);
		FullScreenBrowser.isShown.set(true);
	}
	
	// When the window becomes visible, a rotation since the stored value is saved for this SID and
	// the ad is torn down with destroyAd. Without a rotation only the media dialog is dismissed.
	// If the lookup throws, the SID is registered afresh with the current orientation and an empty
	// dialog list.
	public void onWindowVisibilityChanged(int visibility) {
		Config.LogDebug("AdControl", "onWindowVisibilityChanged");
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.VISIBLE) {
			int _orientation = display.getOrientation();
			try {
				if(_orientation != Commons.getOrientationBySID(SID)) {
					Config.LogDebug("AdControl", "Orientation change to " + (_orientation == 1 ? "Portrait" : "Landscape"));
					Commons.setOrientationBySID(SID, _orientation);
					destroyAd();
				} else {
					if(MediaPlayerDialog.mediaDialog != null) MediaPlayerDialog.mediaDialog.dismiss();
				}
			} catch (Exception e) {
				Commons.setOrientationBySID(SID, display.getOrientation());
				Commons.setOpenedDialogsBySID(SID, new ArrayList<Dialog>());
				if(MediaPlayerDialog.mediaDialog != null) MediaPlayerDialog.mediaDialog.dismiss();
			}
		}
	}
	
	// Index 0 is removed even when dismiss throws, so the loop always ends after one pass per
	// dialog. The list is the shared one held by Commons, emptied in place.
	private void dismissAllDialogs() {
		ArrayList<Dialog> openedDialogs = Commons.getOpenedDialogsBySID(SID);
		while(openedDialogs.size() > 0){
	        try {
	        	openedDialogs.get(0).dismiss();
			} catch (Exception e) {
			}
	        openedDialogs.remove(0);
		}
	}
	
	private WebView webview;
	
	// Replaces any previous WebView with a new one built on the application context. It has a
	// transparent background, JavaScript on, no cache and no zoom.
	private void initWebView() {
		if(webview != null) removeView(webview);
		webview = new WebView(context.getApplicationContext());
		addView(webview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		webview.setPadding(0, 0, 0, 0);
        webview.setBackgroundColor(0x00000000);
        webview.getSettings().setJavaScriptEnabled(true); // enable javascript
        webview.setFitsSystemWindows(true);
        // Mode 0 is MIXED_CONTENT_ALWAYS_ALLOW, so http resources load inside https banner pages
        // on API 21 and later.
        if(Build.VERSION.SDK_INT >= 21) webview.getSettings().setMixedContentMode(0);
        webview.getSettings().setUseWideViewPort(true);
        // A real id is needed because the click layer in standardBannerAction aligns its four
        // edges to this view through RelativeLayout rules.
        webview.setId(webview.hashCode());
        if(Build.VERSION.SDK_INT >= 7) webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setSupportZoom(false);
	}
	
	// The order matters. The display and the single-thread executor must exist before the
	// attributes are read, because a "sid" attribute calls setSID, which uses both right away.
	private void init(Context context, AttributeSet attrs, Config.Language language)  {
		kruxFlag = true;
		this.context = context;
		// Clears the static GPS string that feed requests share. setSID with coordinates fills it
		// again.
		Commons.gpsLocation = "";
		Commons.checkPermission(context);
		Commons.checkKruxLibraryExists(context);
		Commons.isTabletDevice(context);
		if(kruxFlag) {
			try {
				// The segment callback only logs what the library returns.
				KruxSegments kruxSegmentsCallback = new KruxSegments() {
		            @Override 
		            public void getSegments(String segments) { 
		                Log.d("KRUX", "Krux formatted segments: " + segments); 
		            } 
		        };
		        KruxEventAggregator.initialize(context.getApplicationContext(), "YOUR_KRUX_CONFIG_ID", kruxSegmentsCallback, true);
			} catch (Exception e) {
				Log.d("KRUX", "initialize error: " + e);
			}
		}
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		singleTp = Executors.newSingleThreadExecutor();
		// SID is read when each dialog is created, so dialogs are filed under whichever SID is
		// current at that moment.
		onDialogCreateListener = new OnDialogCreateListener() {
			@Override
			public void onDialogCreate(Dialog dialog) {
				Commons.getOpenedDialogsBySID(SID).add(dialog);
			}
		};
		setPadding(0, 0, 0, 0);
		// Hidden until content is ready. onPageFinished, setupMediaControlLayout or showAd makes
		// it visible.
		setVisibility(View.GONE);
		try {
			if(attrs != null) {
				String languageName = attrs.getAttributeValue(null, "language");
				// The attribute must equal the lower-cased enum name exactly. A null or mixed-case
				// value matches neither branch and leaves the language to the fallback below.
				if(Config.Language.TRADITIONAL_CHINESE.toString().toLowerCase().equals(languageName)) {
					this.language = new Commons.Language(Config.Language.TRADITIONAL_CHINESE);
				} else if(Config.Language.SIMPIFIED_CHINESE.toString().toLowerCase().equals(languageName)) {
					this.language = new Commons.Language(Config.Language.SIMPIFIED_CHINESE);
				}
				// Setting the SID here starts the feed fetch during construction.
				if(attrs.getAttributeValue(null, "sid") != null) {
					setSID(attrs.getAttributeValue(null, "sid"));
				}
			}
			if(this.language == null && language != null) {
				this.language = new Commons.Language(language);
			} else if(this.language == null) {
				this.language = new Commons.Language(Config.Language.ENGLISH);
			}
		} catch (Exception ex) {
			Config.LogDebug("AdControl", "init Error");
			ex.printStackTrace();
		}
	}
	
	// Native video gets the smaller screen side as width and that side divided by 1.8 as height,
	// so 1080x1920 gives 1080x600; below API 19 it gets 0x0. A non-MRAID banner gets the cached
	// width times bannerRatio, so 1080 at ratio 0.15625 gives 168. MRAID banners keep the default
	// measure.
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Until a feed with a banner arrives, the default measure stands.
		if(adRootAdItem == null || adRootAdItem.banner == null)
			return;
		if(CommonXMLHandler.AdRoot.Banner.ContentType.nativevideoad.toString().equals(adRootAdItem.banner.banner_type)){
			Config.LogDebug("AdControl", "scale for native video");
			if(Build.VERSION.SDK_INT >= 19){
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int smallestside;
				if(metrics.widthPixels<metrics.heightPixels){
					smallestside = metrics.widthPixels;
				}
				else{
					smallestside = metrics.heightPixels;
				}
				setMeasuredDimension(smallestside, (int)(smallestside/1.8));
			}
			else{
				setMeasuredDimension(0, 0);
			}
		}
		else{
			if(adRootAdItem.banner.mraid==0){
				Config.LogDebug("AdControl", "scale for elmefen");
				// Cached once, so a later onMeasure keeps the first width it saw instead of
				// re-reading it.
				if(measuredWidth<=0){
					measuredWidth = getMeasuredWidth();
				}
				setMeasuredDimension(measuredWidth, (int) (measuredWidth * bannerRatio));
			}
			else{
				Config.LogDebug("AdControl", "scale for MRAID elmefen");
			}
		}
	}
	
	// Display width divided by the video width. For example, 1080 / 320 gives 3.375.
	private float getVideoScalingFactor(int videoWidth){
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
        final int imageViewWidth = displayWidth;
        return (float) imageViewWidth / videoWidth;
	}

	// Runs on the handler's thread. It returns early in three cases. A missing content URL reports
	// onFailedToLoad. A shown media dialog skips every type except bannerad. If a video was just
	// launched, the next audio or video feed is skipped once and the flag is cleared.
	private void onFeedCompleted(final CommonXMLHandler.AdRoot adItem)
	{
		Config.LogDebug("AdControl", "XML Data Feed Completed");
		if(adItem.banner == null || adItem.banner.banner_content_url == null || "".equals(adItem.banner.banner_content_url)) {
			if(onPMAdListener != null) {
				if(adMobDFPClickListener != null){
					try {
						((Activity)context).runOnUiThread(new Runnable() {
			                public void run() {
			                	onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
			                }
			            });
					} catch (Exception e) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
					}
				}
				else
				{
					onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
				}
			}
			return;
		}
		// This check compares banner_type as a raw string, while the switch below uses
		// getBannerType.
		if(MediaPlayerDialog.isShown.get() && !adItem.banner.banner_type.equals("bannerad")) {
			Config.LogDebug("AdControl", "Media Player is Shown, Only Starndard Banner will be executed");
			return;
		}
		// videoBannerAction sets this flag, and it is consumed here exactly once.
		if(Commons.justPlayVideoBanner&&(adItem.banner.banner_type.equals("audioad") || adItem.banner.banner_type.equals("videoad"))){
			Config.LogDebug("AdControl", "Video Player is just played, Media Banner will not be executed");
			Commons.justPlayVideoBanner = false;
			return;
		}
		
		// Before handing the click to Commons.onAdClick, expanded content of type "video" is
		// rewritten to "media". The mediation listener is then told about the click. Any exception
		// is only logged.
		View.OnClickListener sharedOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Config.LogDebug("AdControl", "Banner Clicked");
				try {
					if(adItem.expended_content.expended_content_type.equals("video"))
					{
						adItem.expended_content.expended_content_type = "media";
					}
					Commons.onAdClick(context, adItem, language, onPMAdListener, onDialogCreateListener);
					if(adMobDFPClickListener!=null)
					{
						adMobDFPClickListener.onClick();
					}
				} catch (Exception ex) {
					Config.LogDebug(getClass().getName(), ex.getMessage());
				}
			}
			
		};

		// Reported before any content is loaded, so it still fires when the switch below rejects
		// an unknown type.
		if (onPMAdListener != null) {
			onPMAdListener.onFeedCompleted();
		}

		// Only banners taller than 1 pixel, or audio and video types, are rendered. Anything else
		// only logs the view tracker and reports the load as completed.
		if(adItem.banner.banner_height > 1 || adItem.banner.banner_type.equals("audioad") || adItem.banner.banner_type.equals("videoad")) {
			// The stored "downloaded" text is searched for the zip name. Any substring match marks
			// the banner as cached.
			String downloadedfile = context.getSharedPreferences( "pixel_preCachePref", Context.MODE_PRIVATE).getString("downloaded", "");
			if (adItem.banner.banner_content_zip != null && !adItem.banner.banner_content_zip.trim().equals("") && downloadedfile.indexOf(adItem.banner.banner_content_zip) >=0 ) {
				Config.LogDebug("AdControl", "Cached Item: " + adItem.banner.banner_content_zip);
				adItem.banner.isCached = true;
			}
			Config.LogDebug("AdControl", "Banner Type: " + adItem.banner.banner_type);
			// Removes every literal "$$" pair from the URL. For example, "a$$b" becomes "ab" and
			// "a$$$b" becomes "a$b".
			adItem.banner.banner_content_url = adItem.banner.banner_content_url.replaceAll("\\$\\$", "");
			switch(adItem.banner.getBannerType()) {
			// Unlike the other rendering types, bannerad does not update FrequencyCapHandler.
			case bannerad:
				Config.LogDebug("mraid", "mraid? "+adItem.banner.mraid);
                adWidth = adItem.banner.banner_width;
                adHeight = adItem.banner.banner_height;
				standardBannerAction(adItem, sharedOnClickListener);
                if(kruxFlag) fireKruxTracker(adItem);
                fireComscoreTracker(adItem);
				fireThirdPartyTrackers(adItem);
                break;
			// Splash content goes into a ClassicBrowser whose close button splashBannerBrowser
			// forces to "YES".
			case splashad:
                adWidth = adItem.banner.banner_width;
                adHeight = adItem.banner.banner_height;
				splashBannerInit(adItem, splashBannerBrowser(adItem, sharedOnClickListener));
                if(kruxFlag) fireKruxTracker(adItem);
                fireComscoreTracker(adItem);
				fireThirdPartyTrackers(adItem);
                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			case crazyad:
                adWidth = adItem.banner.banner_width;
                adHeight = adItem.banner.banner_height;
				splashBannerInit(adItem, crazyBannerBrowser(adItem, sharedOnClickListener));
                if(kruxFlag) fireKruxTracker(adItem);
                fireComscoreTracker(adItem);
				fireThirdPartyTrackers(adItem);
                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			case audioad:
                adWidth = adItem.banner.banner_width;
                adHeight = adItem.banner.banner_height;
				audioBannerAction(adItem);
                if(kruxFlag) fireKruxTracker(adItem);
                fireComscoreTracker(adItem);
				fireThirdPartyTrackers(adItem);
                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			case videoad:
                adWidth = adItem.banner.banner_width;
                adHeight = adItem.banner.banner_height;
				videoBannerAction(adItem);
                if(kruxFlag) fireKruxTracker(adItem);
                fireComscoreTracker(adItem);
				fireThirdPartyTrackers(adItem);
                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			case overlayad:
                adWidth = adItem.banner.banner_width;
                adHeight = adItem.banner.banner_height;
				splashBannerInit(adItem, overlayBannerBrowser(adItem, sharedOnClickListener));
                if(kruxFlag) fireKruxTracker(adItem);
                fireComscoreTracker(adItem);
				fireThirdPartyTrackers(adItem);
                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			// Load completion is reported at once, before the player exists. The layout is built
			// first because nativeVideoAdBannerAction only stores the link that initMediaPlayer is
			// waiting for.
			case nativevideoad:
				if(onPMAdListener != null) {
					onPMAdListener.onAdLoadCompleted();
				}
				setupMediaControlLayout(context, language);
                adWidth = adItem.banner.banner_width;
                adHeight = adItem.banner.banner_height;

				new DownloadImage().execute("http://cdn.example/automation_test/replay.png");
				
				nativeVideoAdBannerAction(adItem);
                if(kruxFlag) fireKruxTracker(adItem);
                fireComscoreTracker(adItem);
				fireThirdPartyTrackers(adItem);
                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			// An unknown type returns before the view tracker is logged.
			default:
				if(onPMAdListener != null)
				{
					if(adMobDFPClickListener != null){
						try {
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
								}
							});
						} catch (Exception e) {
							Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
						}
					}
					else{
						onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
					}
				}
				return;
			}
			// The view tracker is logged once the chosen type's action has started.
			Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
		} else {
			Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
			if(onPMAdListener != null) {
				onPMAdListener.onAdLoadCompleted();
			}
		}
	}
	// Setting videoLink unblocks initMediaPlayer, which retries every second while the link is
	// empty. The activity tracker base is what trackerFireHandler, replay and fullscreen append
	// their codes to.
	private void nativeVideoAdBannerAction(final CommonXMLHandler.AdRoot adItem) {
		try {
			setVideoLink(adItem.banner.banner_content_url);
			setSeeMoreURL(adItem.expended_content.expended_content_url);
			trimmedActivityTracker = adRootAdItem.tracker.activity_tracker_url;
		}catch (Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}
	
	
	
	// On a new thread it opens comscore_url and requests the input stream, which sends the
	// request. The response is never read, and every failure is ignored.
	private void fireComscoreTracker(final CommonXMLHandler.AdRoot adItem){
		Thread t = new Thread(new Runnable() {
	        @Override  
	        public void run() {
	        	try {
	        		URL url = new URL(adItem.tracker.comscore_url);
	        		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                	try {
                		InputStream in = new BufferedInputStream(conn
                				.getInputStream());
                	} 
                	finally {                	
                		conn.disconnect();
                	}
				}catch (Exception ex) {

				}
	        }
	    });  
		t.start();  
	}
	
	// The regex takes the first thirdparty_view_tracker block from the raw XML. Because "." does
	// not match line breaks by default, the block must sit on one line. With no match, group(1)
	// throws and the outer catch swallows it. For example, one block holding two
	// thirdparty_view_tracker_url elements fires two requests, each on its own thread.
	private void fireThirdPartyTrackers(final CommonXMLHandler.AdRoot adItem){
		boolean adjxmlIsEmpty=adjxmlFile.equals("");
		try{
			if(!adjxmlIsEmpty){
				Pattern pattern = Pattern.compile("<thirdparty_view_tracker>(.+?)</thirdparty_view_tracker>");
				Matcher matcher = pattern.matcher(adjxmlFile);
		        matcher.find();
		        // The block can hold several sibling elements, and an XML document needs a single
		        // root, so a wrapper element is added.
		        String trackersToString="<root>"+matcher.group(1)+"</root>";
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db=dbf.newDocumentBuilder();
		        Document dom=db.parse(new InputSource(new ByteArrayInputStream(trackersToString.getBytes("utf-8"))));
		        Element docEle = dom.getDocumentElement();
		        NodeList nl = docEle.getChildNodes();
		        ArrayList<String> listOfTrackers = new ArrayList<String>();	        
				if(nl != null && nl.getLength() > 0) {
					for(int i = 0 ; i < nl.getLength();i++) {
						// Only element children named exactly thirdparty_view_tracker_url count.
						// Whitespace text nodes between them are skipped.
						if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
							Element el = (Element)nl.item(i);
							if(el.getNodeName().equals("thirdparty_view_tracker_url")) {
								String trackerURL = el.getTextContent();
								Log.d("thirdpartytrack", "tracker: "+trackerURL);
								listOfTrackers.add(trackerURL);
							}
						}
					}
				}
				final ArrayList<String> finalizedList=listOfTrackers;
				if(listOfTrackers!=null&&!listOfTrackers.isEmpty()){
					for(int i=0;i<listOfTrackers.size();i++){
						// A final copy of the loop index is needed because the anonymous Runnable
						// can only capture final locals.
						final int index=i;
						new Thread(new Runnable() {
					        @Override  
					        public void run() {
					        	try {
					        		URL url = new URL(finalizedList.get(index).toString());
					        		// Both branches only open the input stream and disconnect. The
					        		// https branch differs only in the connection type it casts
					        		// to.
					        		if("https".equals(url.getProtocol())){
					        			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		                            	try {
		                            		InputStream in = new BufferedInputStream(conn
		                            				.getInputStream());
		                            	} 
		                            	finally {                	
		                            		conn.disconnect();
		                            	}
					        		}
					        		else{
					        			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		                            	try {
		                            		InputStream in = new BufferedInputStream(conn
		                            				.getInputStream());
		                            	} 
		                            	finally {                	
		                            		conn.disconnect();
		                            	}
					        		}
					        	}catch (Exception ex) {
					        		Config.LogDebug("thirdpartytrack", "thirdpartytrack fire failed."+ex.toString());
					        	}
					        }
					    }).start();
					}
				}
		    }
		}catch(Exception e){
	    	
	    }
	}
	
	// The advertising id is read on a worker thread, and the page view is then built on the UI
	// thread. Each banner field is sent unless it equals "Undefined" ignoring case. adsize is
	// height then width, so a 320x50 banner is sent as "50x320".
	private void fireKruxTracker(final CommonXMLHandler.AdRoot adItem){
		Log.d("KRUX", "calling fireKruxTracker");
		Thread t = new Thread(new Runnable() {
	        @Override  
	        public void run() {
	        	try {
	        		CommonXMLHandler xmlhandler=new CommonXMLHandler();  
	        		final String puid = xmlhandler.getADID(context);
	        		((Activity)context).runOnUiThread(new Runnable(){
	        			public void run() {
	        				Bundle pageAttributes = new Bundle();
	        				String filterString = "Undefined";
	        				if (!adItem.banner.channel.equalsIgnoreCase(filterString)) pageAttributes.putString("channel", adItem.banner.channel);
	        				if (!adItem.banner.advertiser_name.equalsIgnoreCase(filterString)) pageAttributes.putString("advertiser_name", adItem.banner.advertiser_name);
	        				if (!adItem.banner.space_tag.equalsIgnoreCase(filterString)) pageAttributes.putString("space_tag", adItem.banner.space_tag);
	        				if (!adItem.banner.campaign_name.equalsIgnoreCase(filterString)) pageAttributes.putString("campaign_name", adItem.banner.campaign_name);
	        				if (!adItem.banner.banner_name.equalsIgnoreCase(filterString)) pageAttributes.putString("banner_name", adItem.banner.banner_name);
	        				if (!adItem.banner.order_name.equalsIgnoreCase(filterString)) pageAttributes.putString("order_name", adItem.banner.order_name);
	        				if (!adItem.banner.order_category.equalsIgnoreCase(filterString)) pageAttributes.putString("order_category", adItem.banner.order_category);
	        				if (!adItem.banner.order_subcategory.equalsIgnoreCase(filterString)) pageAttributes.putString("order_subcategory", adItem.banner.order_subcategory);
	        				if (!adItem.banner.banner_type.equalsIgnoreCase(filterString)) pageAttributes.putString("adtype", adItem.banner.banner_type);
	        				if (!adItem.banner.app_name.equalsIgnoreCase(filterString)) pageAttributes.putString("app", adItem.banner.app_name);
	            			// The order is height first, matching the "HxW" form built here.
	            			pageAttributes.putString("adsize", ""+adHeight+"x"+adWidth);
	            			if(userAttributes==null){
	            				userAttributes=new Bundle();
	            				if (!puid.equals("00000000000000000000000000000000")){
	            					userAttributes.putString("puid", puid);
	            				}
	            			}
	            			else{
	            				if (!puid.equals("00000000000000000000000000000000")){
	            					userAttributes.putString("puid", puid);
	            				}
	            				try{
	            					// A caller's user_id is moved to a key suffixed with the
	            					// lower-cased app name, for example "user_id" becoming
	            					// "user_id_news". The bundle keeps that change, so later calls
	            					// no longer find user_id.
	            					String user_id = (String) userAttributes.get("user_id");
	            					if (user_id != null) {
	            						userAttributes.remove("user_id");
	            						userAttributes.putString("user_id" + "_" + adItem.banner.app_name.toLowerCase(), user_id);
	                				}
	            				}
	            				catch(Exception e){
	            					
	            				}
	            			}
	            			KruxEventAggregator.trackPageView(adItem.banner.app_name, pageAttributes, userAttributes);
	        			}
	        		});
	        	} catch (Exception ex) {
					Log.d("KRUX", "Error: "+ex);
				}
	        }
	    });  
		t.start();  
	}
	
	// The bundle is kept by reference and edited by fireKruxTracker.
	public void setUserAttributes(Bundle userAttributes){
		this.userAttributes=userAttributes;
	}
	
	// With user_interaction "YES" no click listener is passed, so the content itself handles taps.
	// Otherwise the shared listener routes taps through Commons.onAdClick.
	private ClassicBrowser overlayBannerBrowser(final CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		if(adItem.banner.user_interaction.equals("YES")) {
			return new TransparentBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new TransparentBrowser(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
	}
	
	// Same choice as overlayBannerBrowser, but it builds a FullScreenBrowser.
	private ClassicBrowser crazyBannerBrowser(final CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		if(adItem.banner.user_interaction.equals("YES")) {
			return new FullScreenBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new FullScreenBrowser(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
	}
	
	// Forcing close_button to "YES" means splashBannerInit never hides the close button for splash
	// ads.
	private ClassicBrowser splashBannerBrowser(final CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		adItem.banner.close_button = "YES";
		if(adItem.banner.user_interaction.equals("YES")) {
			return new ClassicBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new ClassicBrowser(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
	}
	
	// Forwarding listeners are attached while the content load is started. After that the caller's
	// own listeners are set on the browser directly, replacing the forwarders. Any exception is
	// reported through onFailedToLoad.
	private void splashBannerInit(final CommonXMLHandler.AdRoot adItem, ClassicBrowser adBroswer) {
		try {
			if(adItem.banner.close_button.equals("NO")) {
				adBroswer.setCloseButtonVisibility(GONE);
			}
			adBroswer.setImageLogoVisibility(GONE);
			adBroswer.setAdMobDFPClickListener( new AdMobDFPClickListener() {
				@Override
				public void onClick() {
					Config.LogDebug("AdControl", "AdMob/DFP onClick");
					if( adMobDFPClickListener != null ) {
						adMobDFPClickListener.onClick();
					}
				}
			});
			adBroswer.setOnPMAdListener( new OnPMAdListener() {
				@Override
				public void onAdLoadCompleted() {
					int autodismiss = adItem.banner.autodismiss;
					Config.LogDebug("AdControl", "OnAdCompleted");
					if(onPMAdListener!=null){
						onPMAdListener.onAdLoadCompleted();
					}
				}

				@Override
				public void onFeedCompleted() {
					
				}

				@Override
				public void onBrowserClosed() {
					
				}

				@Override
				public void onFailedToLoad(Exception exception) {
					
				}
			});
			// The custom or display width divided by the banner width, for example 1080 / 320 =
			// 3.375. Only html content uses it as the scale input.
			float screenRatio = (float)((CustomWidth > 0) ? CustomWidth : display.getWidth()) / (float)adItem.banner.banner_width;
			if(adItem.banner.banner_content_type.equals("image")) {
				Config.LogDebug("AdControl", "Banner Resource is Image");
				String contentHtml = "<img style=\"width:100%\" src=\"" + adItem.banner.banner_content_url + "\"/>";
				// Image content uses a fixed 0.5. On a device with ratio 3 the script gives
				// 0.1666, rounded up to 0.17.
				adBroswer.loadDataWithBaseURL(String.format(Locale.US, BROSWER_HTML_FORMAT, 0.5, contentHtml));
			} else if(adItem.banner.banner_content_type.equals("html")){
				Config.LogDebug("AdControl", "Banner Resource is Html");
				String contentHtml = "<div style='320px;float:left'>" + adItem.banner.banner_content_url + "</div>";
				adBroswer.loadDataWithBaseURL(String.format(Locale.US, BROSWER_HTML_FORMAT, screenRatio, contentHtml));
			} else {
				Config.LogDebug("AdControl", "Banner Resource is Link");
				adBroswer.loadUrl(adItem.banner.banner_content_url);
			}
			adBroswer.setAdMobDFPClickListener( adMobDFPClickListener );
			adBroswer.setOnPMAdListener( onPMAdListener );
		} catch(Exception ex) {
			ex.printStackTrace();
			if(onPMAdListener != null) {
				if(adMobDFPClickListener != null){
					try {
						((Activity)context).runOnUiThread(new Runnable() {
			                public void run() {
			                	onPMAdListener.onFailedToLoad(ex);
			                }
			            });
					} catch (Exception e) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
					}
				}
				else
				{
					onPMAdListener.onFailedToLoad(ex);
				}
			}
		}
	}
	
	// The shown flag blocks a second dialog while one is open. Both the cancel and dismiss
	// listeners clear the static dialog reference and the flag, so the next audio ad can open, and
	// both report onBrowserClosed.
	private void audioBannerAction(final CommonXMLHandler.AdRoot adItem) {
		if(MediaPlayerDialog.isShown.get()) {
			Config.LogDebug("Commons", "Banner double Clicked");
		} else {
			MediaPlayerDialog.isShown.set(true);
    		try {
				MediaPlayerDialog mpDialog = new MediaPlayerDialog(context, null);
				mpDialog.setMediaPath(adItem.banner.banner_content_url);
				mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						MediaPlayerDialog.mediaDialog = null;
						MediaPlayerDialog.isShown.set(false);
	                	if(onPMAdListener != null) {
	            			onPMAdListener.onBrowserClosed();
	            		}
					}
				});
				mpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						MediaPlayerDialog.mediaDialog = null;
						MediaPlayerDialog.isShown.set(false);
	                	if(onPMAdListener != null) {
	            			onPMAdListener.onBrowserClosed();
	            		}
					}
				});
				mpDialog.startPlay();
				mpDialog.show();
			} catch (Exception ex) {
				Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
		}
	}
	
	// Hands the URL to an external video player. FLAG_ACTIVITY_NEW_TASK lets a non-Activity
	// context start it. The justPlayVideoBanner flag makes onFeedCompleted skip the next audio or
	// video feed.
	private void videoBannerAction(final CommonXMLHandler.AdRoot adItem) {
		try {
			Intent intentVideo = new Intent(Intent.ACTION_VIEW);
			intentVideo.setDataAndType(Uri.parse(adItem.banner.banner_content_url), "video/*");
			Commons.justPlayVideoBanner = true;
			context.startActivity(intentVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	// Builds a new WebView each time. When user_interaction is not "YES", a clickable transparent
	// layer covering the WebView takes every tap for the shared listener. bannerRatio becomes
	// height over width, so 320x50 gives 0.15625 for onMeasure.
	private void standardBannerAction(final CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		initWebView();
		if(!adItem.banner.user_interaction.equals("YES")) {
			FrameLayout clickLayer = new FrameLayout(context);
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			parms.addRule(ALIGN_LEFT, webview.getId());
			parms.addRule(ALIGN_RIGHT, webview.getId());
			parms.addRule(ALIGN_TOP, webview.getId());
			parms.addRule(ALIGN_BOTTOM, webview.getId());
			clickLayer.setClickable(true);
			clickLayer.setOnClickListener(sharedOnClickListener);
			addView(clickLayer, parms);
		}
		try {
			int height = adItem.banner.banner_height;
			int width = adItem.banner.banner_width;
			bannerRatio = (float)height / (float)width;
			measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
        float screenRatio = (float)((CustomWidth > 0) ? CustomWidth : display.getWidth()) / (float)adItem.banner.banner_width;
		if(adItem.banner.banner_content_type.equals("image")) {
			Config.LogDebug("AdControl", "Banner Resource is Image");
			String contentHtml = "<img style=\"width:100%\" src=\"" + adItem.banner.banner_content_url + "\"/>";
			// Image content is loaded with a scale argument of 0 and an img tag stretched to the
			// full width.
			webview.loadDataWithBaseURL(null, String.format(Locale.US, STANDARD_BANNER_HTML_FORMAT, .0, contentHtml), "text/html", "utf8", null);
		} else if(adItem.banner.banner_content_type.equals("html")){
			Config.LogDebug("AdControl", "Banner Resource is Html");
			String contentHtml = "<div style='320px;float:left'>" + adItem.banner.banner_content_url + "</div>";
			webview.loadDataWithBaseURL(null, String.format(Locale.US, STANDARD_BANNER_HTML_FORMAT, screenRatio, contentHtml), "text/html", "utf8", null);
		} else {
			Config.LogDebug("AdControl", "Banner Resource is Link");
			webview.loadUrl(adItem.banner.banner_content_url);
		}
		
		// The client is set after the load call. Its onPageFinished makes the control visible and
		// reports load completion.
		webview.setWebViewClient(new CustomWebViewClient(context, language, adItem, onDialogCreateListener){
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				AdControl.this.setVisibility(VISIBLE);
				Config.LogDebug("AdControl", "onPageFinished");
				try {
					if(onPMAdListener != null) {
						onPMAdListener.onAdLoadCompleted();
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	public void log(final String _name, final String _message) {
		Config.LogDebug(_name, _message);
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public int getAdWidth() {
		return adWidth;
	}
	
	public int getAdHeight() {
		return adHeight;
	}
	
	// Converts dp to pixels with the screen density. For example, 320 at density 3 becomes 960.
	public void setCustomWidth(int width) {
		CustomWidth = (int)(width * context.getResources().getDisplayMetrics().density);
	}

    private OnPreCacheCompletedListener onPreCacheCompletedListener;
    private OnPreCacheFailedListener onPreCacheFailedListener;

    public void enablePreCache(boolean status) {
    }

    public static interface OnPreCacheCompletedListener
    {
        public void OnPreCacheCompleted();
    }

    public static interface OnPreCacheFailedListener
    {
        public void OnPreCacheFailed(final Exception exception);
    }
    
    public void setOnPreCacheCompletedListener(OnPreCacheCompletedListener onPreCacheCompletedListener)
    {
        this.onPreCacheCompletedListener = onPreCacheCompletedListener;
    }

    public void setOnPreCacheFailedListener(OnPreCacheFailedListener onPreCacheFailedListener)
    {
        this.onPreCacheFailedListener = onPreCacheFailedListener;
    }

    private void initPrecacheHandler(final String SID) {
    }

    public void preCacheFileOperation(String command) {
    }

    public void stopPreCache(boolean status) {
    }

    public void clearTimeStamp() {
    }
	
	// Stores "latitude,longitude" in the shared Commons field, for example "22.3,114.1", before
	// starting the fetch.
	public void setSID(final String sid, double latitude, double longitude) {
		Config.LogDebug("AdControl", "set SID with GPS, latitude:"+latitude+" longitude:"+longitude);
		Commons.gpsLocation = latitude+","+longitude;
		setSID(sid);
	}

	// Only all-digit ids pass: "12345" is accepted, while "12a", "" and null report
	// onFailedToLoad(null). Within 60 seconds of a media login timestamp the call is dropped with
	// no callback. For example, a stamp of 1000 and a current time of 1030 seconds is ignored; at
	// 1061 the stamp is reset to 0 and the fetch goes ahead.
	public void setSID(final String sid) {
		if(sid != null && sid.matches("[0-9]+")) {
			if (Config.MediaLoginTimeStamp > 0) {
			  int ts = (int) (System.currentTimeMillis() / 1000);
			  if (ts - Config.MediaLoginTimeStamp < 60) {
			          Config.LogDebug("AdControl", "Media login not expiry yet");
			          return;
			  }
			  Config.MediaLoginTimeStamp = 0;
			}
			SID = sid;
            Config.LogDebug("AdControl", "SID:"+SID);
			// Each SID gets its orientation and empty dialog list only the first time it is seen.
			if(!Commons.containSID(sid)) {
				Commons.setOrientationBySID(sid, display.getOrientation());
				Commons.setOpenedDialogsBySID(sid, new ArrayList<Dialog>());
			}
			// Runs on the single worker, so adjxmlFile, adRootAdItem and bannerID are written off
			// the UI thread and read later from the UI thread and the timers.
			singleTp.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						CommonXMLHandler mCommonXMLHandler = new CommonXMLHandler();
						final AdRootAndAdjxml<CommonXMLHandler.AdRoot> result = mCommonXMLHandler.update(context, sid);  
						try{
							// If reading the result throws, the previous feed's XML and AdRoot
							// stay in place.
							adjxmlFile=result.getAdjxmlValue();
							adRootAdItem = result.getAdrootValue();
						}catch(Exception e1){
							Config.LogDebug("AdControl", "passing result: "+result.getAdrootValue());
						}
						try{
							// A feed without a banner leaves bannerID at 0, which keeps
							// surfaceCreated polling.
							bannerID=adRootAdItem.banner.bannerid;
						}catch(Exception e){
							bannerID=0;
						}
						if(result != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										Config.LogDebug("AdControl", "passing result: "+result.getAdrootValue());
                                        onFeedCompleted(result.getAdrootValue());
									} catch (Exception e) {
										Config.LogDebug("AdControl", "onFeedCompleted Error");
										if(onPMAdListener != null) {
											if(adMobDFPClickListener != null){
												try {
													((Activity)context).runOnUiThread(new Runnable() {
										                public void run() {
										                	onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
										                }
										            });
												} catch (Exception ex) {
													Config.LogDebug("AdControl", "mediation onfailedtoload error: " + ex);
												}
											}
											else
											{
												onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
											}
										}
									}
									// an empty feed has no banner to take the type from
									if(result.getAdrootValue() != null && result.getAdrootValue().banner != null) {
										// Runs after onFeedCompleted. It rewrites banner_type on
										// the stored AdRoot to the enum name that getBannerType
										// returns.
										String bannerType=result.getAdrootValue().banner.getBannerType().toString();
										Config.LogDebug("AdControl", "adrootaditem bannertype = "+bannerType);
										adRootAdItem.banner.banner_type=bannerType;
										// Native video on API levels below 19 is also reported as
										// a failure; onMeasure gives it a 0x0 size there.
										if(result.getAdrootValue().banner.getBannerType()==CommonXMLHandler.AdRoot.Banner.ContentType.nativevideoad&&Build.VERSION.SDK_INT < 19){
											try {
												((Activity)context).runOnUiThread(new Runnable() {
									                public void run() {
										                onPMAdListener.onFailedToLoad(new Exception("Video Ad only supported on Android 4.4+"));
									                }
									            });
											} catch (Exception e) {
												Config.LogDebug("AdControl", "videoad onfailedtoload error: " + e);
											}
										}
									}
								}
							});
						} else {
							Config.LogDebug("AdControl", "XML Null Result");
						}
					} catch (Exception e) {
						Config.LogDebug("AdControl", "SID Can not be set");
						if(onPMAdListener != null) {
							if(adMobDFPClickListener != null){
								try {
									((Activity)context).runOnUiThread(new Runnable() {
						                public void run() {
						                	onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
						                }
						            });
								} catch (Exception ex) {
									Config.LogDebug("AdControl", "mediation onfailedtoload error: " + ex);
								}
							}
							else
							{
								onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
							}
						}
					}
				}
			});
		} else {
			Config.LogDebug("AdControl", "Error SID:"+sid);
			if(onPMAdListener != null) {
				if(adMobDFPClickListener != null){
					try {
						((Activity)context).runOnUiThread(new Runnable() {
			                public void run() {
			                	onPMAdListener.onFailedToLoad(null);
			                }
			            });
					} catch (Exception ex) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: " + ex);
					}
				}
				else
				{
					onPMAdListener.onFailedToLoad(null);
				}
			}
		}
	}

	// Clearing the media login timestamp means setSID calls are not held back by the 60-second
	// window.
	protected static void onCreate(final Activity activity, Bundle savedInstanceState, String APPKEY) {
		Config.MediaLoginTimeStamp = 0;
	}

	protected static void onResume() {
		
	}
	
	protected static void onSaveInstanceState(Bundle outState) {
		
	}

	protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	protected static void onPause() {
		SocialMediaUtil.onPause();
	}
	
	protected static void onDestroy() {
		SocialMediaUtil.onDestroy();
	}

	public static void setWeiboKey(String appkey) {
		
	}

	// The callback is built from the key with the oauth scheme, and both values are stored in
	// static SocialMediaUtil fields.
	public static void setTwitterKey(String appkey, String appsecret) {
		SocialMediaUtil.twitter_appkey = appkey;
		SocialMediaUtil.twitter_appsecret = appsecret;
		SocialMediaUtil.TWITTER_CALLBACK_URL = "oauth://"+ appkey;
	}
	
	// Clearing PREPARED stops start, pause and resume seeking until a new onPrepared arrives.
	// Re-enabling the checker affects only timers still running or created later.
	public void handleVideoResume() {
		Log.d("vidstate","videoAd handle resume");
		PREPARED = false;
		runIntersectChecker.set(true);
	}
	
	// Resets the saved position, resume value and tracker flags in the banner's preferences, then
	// lets both video timers cancel on their next tick.
	public void handleVideoCleanup() {
		Log.d("vidstate","videoAd cleanup:"+bannerID+"pixels.mediaplayer");
		SharedPreferences prefs = context.getSharedPreferences( bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
		prefs.edit().putInt("position",0).apply();
		prefs.edit().putInt("resume",0).apply();
		prefs.edit().putBoolean("completion25", false).apply();
		prefs.edit().putBoolean("completion50", false).apply();
		prefs.edit().putBoolean("completion75", false).apply();
		prefs.edit().putBoolean("completion100", false).apply();
		prefs.edit().putBoolean("threesecs", false).apply();
		runIntersectChecker.set(false);
	}
	
	// With THRESHOLD 15 this accepts 75 to 105 degrees.
	private boolean isLandscape(int orientation) {
		return orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD;
	}

	// With THRESHOLD 15 this accepts 345 to 360 or 0 to 15 degrees.
	private boolean isPortrait(int orientation) {
		return (orientation >= (360 - THRESHOLD) && orientation <= 360)
				|| (orientation >= 0 && orientation <= THRESHOLD);
	}
	
	// Builds a container sized to the smaller screen side by that side / 1.8, holding the
	// SurfaceView, a spinner overlay shown at first and a hidden replay overlay. It needs an
	// Activity context and a non-null adRootAdItem. The surface callback is registered last, so
	// surfaceCreated starts the player.
	private void setupMediaControlLayout(Context context, Commons.Language language){
		Log.d("PixelMediaControl","init media control");
		runIntersectChecker.set(true);
		
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		videoSurfaceFrameLayoutContainer = new FrameLayout(context);
		final int i = (int) getVideoScalingFactor(adRootAdItem.banner.banner_width);
		int smallestside;
		if(metrics.widthPixels<metrics.heightPixels){
			smallestside = metrics.widthPixels;
		}
		else{
			smallestside = metrics.heightPixels;
		}
		RelativeLayout.LayoutParams frameLayoutParam = new RelativeLayout.LayoutParams(smallestside, (int)(smallestside/1.8));
		videoSurfaceFrameLayoutContainer.setLayoutParams(frameLayoutParam);
		
		SurfaceView videoSurface = new SurfaceView(context);
		RelativeLayout.LayoutParams surfaceViewLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoSurface.setLayoutParams(surfaceViewLayoutParam);
		videoSurface.setVisibility(View.VISIBLE);
		videoSurfaceFrameLayoutContainer.addView(videoSurface);
		
		relativeLayoutReplayOverlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayoutReplayOverlay.setLayoutParams(relLayoutParam);
		// ARGB 80000000 is half-transparent black, dimming the video under the overlay.
		relativeLayoutReplayOverlay.setBackgroundColor(Color.parseColor("#80000000"));
		relativeLayoutReplayOverlay.setGravity(Gravity.CENTER);
		relativeLayoutReplayOverlay.setVisibility(View.GONE);
		
		replayOverlayImageView = new ImageView(context);
		RelativeLayout.LayoutParams imageViewLayoutParams;
		// The replay icon size in pixels comes from the density bucket, and any bucket not listed
		// gets 150.
		switch(getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		   Log.d("isTabletDevice", "DENSITY_LOW");
		   imageViewLayoutParams = new RelativeLayout.LayoutParams(60,60);
		   break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Log.d("isTabletDevice", "DENSITY_MEDIUM");
			imageViewLayoutParams = new RelativeLayout.LayoutParams(70,70);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Log.d("isTabletDevice", "DENSITY_HIGH");
			imageViewLayoutParams = new RelativeLayout.LayoutParams(80,80);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			Log.d("isTabletDevice", "DENSITY_XHIGH");
			imageViewLayoutParams = new RelativeLayout.LayoutParams(110,110);
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			Log.d("isTabletDevice", "DENSITY_XXHIGH");
			imageViewLayoutParams = new RelativeLayout.LayoutParams(150,150);
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			Log.d("isTabletDevice", "DENSITY_XXXHIGH");
			imageViewLayoutParams = new RelativeLayout.LayoutParams(150,150);
			break;
		default:
			Log.d("isTabletDevice", "DENSITY_DEFAULT");
			imageViewLayoutParams = new RelativeLayout.LayoutParams(150,150);
			break;
		}
		imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.NO_ID);
		replayOverlayImageView.setLayoutParams(imageViewLayoutParams);
		relativeLayoutReplayOverlay.addView(replayOverlayImageView);
		
		TextView textViewReplay = new TextView(context);
		RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		textViewReplay.setText("Replay");
		textViewReplay.setTextSize(20);
		textViewReplay.setTextColor(Color.parseColor("#FFFFFF"));
		
		textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.NO_ID);
		textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, replayOverlayImageView.getId());
		// The left margin for the "Replay" label is picked per density bucket in pixels, with 170
		// for unlisted buckets.
		switch(getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		    Log.d("isTabletDevice", "DENSITY_LOW");
		    textViewLayoutParams.setMargins(70, 0, 0, 0);
		    break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Log.d("isTabletDevice", "DENSITY_MEDIUM");
			textViewLayoutParams.setMargins(80, 0, 0, 0);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Log.d("isTabletDevice", "DENSITY_HIGH");
			textViewLayoutParams.setMargins(130, 0, 0, 0);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			Log.d("isTabletDevice", "DENSITY_XHIGH");
			textViewLayoutParams.setMargins(140, 0, 0, 0);
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			Log.d("isTabletDevice", "DENSITY_XXHIGH");
			textViewLayoutParams.setMargins(170, 0, 0, 0);
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			Log.d("isTabletDevice", "DENSITY_XXXHIGH");
			textViewLayoutParams.setMargins(170, 0, 0, 0);
			break;
		default:
			Log.d("isTabletDevice", "DENSITY_DEFAULT");
			textViewLayoutParams.setMargins(170, 0, 0, 0);
			break;
		}
		textViewReplay.setLayoutParams(textViewLayoutParams);
		relativeLayoutReplayOverlay.addView(textViewReplay);
		
		relativeLayoutProgressSpinnerOverlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams relLayoutProgressSpinnerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayoutProgressSpinnerOverlay.setLayoutParams(relLayoutProgressSpinnerParam);
		relativeLayoutProgressSpinnerOverlay.setBackgroundColor(Color.parseColor("#80000000"));
		relativeLayoutProgressSpinnerOverlay.setGravity(Gravity.CENTER);
		
		ProgressBar loadingSpinner = new ProgressBar(context);
		RelativeLayout.LayoutParams actualSpinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		actualSpinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.NO_ID);
		loadingSpinner.setLayoutParams(actualSpinnerLayoutParams);
		relativeLayoutProgressSpinnerOverlay.addView(loadingSpinner);
		
		
		
		// Order matters in a FrameLayout: later children draw on top, so the replay overlay covers
		// the spinner, and both cover the video surface.
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutProgressSpinnerOverlay);
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutReplayOverlay);
		addView(videoSurfaceFrameLayoutContainer);
		this.setVisibility(View.VISIBLE);
		invalidate();
		Log.d("PixelMediaControl","setContentView!!!");
		
		relativeLayoutReplayOverlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				replayVideo();
			}
		});
		
		// A tap anywhere on the control, not just the video, goes to toggleFullScreen.
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("state","videoTouched");
				toggleFullScreen();
			}
		});
		
		
		SurfaceHolder videoHolder = videoSurface.getHolder();
		videoHolder.addCallback(this);
	}
	
	
	// Empty until nativeVideoAdBannerAction sets it. setFullScreen does nothing while it is empty.
	String seeMoreURL = "";
	MediaPlayer player;
	// Milliseconds to seek to after the surface is recreated. surfaceCreated loads it from
	// preferences, and periodicPlayerCheck zeroes it once playback is running.
	int stopPosition = 0;
	// initMediaPlayer retries every second while this is empty.
	String videoLink = "";
	FrameLayout videoSurfaceFrameLayoutContainer;
	RelativeLayout relativeLayoutReplayOverlay;
	RelativeLayout relativeLayoutProgressSpinnerOverlay;
	ImageView replayOverlayImageView;
	String trimmedActivityTracker;
	View.OnClickListener sharedOnClickListener;
	private boolean mFullScreen = true;
	
	public void setVideoLink(String link){
		videoLink = link;
	}
	
	public void setSeeMoreURL(String url){
		seeMoreURL = url;
	}
	// With no link yet, a one-shot timer calls this method again after a second, repeating until
	// the link arrives. Otherwise it builds a muted player bound to the holder, prepares it
	// asynchronously and starts the visibility and tracker timers, each ticking every second. Data
	// source errors are only logged.
	public void initMediaPlayer(final SurfaceHolder holder) {	
		if (!videoLink.equals("")) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				player.setDataSource(context, Uri.parse(videoLink));
			} catch (IllegalArgumentException e) {
				Log.d("MediaPlayer",e.toString());
			} catch (SecurityException e) {
				Log.d("MediaPlayer",e.toString());
			} catch (IllegalStateException e) {
				Log.d("MediaPlayer",e.toString());
			} catch (IOException e) {
				Log.d("MediaPlayer",e.toString());
			}
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					PREPARED = true;
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						// A completion counts only when the player is prepared and the position is
						// nonzero. The replay overlay is then shown on the UI thread.
						if (PREPARED && player.getCurrentPosition() != 0) {
							Log.d("overlay", "onCompletion and Prepared: "+player.getCurrentPosition());
							player.pause();
							Log.d("overlay", "visible");
							if (relativeLayoutReplayOverlay.getVisibility() == View.GONE || relativeLayoutReplayOverlay.getVisibility() == View.INVISIBLE) {
								((Activity) context).runOnUiThread(new Runnable() {
					                public void run() {
					                	relativeLayoutReplayOverlay.setVisibility(View.VISIBLE);
					                	player.pause();
					                }
					            });
								
							}
						}
					} catch (Exception e) {
						Log.d("overlay", "error: "+e);
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // any error rebuilds the player; further errors are ignored for two seconds
                    if(!rebootPlayer.get()) {
                        player.release();
                        initMediaPlayer(holder);
                        rebootPlayer.set(true);
                        Timer t = new Timer();
                        t.schedule(new TimerTask(){

                            @Override
                            public void run() {
                                rebootPlayer.set(false);    
                            }

                        }, 2000);
                    }
                    return true;
                }

            });
			player.setDisplay(holder);
			// Starts muted, and nothing in this control turns the volume up.
			player.setVolume(0f, 0f);
			
			try {
				player.prepareAsync();
			} catch (Exception e) {
				Log.d("PixelsMediaControl","async: "+e);
			}
			// Visibility check each second. The parent is re-read on every tick, and the timer
			// cancels itself once runIntersectChecker is false.
			Timer t = new Timer();
			t.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						ViewGroup parentView = (ViewGroup) getParent();
						periodicPlayerCheck(parentView, videoSurfaceFrameLayoutContainer);
						if (!runIntersectChecker.get()) {
							Log.d("intersect","cancelling intersection check.");
							t.cancel();
						}
					} catch (Exception e) {
						Log.d("PixelsMediaControl","player check error: "+e);
					}
				}
			}, 0,(long) 1000);
			
			// One tracker timer at a time: a rebuild replaces it, and it stops with the check above.
			if (trackerTimer != null)
				trackerTimer.cancel();
			final Timer t2 = trackerTimer = new Timer();
			t2.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					trackerFireHandler();
					if (!runIntersectChecker.get())
						t2.cancel();
				}
			}, 0,(long) 1000);
		} else {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("MediaPlayer","Video url not recieved yet. Waiting...");
					try {
						initMediaPlayer(holder);
					} catch (Exception e) {
						Log.d("PixelsMediaControl","Timer task error: "+e);
					}
				}
			}, 1000);
		}		
	}
	// Quartile thresholds come from the duration in int arithmetic before widening to double. A
	// 20000 ms video gives 5000, 10000 and 15000, and "complete" fires at 19000, one second before
	// the end. While the position is 0, or the duration is too small for a positive 25% mark
	// (including a negative unknown duration), nothing fires.
	private synchronized void trackerFireHandler() {
		try {
			Log.d("inlineVideo", "current pos: "+player.getCurrentPosition());
			Log.d("inlineVideo", "player duration: "+player.getDuration());
			double percent25 = (player.getDuration() * 25)/100;
			double percent50 = (player.getDuration() * 50)/100;
			double percent75 = (player.getDuration() * 75)/100;
			double percentComplete = player.getDuration();
			if (player.getCurrentPosition() == 0 || percent25 <= 0 || percent50 <= 0 || percent75 <= 0) {
				return;
			}

			// The first tick with real progress hides the spinner and sets loadingIsGone, which
			// unlocks setFullScreen.
			if (relativeLayoutProgressSpinnerOverlay.getVisibility() == View.VISIBLE) {
				Log.d("overlay", "loading GONE");
				((Activity) context).runOnUiThread(new Runnable() {
	                public void run() {
	                	relativeLayoutProgressSpinnerOverlay.setVisibility(View.GONE);
	                	loadingIsGone = true;
	                }
	            });
				
			}
			
			if (!threeSecondTrackerFired && player.getCurrentPosition() >= 3000) {
				threeSecondTrackerFired = true;
				Log.d("thatracker", "threeSecondTracker Fired");
				Date now = new Date();
				// Each tracker URL is the base plus a one-digit event code, a slash and the local
				// time as 14 digits. The codes are 2 for three seconds, 4, 5 and 6 for the
				// quartiles, 7 for completion, 3 for fullscreen and 1 for replay.
				Commons.logAdEvent(trimmedActivityTracker + "2"+"/"+(new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.ENGLISH).format(now)),
						"3 Second Activity Tracker");
			}
			
			if (!completion25Fired && player.getCurrentPosition() >= percent25) {
				completion25Fired = true;
				Log.d("thatracker", "completion25Fired Fired");
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "4"+"/"+(new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.ENGLISH).format(now)),
						"Activity Tracker 25%");
			}
			
			if (!completion50Fired && player.getCurrentPosition() >= percent50) {
				completion50Fired = true;
				Log.d("thatracker", "completion50Fired Fired");
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "5"+"/"+(new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.ENGLISH).format(now)),
						"Activity Tracker 50%");
			}
			
			if (!completion75Fired && player.getCurrentPosition() >= percent75) {
				completion75Fired = true;
				Log.d("thatracker", "completion75Fired Fired");
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "6"+"/"+(new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.ENGLISH).format(now)),
						"Activity Tracker 75%");
			}
			
			if (!completion100Fired && player.getCurrentPosition() >= (percentComplete-1000)) {
				completion100Fired = true;
				Log.d("thatracker", "completion100Fired Fired");
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "7"+"/"+(new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.ENGLISH).format(now)),
						"Activity Tracker 100%");
			}
		} catch (Exception e) {
	   		Log.d("PixelsMediaControl","player check error: "+e);
	   	}
	}
	
	// Hands the current link, start second, tracker base, banner id and replay flag to a new
	// VideoAdBrowser.
	private void inlineVideoBannerBrowser(final CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener, String videoLink, String seemoreURL, double timeToStartPlaying, String clickLandingTrackerURL, String replayActivityTrackerURL) {
		new VideoAdBrowser(context, this.language, adItem, null, onDialogCreateListener, videoLink, seemoreURL, timeToStartPlaying, clickLandingTrackerURL, this.trimmedActivityTracker, this.bannerID, this.replayAlreadyClicked);
	}
	
	public void toggleFullScreen(){
		Log.v("FullScreen","-----------------click toggleFullScreen-----------");
		setFullScreen(isFullScreen());
	}
	
	public boolean isFullScreen() {
		boolean fullScreen;
		if (mFullScreen) {
			Log.v("FullScreen", "--set icon full screen--");
			fullScreen = false;
		} else {
			Log.v("FullScreen", "--set icon small full screen--");
			fullScreen = true;
		}
		return fullScreen;
	}
	
	// Acts only once both URLs are set and the spinner is gone. The position goes in as whole
	// seconds, so 7450 ms becomes 7. The code 3 tracker is logged before the browser is built.
	public void setFullScreen(boolean fullScreen){
		if (!videoLink.equals("") && !seeMoreURL.equals("") && loadingIsGone) {
			try {
				currentPlayerTime = (player.getCurrentPosition()/1000);
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "3"+"/"+(new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.ENGLISH).format(now)),
						"Fullscreen Activity Tracker");
				inlineVideoBannerBrowser(adRootAdItem, sharedOnClickListener, videoLink, seeMoreURL, currentPlayerTime, adRootAdItem.tracker.click_tracker_url, trimmedActivityTracker);
			} catch (Exception e) {
					Log.d("PixelMediaControl","player time error: "+e);
			}
		}
	}	

	// The replay flag is set even when the overlay is hidden. Only with the overlay visible does
	// it log code 1, hide the overlay and start the player on the UI thread.
	public void replayVideo() {
	    replayAlreadyClicked = true;
		try{
			if (relativeLayoutReplayOverlay.getVisibility() == View.VISIBLE) {
				Log.d("overlay", "replayVideo()");
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "1"+"/"+(new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.ENGLISH).format(now)),
						"Replay Activity Tracker");
				Log.d("overlay", "GONE");
				((Activity) context).runOnUiThread(new Runnable() {
	                public void run() {
	                	relativeLayoutReplayOverlay.setVisibility(View.GONE);
	                	player.start();
	                }
	            });
				
			}
		} catch (Exception e) {
			Log.d("overlay", "error 2: "+e);
		}
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	// Starts the player, then polls every 500 ms on the UI thread until bannerID is nonzero. It
	// then restores the saved position and tracker flags and zeroes "position" and "resume", so
	// the restore happens once.
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		Log.d("vidstate","initial surfaceCreated value:"+bannerID+"pixels.mediaplayer");
		initMediaPlayer(holder);
		final Timer t2 = new Timer();
		t2.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() { 
				Activity activityContext = (Activity)context; 
				activityContext.runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						if (bannerID!=0) {
							Log.d("vidstate","surfaceCreated:"+bannerID+"pixels.mediaplayer");
							SharedPreferences prefs = context.getSharedPreferences( bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
							stopPosition = prefs.getInt("position", 0);
							prefs.edit().putInt("resume",0).apply();
							prefs.edit().putInt("position",0).apply();
							completion25Fired = prefs.getBoolean("completion25", false);
							completion50Fired = prefs.getBoolean("completion50", false);
							completion75Fired = prefs.getBoolean("completion75", false);
							completion100Fired = prefs.getBoolean("completion100", false);
							threeSecondTrackerFired = prefs.getBoolean("threesecs", false);
							Log.d("vidstate","read position: "+stopPosition);
							Log.d("vidstate","read completion25: "+completion25Fired);
							Log.d("vidstate","read completion50: "+completion50Fired);
							Log.d("vidstate","read completion75: "+completion75Fired);
							Log.d("vidstate","read completion100: "+completion100Fired);
							Log.d("vidstate","read threesecs: "+threeSecondTrackerFired);
							t2.cancel();
						} else {
							Log.d("vidstate","bannerID not valid, re-checking...");
						}
					}});
			}
		},0,500);
	}
	
	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// PREPARED is cleared first so timer ticks stop driving a player that is about to be
		// released. The position and flags are then saved under the banner's preferences for the
		// next surfaceCreated.
		PREPARED = false;
			Log.d("vidstate", "surface save state:"+bannerID+"pixels.mediaplayer");
			try {
				SharedPreferences prefs = context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
				int stoppedAt = player.getCurrentPosition();
				prefs.edit().putInt("resume",0).apply();
				prefs.edit().putInt("position",stoppedAt).apply();
				prefs.edit().putBoolean("completion25",completion25Fired).apply();
				prefs.edit().putBoolean("completion50",completion50Fired).apply();
				prefs.edit().putBoolean("completion75",completion75Fired).apply();
				prefs.edit().putBoolean("completion100",completion100Fired).apply();
				prefs.edit().putBoolean("threesecs",threeSecondTrackerFired).apply();
				Log.d("vidstate", "commited position: "+stoppedAt);
				Log.d("vidstate", "commited completion25: "+completion25Fired);
				Log.d("vidstate", "commited completion50: "+completion50Fired);
				Log.d("vidstate", "commited completion75: "+completion75Fired);
				Log.d("vidstate", "commited completion100: "+completion100Fired);
				Log.d("vidstate", "commited threesecs: "+threeSecondTrackerFired);
			} catch (Exception e) {
				Log.d("vidstate","save state error: "+e);
			}
			try {
				player.release();
			} catch (Exception e) {
				Log.d("state","surface destroyed error caught: "+e);
			}
	}
	
	// Runs once per timer tick. When prepared, it applies a pending "resume" value and clears
	// saved progress while playing. A nonzero stopPosition is sought to and started. Then more
	// than 50% visible starts the player (unless replay is showing), while anything less pauses
	// it. It always returns false, and an IllegalStateException from a released player is
	// swallowed.
	public boolean periodicPlayerCheck(View parentView, FrameLayout videoFrameContainer) {
		Log.d("state","periodicPlayerCheck():"+bannerID+"pixels.mediaplayer");
		try {
			if (player != null) {
				if (PREPARED) {
					SharedPreferences prefs = context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
					final int resumePosition = prefs.getInt("resume", 0);
					if (resumePosition != 0) {
						player.pause();
						try {
							if (relativeLayoutReplayOverlay.getVisibility() == View.VISIBLE) {
								((Activity) context).runOnUiThread(new Runnable() {
					                public void run() {
										Log.d("overlay", "Visible");
					                	relativeLayoutReplayOverlay.setVisibility(View.GONE);
					                }
					            });
								
							}
							// "resume" is stored in seconds, so 12 seeks to 12000 ms. It is zeroed
							// after use so the seek is not repeated.
							player.seekTo((int)resumePosition*1000);
							Log.d("inlineresume","resumed successfully.");
							prefs.edit().putInt("resume", 0).apply();
						} catch(Exception e) {
							// If the first seek throws, the seek is retried once after 500 ms on
							// the main looper.
							try {
								player.pause();
								Handler handler = new Handler(Looper.getMainLooper());
								handler.postDelayed(new Runnable() {
								    public void run() {
								    	if (relativeLayoutReplayOverlay.getVisibility() == View.VISIBLE) {
											((Activity) context).runOnUiThread(new Runnable() {
								                public void run() {
													Log.d("overlay", "Visible");
								                	relativeLayoutReplayOverlay.setVisibility(View.GONE);
								                }
								            });
											
										}
								    	player.seekTo((int)resumePosition*1000);
										Log.d("inlineresume","resumed successfully.");
										prefs.edit().putInt("resume", 0).apply();
								    }
								}, 500);
								
							} catch(Exception e1) {
								Log.d("inlineresume","error seeking to RESUME position: "+e);
								prefs.edit().putInt("resume", 0).apply();
							}
						}
					}
					// Once playback is actually running, saved progress is wiped and stopPosition
					// zeroed, so a later surfaceCreated does not seek back again.
					if (player.isPlaying()) {
						stopPosition = 0;
						prefs.edit().putInt("position", stopPosition).apply();
						prefs.edit().putBoolean("completion25", false).apply();
						prefs.edit().putBoolean("completion50", false).apply();
						prefs.edit().putBoolean("completion75", false).apply();
						prefs.edit().putBoolean("completion100", false).apply();
						prefs.edit().putBoolean("threesecs", false).apply();
					}
				}
				// This seek and start repeat on each tick until a tick finds the player playing
				// and zeroes stopPosition. A visible replay overlay rewinds to 0 and pauses
				// instead.
				if (stopPosition != 0) {
					Log.d("state", "attempting to seek to: "+stopPosition);
					try {
						player.seekTo(stopPosition);
						player.start();
						if (relativeLayoutReplayOverlay.getVisibility() == View.VISIBLE) {
							player.seekTo(0);
							player.pause();
						}
					} catch(Exception e) {
						Log.d("state","error seeking to stop position: "+e);
						try{
							player.pause();
						}catch(Exception e2){}
					}
				}
				// The parent's hit rect is overwritten by getLocalVisibleRect below, whose boolean
				// result tells whether any part of the container is on screen.
				Rect scrollBounds = new Rect();
				parentView.getHitRect(scrollBounds);
				Log.d("intersect","get visible percent: "+getVisiblePercent(videoFrameContainer));
				int visiblePercentage=getVisiblePercent(videoFrameContainer);
				
				
		        if (videoFrameContainer.getLocalVisibleRect(scrollBounds)) {
		        	if (visiblePercentage>50) {
		        		Log.d("intersect",">50% IN VIEW - STARTING PLAYER");
			        	try {
			        		if (PREPARED) {
			        			
			        			
				        		if (relativeLayoutReplayOverlay.getVisibility() == View.GONE) {
				        			player.start();
				        		}
				        		
				        		// Position equal to duration, with the spinner gone and replay
				        		// hidden, marks the end; the replay overlay is shown and the
				        		// player paused.
				        		if(relativeLayoutProgressSpinnerOverlay.getVisibility() == View.GONE && (player.getDuration() == player.getCurrentPosition()) && (relativeLayoutReplayOverlay.getVisibility() == View.GONE || relativeLayoutReplayOverlay.getVisibility() == View.INVISIBLE)) {
				        			((Activity) context).runOnUiThread(new Runnable() {
							            public void run() {
											Log.d("overlay", "Visible 2");
							            	relativeLayoutReplayOverlay.setVisibility(View.VISIBLE);
							            	player.pause();
							            }
				        			});
				        		}
				        			
			        		}
			        	} catch (Exception e) {
							Log.d("overlay", "error 3: "+e);
				        }
					} else {
						Log.d("intersect","<50% IN VIEW - PAUSE PLAYER");
						try {
			        		if (PREPARED) {
			        			player.pause();
			        		}
			        	} catch (Exception e) {
			        		/* do nothing */
			        	}
					}
				} else {
					Log.d("intersect","NOT VISIBLE - PAUSE PLAYER");
					try {
		        		if (PREPARED) {
		        			player.pause();
		        		}
		        	} catch (Exception e) {
		        		/* do nothing */
		        	}
				}
	        }
	    } catch (IllegalStateException e) {
		/* Player was already released */
	    }

        return false;
	}
	
	// Visible area over full area, truncated. A 1080x600 view with 1080x240 visible gives 40. A
	// view that is not shown gives -1, and a zero-size view gives 0/0, which casts to 0.
	public static int getVisiblePercent(View v) {
	    if (v.isShown()) {
	        Rect r = new Rect();
	        v.getLocalVisibleRect(r);
	        double sVisible = r.width()*r.height();
	        double sTotal = v.getWidth()*v.getHeight();
	        int percent=(int) (100*sVisible/sTotal);
	        return percent ;
	    } else {
	        return -1;
	    }
	}
	
	// A failed download passes null, which clears the background instead of setting an icon.
	private void setImage(Drawable drawable) {
		replayOverlayImageView.setBackgroundDrawable(drawable);
	}
	
	// Fetches and decodes the replay icon on a background thread, then sets it on the UI thread.
	// Any failure yields a null drawable.
	public class DownloadImage extends  AsyncTask<String, Integer, Drawable> {
		@Override
		protected Drawable doInBackground(String... strings) {
			return downloadImage(strings[0]);
		}
	
		@Override
		protected void onPostExecute(Drawable image) {
			setImage(image);
		}
	
		private Drawable downloadImage(String _url) {
			Drawable icon = null;
			try{
				URL url = new URL(_url);
				InputStream in = url.openStream();
				BufferedInputStream buf = new BufferedInputStream(in);
				Bitmap bMap = BitmapFactory.decodeStream(buf);
				if (in != null) {
					in.close();
				}
				if (buf != null) {
					buf.close();
				}
				// If decoding failed, bMap is null and the drawable has no bitmap.
				icon = new BitmapDrawable(bMap);
			}
			catch(Exception ex){
				Log.e("Error reading file", ex.toString());
			}
			return icon;
	      }
	}
	
}
