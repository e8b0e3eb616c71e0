package com.elmefen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmefen.camera.ResizableCameraPreview;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@SuppressLint("NewApi")
public class VideoAdBrowser extends MinimalBrowser {

	/**
	 * Static, so it is shared by every instance; the dismiss listener resets it to false.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);

	/**
	 * Static and shared across instances; init replaces it only when the new item has a banner, so
	 * an item without one leaves the previous value in place.
	 */
	private static com.elmefen.CommonXMLHandler.AdRoot mAdItem;
	public static AtomicBoolean stopSpeech = new AtomicBoolean(false);

	private ImageButton imgBtnClose;

	private ResizableCameraPreview mPreview;
	private RelativeLayout previewContainer;

	private ImageView previewImage = null;

	private RelativeLayout browserLayout = null;

	private SocialMediaUtil socialMediaUtil = new SocialMediaUtil();

	private Handler handler = new Handler();
	ProgressDialog pd = null;

	/**
	 * Placed, HTML-encoded, as the source of the page's video element.
	 */
	String videoLink = "";
	/**
	 * Becomes clickThruURL in the page; the More Info button opens it with a pmpopexternal:
	 * prefix.
	 */
	String seemoreURL = "";
	/**
	 * Fired as a hidden 1x1 image each time More Info is tapped.
	 */
	String clickLandingTrackerURL = "";
	/**
	 * Holds the constructor argument plus "1/"; each replay tap appends a timestamp to it before
	 * firing.
	 */
	String replayActivityTrackerURL = "";
	/**
	 * Part of the SharedPreferences file name that stores the resume second, so each banner keeps
	 * its own saved position.
	 */
	int bannerID;

	/**
	 * Stays false until the loading page finishes, then turns true so the video page is loaded
	 * only once.
	 */
	boolean loadThis = false;
	
	/**
	 * Seconds to seek to once the video data has loaded; it is written into the page as text, so
	 * 0.1 becomes currentTime = "0.1".
	 */
	double timeToStartPlaying = 0.1;
	
	/**
	 * Written into the page as a literal true or false; when true, tapping the video toggles pause
	 * and resume without first watching it to the end.
	 */
	boolean replayAlreadyClicked = false;
	
	public VideoAdBrowser(final Context context, Commons.Language language, com.elmefen.CommonXMLHandler.AdRoot adItem,
			View.OnClickListener sharedOnClickListener, AdControl.OnDialogCreateListener onDialogCreateListener, String videoLink, String seemoreURL, double timeToStartPlaying, String clickLandingTrackerURL, String replayActivityTrackerURL, int bannerID, boolean replayAlreadyClicked) {
		// The parent constructor receives the same listeners; the fields below are set before init
		// because init splices them into the generated HTML.
		super(context, language, adItem, sharedOnClickListener, onDialogCreateListener);
		this.language = language;
		this.videoLink = videoLink;
		this.seemoreURL = seemoreURL;
		this.timeToStartPlaying = timeToStartPlaying;
		this.clickLandingTrackerURL = clickLandingTrackerURL;
		// Example: an argument of ".../replay/" becomes ".../replay/1/", and a replay tap then
		// requests ".../replay/1/" plus a stamp of a four-digit year followed by two-digit month,
		// day, hour, minute and second.
		this.replayActivityTrackerURL = replayActivityTrackerURL + "1/";
		this.bannerID = bannerID;
		this.replayAlreadyClicked = replayAlreadyClicked;
		
		Log.d("VideoAdBrowser", "time to start: " + timeToStartPlaying);

		// init ends with show(), so constructing the object displays the dialog.
		init(adItem, sharedOnClickListener);
	}

	/*
	 * Init
	 */
	@Override
	public void init(com.elmefen.CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		// A hardware-accelerated window lets the hardware layer given to the WebView on newer SDKs
		// take effect.
		this.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		try {
			// A null adItem throws here, and the outer catch only logs it, so nothing is shown.
			if (adItem.banner != null)
				mAdItem = adItem;

			
			Config.LogDebug("VideoAdBrowser", "Enter Init, SDK VERSION:" + Build.VERSION.SDK_INT);
			isLoadingDefaultPage = new AtomicBoolean(false);

			// The back key and outside taps may cancel at first; onAttachedToWindow later turns
			// outside-tap cancelling off.
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);

			// browser main layout
			browserLayout = new RelativeLayout(context);
			browserLayout.setBackgroundResource(android.R.color.white);

			ViewGroup.LayoutParams layoutParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// The display size is a floor, so the white layout covers the whole screen even before
			// the window is resized.
			browserLayout.setMinimumWidth(display.getWidth());
			browserLayout.setMinimumHeight(display.getHeight());

			this.setContentView(browserLayout, layoutParms);
			this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			previewContainer = new RelativeLayout(context);
			previewImage = new ImageView(context);
			previewImage.setScaleType(ImageView.ScaleType.FIT_XY);

			// Added before the WebView, so the WebView is drawn on top of this container.
			browserLayout.addView(previewContainer, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Only a debuggable build opens its WebViews to remote debugging.
			if (android.os.Build.VERSION.SDK_INT >= 19
					&& (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0){
				WebView.setWebContentsDebuggingEnabled(true);
			}
			
			// Create WebView
			webview = new WebView(context.getApplicationContext());
			// Together with wide viewport and overview mode, this lets the 321-pixel viewport that
			// both pages declare be scaled to the view's width.
			webview.setInitialScale(1);
			webview.getSettings().setSupportZoom(false);
			webview.getSettings().setBuiltInZoomControls(false);
			if (Build.VERSION.SDK_INT >= 21) {
				// Allows http resources, such as the replay and resume images, to load into the
				// page.
				webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
			webview.getSettings().setUseWideViewPort(true);

			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
			webview.getSettings().setAllowFileAccess(true);

			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

			// Lets the page's window.open calls for clickThru and closeWindow go through without a
			// user gesture.
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			webview.getSettings().setLoadsImagesAutomatically(true);
			
			
			webview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes drag moves so the page cannot be scrolled or
                        // panned; taps (down and up) are not consumed, so the page's buttons still
                        // work.
                        return (event.getAction() == MotionEvent.ACTION_MOVE);
                    }
                });
			
			// SDK 19 and above get a hardware layer; older releases fall back to a software layer.
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			if (android.os.Build.VERSION.SDK_INT >= 17) {
				// Lets the page's init() call play() on load without a tap.
				webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}

			if (android.os.Build.VERSION.SDK_INT >= 7) {
				// html viewport
				webview.getSettings().setLoadWithOverviewMode(true);
			}

			RelativeLayout.LayoutParams webviewParms = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			browserLayout.addView(webview, webviewParms);

			// The generated page starts with the video hidden. On loadeddata it shows the video,
			// seeks to timeToStartPlaying and plays; the first playing event then reveals Close
			// and More Info after 4 seconds and the progress controls after 1 second. JavaScript
			// keeps the later of the two showControls declarations, so each tap on the page
			// restarts a 3-second hide timer. When the video ends, the replay overlay appears;
			// tapping it fires the replay tracker and restarts from 0.1 seconds. Java strings pass
			// through jsString or htmlEncode so they stay inside their literal or attribute.
			LOADING_HTML = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=321,initial-scale=1.0,user-scalable=no\">" +
					"<title>Pixels HTML5 Video</title><style type=\"text/css\">" +
					"* {" +
					"-webkit-touch-callout:none;" +
					"-webkit-user-select:none;" +
					"-khtml-user-select:none;" +
					"-moz-user-select:none;" +
					"-ms-user-select:none;" +
					"user-select:none;" +
					"-webkit-tap-highlight-color:rgba(0,0,0,0);" +
					"}" +
					"html, body {" +
					"background-color: black;" +
					"margin: 0;" +
					"padding: 0;" +
					"height:95%;" +
					"font-family: Arial;" +
					"}" +
					"progress[value] {" +
					"-webkit-appearance: none;" +
					"appearance: none;" +
					"width: 200px;" +
					"height: 3px;" +
					"vertical-align: middle;" +
					"}" +
					"progress[value]::-webkit-progress-bar {" +
					"background-color: #808080;" +
					"border-radius: 2px;" +
					"}" +
					"progress[value]::-webkit-progress-value {" +
					"background-color: #FF0000;" +
					"border-radius: 2px;" +
					"}" +
					"video::-webkit-media-controls-fullscreen-button {" +
					"	display: none;" +
					"}" +
					"#main {" +
					"width: 100%;" +
					"height: 100%;" +
					"}" +
					"#header {" +
					"position: absolute;" +
					"top: 0px;" +
					"width: 100%;" +
					"z-index: 1000;" +
					"}" +
					"#video_overlay {" +
					"position: absolute;" +
					"font-size: 12px;" +
					"font-family: Arial;" +
					"color: #FFF;" +
					"width: 100%;" +
					"height: 100%;" +
					"left: 0px;" +
					"background-color: rgba(50, 50, 50, 0.5);" +
					"z-index: 100;" +
					"vertical-align: middle;" +
					"visibility: hidden;" +
					"}" +
					"#video_overlay_resume {" +
					"position: absolute;" +
					"font-size: 12px;" +
					"font-family: Arial;" +
					"color: #FFF;" +
					"width: 100%;" +
					"height: 100%;" +
					"left: 0px;" +
					"background-color: rgba(50, 50, 50, 0.5);" +
					"z-index: 100;" +
					"vertical-align: middle;" +
					"visibility: hidden;" +
					"}" +
					"#tracker_container {" +
					"position: absolute;" +
					"top: 0px;" +
					"left: 0px;" +
					"visibility: hidden;" +
					"z-index: -1;" +
					"}" +
					"#video_container {" +
					"position: relative;" +
					"top: 40%;" +
					"bottom: 40%" +
					"}" +
					"#videoad {" +
					"max-width:100%;" +
					"max-height:100%;" +
					"margin-left: 0;" +
					"margin-right: 0;" +
					"background-color: black;" +
					"visibility:hidden;" +
					"}" +
					"#video_controls_container {" +
					"position: relative;" +
					"text-align: center;" +
					"top: -20px;" +
					"font-size: 12px;" +
					"text-shadow: 1px 1px #000000;" +
					"visibility:hidden;" +
					"}" +
					"#btn_replay {" +
					"position: relative;" +
					"top: 40%;" +
					"transform: translateY(-40%);" +
					"text-align: center;" +
					"}" +
					"#btn_resume {" +
					"position: relative;" +
					"top: 40%;" +
					"transform: translateY(-40%);" +
					"text-align: center;" +
					"}" +
					"#btn_click {" +
					"float: left;" +
					"font-family: Arial;" +
					"color: #FFF;" +
					"font-size: 12px;" +
					"background: #000;" +
					"padding: 7px 7px 7px 7px;" +
					"border: solid #FFF 1px;" +
					"border-radius: 3px;" +
					"-webkit-border-radius: 3px;" +
					"text-decoration: none;" +
					"margin-top: 10px;" +
					"margin-left: 10px;" +
					"visibility:hidden;" +
					"}" +
					"#video_time {" +
					"color: #FFFFFF;" +
					"}" +
					"#btn_close {" +
					"float: right;" +
					"font-family: Arial;" +
					"color: #FFF;" +
					"font-size:12px;" +
					"background: #000;" +
					"padding: 7px 10px 7px 10px;" +
					"border: solid #FFF 1px;" +
					"border-radius: 3px;" +
					"-webkit-border-radius: 3px;" +
					"text-decoration: none;" +
					"margin-top: 10px;" +
					"margin-right: 10px;" +
					"visibility:hidden;" +
					"}" +
					".fadeout {" +
					"opacity: 0;" +
					"visibility: hidden;" +
					"-webkit-transition: visibility 0s 0.5s, opacity 0.5s linear;" +
					"-moz-transition: visibility 0s 0.5s, opacity 0.5s linear;" +
					"-ms-transition: visibility 0s 0.5s, opacity 0.5s linear;" +
					"-o-transition: visibility 0s 0.5s, opacity 0.5s linear;" +
					"}" +
					".fadeinbuttons {" +
					"opacity: 0.5;" +
					"visibility: visible;" +
					"-webkit-transition: opacity 0.5s linear;" +
					"-moz-transition: opacity 0.5s linear;" +
					"-ms-transition: opacity 0.5s linear;" +
					"-o-transition: opacity 0.5s linear;" +
					"}" +
					".fadeoutbuttons {" +
					"opacity: 0;" +
					"visibility: hidden;" +
					"-webkit-transition: visibility 0s 0s, opacity 0s linear;" +
					"-moz-transition: visibility 0s 0s, opacity 0s linear;" +
					"-ms-transition: visibility 0s 0s, opacity 0s linear;" +
					"-o-transition: visibility 0s 0s, opacity 0s linear;" +
					"}" +
					".fadein {" +
					"opacity: 1;" +
					"visibility: visible;" +
					"-webkit-transition: opacity 0.5s linear;" +
					"-moz-transition: opacity 0.5s linear;" +
					"-ms-transition: opacity 0.5s linear;" +
					"-o-transition: opacity 0.5s linear;" +
					"}" +
					"</style>" +
					"<script>" +
					"		var showingControls = true;" +
					"		var videoAd;" +
					"      var videoResumeOverlay;" +
					"		var videoTime;" +
					"		var hideTimer;" +
					"		var completedbefore = false;" +
					"		var quartileSec = new Array();" +
					"		var quartileURL = new Array();" +
					"		var quartileFired = new Array();" +
					"		var clickThruURL;" +
					"      var buttonTiming = false;" +
					"		quartileFired[0] = false;" +
					"		quartileFired[1] = false;" +
					"		quartileFired[2] = false;" +
					"		quartileFired[3] = false;" +
					"		clickThruURL =\""+ jsString(this.seemoreURL)+"\";" +
					"		function doOnOrientationChange(){" +
					"			switch(window.orientation){" +
					"				case -90:" +
					"				case 90:" +
					"					document.getElementById('btn_close').style.opacity = \"0.7\";"+
					"					document.getElementById('btn_click').style.opacity = \"0.7\";"+
					"					document.getElementById('img_replay').style.width = \"40px\";"+
					"					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
					"					document.getElementById('img_resume').style.width = \"40px\";"+
					"					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
					"					document.getElementById('video_container').style.top = \"2%\";"+
					"					document.getElementById('video_container').style.transform = \"translateY(-2%)\";"+
					"					break;"+
					"				default:"+
					"					document.getElementById('btn_close').style.opacity = \"1\";"+
					"					document.getElementById('btn_click').style.opacity = \"1\";"+
					"					document.getElementById('btn_close').style.fontSize = \"14px\";"+
					"					document.getElementById('btn_click').style.fontSize = \"14px\";"+
					"					document.getElementById('video_container').style.top = \"40%\";"+
					"					document.getElementById('video_container').style.bottom = \"40%\";"+
					"					document.getElementById('img_replay').style.width = \"40px\";"+
					"					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
					"					document.getElementById('img_resume').style.width = \"40px\";"+
					"					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
					"					document.getElementById('btn_close').style.paddingTop = \"7px\";"+
					"					document.getElementById('btn_close').style.paddingRight = \"7px\";"+
					"					document.getElementById('btn_close').style.paddingBottom = \"7px\";"+
					"					document.getElementById('btn_close').style.paddingLeft = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingTop = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingRight = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingBottom = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingLeft = \"7px\";"+
					"					break;"+
					"				}"+
					"		}"+
					"		function orientationInit(){"+
					"              if(window.innerWidth > window.innerHeight){"+
					"					document.getElementById('btn_close').style.opacity = \"0.7\";"+
					"					document.getElementById('btn_click').style.opacity = \"0.7\";"+
					"					document.getElementById('video_container').style.top = \"2%\";"+
					"					document.getElementById('video_container').style.transform = \"translateY(-2%)\";"+
					"					document.getElementById('img_replay').style.width = \"40px\";"+
					"					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
					"					document.getElementById('img_resume').style.width = \"40px\";"+
					"					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
					"                  }"+
					"                  else{"+
					"					document.getElementById('btn_close').style.opacity = \"1\";"+
					"					document.getElementById('btn_click').style.opacity = \"1\";"+
					"					document.getElementById('btn_close').style.fontSize = \"14px\";"+
					"					document.getElementById('btn_click').style.fontSize = \"14px\";"+
					"					document.getElementById('video_container').style.top = \"40%\";"+
					"					document.getElementById('video_container').style.bottom = \"40%\";"+
					"					document.getElementById('img_replay').style.width = \"40px\";"+
					"					document.getElementById('btn_replay').style.fontSize = \"18px\";"+
					"					document.getElementById('img_resume').style.width = \"40px\";"+
					"					document.getElementById('btn_resume').style.fontSize = \"18px\";"+
					"					document.getElementById('btn_close').style.paddingTop = \"7px\";"+
					"					document.getElementById('btn_close').style.paddingRight = \"7px\";"+
					"					document.getElementById('btn_close').style.paddingBottom = \"7px\";"+
					"					document.getElementById('btn_close').style.paddingLeft = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingTop = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingRight = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingBottom = \"7px\";"+
					"					document.getElementById('btn_click').style.paddingLeft = \"7px\";"+
					"				}"+
					"		}" +
					"		function fadeOut() {" +
					"			document.getElementById('video_controls_container').className = \"fadeout\";" +
					"			showingControls = false;" +
					"		}" +
					"		function fadeIn() {" +
					"			document.getElementById('video_controls_container').className = \"fadein\";" +
					"			showingControls = true;" +
					"		}" +
					"	function fadeInButtons() {"+
					"document.getElementById('btn_close').style.visibility = \"visible\";"+
					"document.getElementById('btn_click').style.visibility = \"visible\";"+
					"document.getElementById('btn_close').className = \"fadein\";"+
					"document.getElementById('btn_click').className = \"fadein\";"+
					"}"+
					"	function fadeOutButtons() {"+
					"document.getElementById('btn_close').className = \"fadeoutbuttons\";"+
					"document.getElementById('btn_click').className = \"fadeoutbuttons\";"+
					"}"+
					"		function showControls() {" +
					"			if (showingControls == false) {" +
					"				fadeIn();" +
					"			}" +
					"		}" +
					"		function hideControls() {" +
					"			if (showingControls == true) {" +
					"				fadeOut();" +
					"			}" +
					"		}" +
					"      function isHidden(el) {" +
					"          return (el.offsetParent === null);" +
					"      }" +
					"      function toggleControls() {" +
					"	  if (videoAd.hasAttribute(\"controls\")) {" +
					"	     videoAd.removeAttribute(\"controls\");" +
					"	  } else {" +
					"	     videoAd.setAttribute(\"controls\",\"controls\");" +
					"	  }" +
					"	}" +
					"		function init() { " +
					"			fadeOutButtons();"+
					"          hideControls();" +
					"			videoAd = document.getElementById(\"videoad\");" +
					"          videoResumeOverlay = document.getElementById(\"video_overlay_resume\");" +
					"			videoTime = document.getElementById(\"video_time\");" +
					"			videoAd.addEventListener('loadeddata', function() {" +
					"              videoAd.style.visibility= \"visible\";"+
					"              document.getElementById('video_controls_container').style.visibility= \"visible\";"+
					"				document.getElementById(\"videoad\").currentTime =\""+timeToStartPlaying+"\";" +
					"				this.play();" +
					"              buttonTiming = true;" +
					"			}, false);" +
					"			videoAd.addEventListener('ended',function(){" +
					"				document.getElementById('video_overlay').style.zIndex=\"30\";" +
					"				document.getElementById('video_overlay').style.visibility= \"visible\";" +
					"				completedbefore=true;" +
					"			},false);" +
					"			videoAd.addEventListener('playing', function() {" +
					"				console.log(\"video is playing\");" +
					"              if(buttonTiming){" +
					"             setTimeout(fadeInButtons, 4000);" +
					" 				setTimeout(showControls,1000);" +
					"              buttonTiming=false;" +
					"             }" +
					"			}, false);" +
					"			videoAd.addEventListener('timeupdate', updateProgressBar, false);" +
					"			window.addEventListener('orientationchange', doOnOrientationChange);" +
					"			doOnOrientationChange();" +
					"			document.getElementById('video_overlay').addEventListener('click', function() {" +
					"              var datestamp = dateStamp();" +
					"    			addTracker(\""+jsString(replayActivityTrackerURL)+"\" + datestamp);" +
					"				document.getElementById('video_overlay').style.zIndex=\"-30\";" +
					"				document.getElementById('video_overlay').style.visibility=\"hidden\";" +
					"				document.getElementById('videoad').currentTime = 0.1;" +
					"				document.getElementById('videoad').play();" +
					"			}, false);"+
					"          videoResumeOverlay.addEventListener('touchmove', function() {" +
					"				document.getElementById('video_overlay_resume').style.zIndex=\"-30\";" +
					"				document.getElementById('video_overlay_resume').style.visibility= \"hidden\";" +
					"              videoAd.play();" +
					"          }" +
					"  		, false);" +
					"          videoResumeOverlay.addEventListener('click', function() {" +
					"				document.getElementById('video_overlay_resume').style.zIndex=\"-30\";" +
					"				document.getElementById('video_overlay_resume').style.visibility= \"hidden\";" +
					"				document.getElementById('videoad').play();" +
					"          }" +
					"  		, false);" +
					"			videoAd.addEventListener('click', function() {" +
					"				if(completedbefore || "+replayAlreadyClicked+")" +
					"				{" +
					"					if(!document.getElementById('videoad').paused)" +
					"					{" +
					"						document.getElementById('videoad').pause();" +
					"						document.getElementById('video_overlay_resume').style.zIndex=\"30\";" +
					"						document.getElementById('video_overlay_resume').style.visibility= \"visible\";" +
					"					}" +
					"					else" +
					"					{ " +
					"						this.play();" +
					"					}" +
					"				}" +
					"			}, false);" +
					"			document.getElementById('main').addEventListener('click', showControls, false);" +
					"			videoAd.load();" +
					"			videoAd.play();" +
					"			hideTimer = setTimeout(hideControls, 3000);" +
					"          orientationInit();" +
					"		}" +
					"	    function dateStamp() {" +
					"		  var now = new Date();" +
					"		  var year = \"\" + now.getFullYear();" +
					"		  var month = \"\" + (now.getMonth() + 1); if (month.length == 1) { month = \"0\" + month; }" +
					"		  var day = \"\" + now.getDate(); if (day.length == 1) { day = \"0\" + day; }" +
					"		  var hour = \"\" + now.getHours(); if (hour.length == 1) { hour = \"0\" + hour; }" +
					"		  var minute = \"\" + now.getMinutes(); if (minute.length == 1) { minute = \"0\" + minute; }" +
					"		  var second = \"\" + now.getSeconds(); if (second.length == 1) { second = \"0\" + second; }" +
					"		  return year + month + day + hour + minute + second;" +
					"		}" +
					"		function showControls() {" +
					"			if (showingControls == false) {" +
					"				fadeIn();" +
					"				clearTimeout(hideTimer);" +
					"				hideTimer = setTimeout(hideControls, 3000);" +
					"			} else {" +
					"				clearTimeout(hideTimer);" +
					"				hideTimer = setTimeout(hideControls, 3000);" +
					"			}" +
					"		}" +
					"		function clickThru() {" +
					"			addTracker(\""+jsString(clickLandingTrackerURL)+"\");" +
					"			window.open('pmpopexternal:'+ clickThruURL);" +
					"		}" +
					"		function closeWindow() {" +
					"          open('pminlinevideo://resume?time=' + videoAd.currentTime);" +
					"          setTimeout(delayclose, 100);" +
					"		}" +
					"      function delayclose(){" +
					"         open('pminlinevideo://exit?');" +
					"     }" +
					"		function updateProgressBar() {" +
					"			var progressBar = document.getElementById('progress-bar');" +
					"			var percentage = Math.floor((100 / videoAd.duration) * videoAd.currentTime);" +
					"			videoTime.innerText = formatSeconds(videoAd.duration - videoAd.currentTime);" +
					"			progressBar.value = percentage;" +
					"			progressBar.innerHTML = percentage + '% played';" +
					"		}" +
					"		function formatSeconds(seconds) {" +
					"		    var date = new Date(1970,0,1);" +
					"		    var returnData;" +
					"		    date.setSeconds(seconds);" +
					"		    returnData =  date.toTimeString().replace(/.*(\\d{2}:\\d{2}:\\d{2}).*/, \"$1\");" +
					"		    if ((returnData.substring(0,3) === \"00:\") && (returnData.length == 8)) {" +
					"		    	returnData = returnData.substring(3);" +
					"		    }" +
					"		    return returnData;" +
					"		}" +
					"		function addTracker(trackerURL) {" +
					"			var trackerImg = document.createElement(\"img\");" +
					"			var trackerContainer = document.getElementById(\"tracker_container\");" +
					"			trackerImg.width = 1;" +
					"			trackerImg.height = 1;" +
					"			trackerImg.src = trackerURL;" +
					"			trackerImg.setAttribute(\"style\", \"visibility:hidden;\");" +
					"			trackerContainer.appendChild(trackerImg);" +
					"			console.log(\"firing tracker: \" + trackerURL);" +
					"		}" +
					"</script>" +
					"</head>" +
					"<body onload=\"init();\">" +
					"	<div id=\"main\">" +
					"		<div id=\"tracker_container\"></div>" +
					"		<div id=\"header\">" +
					"			<button id = \"btn_click\" type=\"button\" onclick=\"clickThru();\">More Info</button>" +
					"			<button id = \"btn_close\" type=\"button\" onclick=\"closeWindow();\">Close</button>" +
					"		</div>" +
					"		<div id=\"video_container\">" +
					"			<div id=\"video_overlay\" style=\"text-align:center\">" +
					"				<div id=\"btn_replay\"><img id=\"img_replay\" src=\"http://assets.example/automation_test/replay.png\" width=\"30\" style=\"vertical-align:-50%;\"/> Replay</div>" +
					"			</div>" +
					"			<div id=\"video_overlay_resume\" style=\"text-align:center\">" +
					"				<div id=\"btn_resume\"><img id=\"img_resume\" src=\"http://assets.example/automation_test/replay.png\" width=\"30\" style=\"vertical-align:-50%;\"/> Resume</div>" +
					"			</div>" +
					"			<video id = \"videoad\" width=\"100%\">" +
					"				<source src=\""+ TextUtils.htmlEncode(String.valueOf(videoLink)) +"\">" +
					"			</video>" +
					"			<div id=\"video_controls_container\">" +
					"				<progress id=\"progress-bar\" min=\"0\" max=\"100\" value=\"0\">0% played</progress> <span id=\"video_time\">00:00</span>" +
					"			</div>" +
					"		</div>" +
					"	</div>" +
					"</body>" +
					"</html>";

			// The click layer exists only when a shared listener is given; it is added after the
			// WebView, so it lies above it and receives the taps it covers.
			if (sharedOnClickListener != null) {

				Config.LogDebug("VideoAdBrowser", "clickLayer");

				View clickLayer = new FrameLayout(context);
				clickLayer.setClickable(true);

				Config.LogDebug("VideoAdBrowser", "EntersetOnClickListener");

				clickLayer.setOnClickListener(sharedOnClickListener);

				webview.setId(webview.hashCode());

				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// WRAP_CONTENT height on an empty FrameLayout limits the area this layer covers.
				browserLayout.addView(clickLayer, parms);

			}

			// Skipping the cache makes every load of the video page fetch its resources again.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			CustomWebViewClient customWebViewClient = new CustomWebViewClient(context, language, adItem,
					onDialogCreateListener) {
				@Override
				public void onPageFinished(WebView view, String url) {

					// The parent's handling runs first; this override then adds the one-time swap
					// to the video page.
					super.onPageFinished(view, url);

					// A transparent WebView background lets the window behind show wherever the
					// page draws nothing.
					view.setBackgroundColor(Color.TRANSPARENT);

					// swap the loading page for the video page once
					if (!VideoAdBrowser.this.loadThis) {
						VideoAdBrowser.this.loadThis = true;
						// The base URL is null, so the page has no origin of its own; its video
						// and image URLs are absolute.
						VideoAdBrowser.this.webview.loadDataWithBaseURL(null, VideoAdBrowser.this.LOADING_HTML, "text/html", "UTF-8", null);
					}
				}

			};

			customWebViewClient.setOnUnHandlePMCommandListener(new CustomWebViewClient.OnUnHandlePMCommandListener() {

				@Override
				public void onUnHandlePMCommand(String url, Commons.Language language) {

					Config.LogDebug("inlineresume", "SET handlepmlistener" + url);

					if (url.indexOf("pminlinevideo://") > -1) {

						String[] parameters = url.replaceAll("pminlinevideo://", "").split("\\?");
						String firstParameter = parameters[0];

						if (firstParameter.equals("resume")) {
							Config.LogDebug("inlineresume", "activated resume feature");
							String timestamp = "";
							try {
								// The query is read from the full URL; a malformed URI lands in
								// the outer catch and leaves timestamp empty.
								List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
								for (NameValuePair param : params) {

									try {
										if (param.getName().equals("time")) {

											timestamp = param.getValue();
											// Text that does not parse goes to the inner catch, so
											// other parameters are still examined.
											double thetime = Double.parseDouble(timestamp);
											
											// With bannerID 42 the file is "42pixels.mediaplayer";
											// the int cast drops the fraction, so 12.7 is stored
											// as 12, and apply writes the value asynchronously.
											SharedPreferences prefs = context.getSharedPreferences(bannerID + "pixels.mediaplayer", Context.MODE_PRIVATE);
											prefs.edit().putInt("resume", (int) thetime).apply();
											
											Config.LogDebug("inlineresume", "bannerID,time: " + bannerID + "," + (int) thetime);
										}
									} catch (Exception exx) {
										Config.LogDebug("inlineresume", "error: " + exx);
									}
								}
							} catch (Exception ex) {
								Config.LogDebug("inlineresume", "Exception: " + ex);
							}

							Config.LogDebug("inlineresume", "timestamp: " + timestamp);

							
						}
						
						// Checked independently of "resume", so one URL is handled by at most one
						// of the two branches.
						if (firstParameter.equals("exit")) {
							Config.LogDebug("VideoAdBrowser", "force close window");
							
							// dismiss runs the dismiss listener below, which releases the WebView.
							dismiss();
						
						}
					}
				}
			});

			webview.setWebViewClient(customWebViewClient);

			webview.getSettings().setPluginState(WebSettings.PluginState.ON);

			// A window.close from the page also closes the dialog.
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onCloseWindow(WebView w) {
					super.onCloseWindow(w);

					dismiss();

					Config.LogDebug("VideoAdBrowser", "Window close");
				}
			});

			// The first page shows the localized NOW_LOADING text, centred at half the display
			// width; its finish event triggers the swap to the video page.
			String loadText = "<html><head><meta name=\"viewport\" content=\"width=321,initial-scale=1.0,user-scalable=no\"></head><body><div style=\"text-align:center;min-width:"
					+ display.getWidth() / 2 + "px;min-height:300px;position:absolute; top:50%;width:100%\"><br/><br/>" + language.NOW_LOADING
					+ "</div></body></html>";
			webview.loadDataWithBaseURL(null, loadText, "text/html", "utf-8", null);

			// Runs for every kind of dismissal: exit URL, window.close, back key or cancel.
			this.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				@SuppressLint("NewApi")
				public void onDismiss(DialogInterface dialog) {
					// The WebView is paused before it is destroyed, so playback stops first.
					webview.onPause();// SDK ver >= 11

					webview.destroy();

					// The field is null after dismissal, so any code that runs later must not
					// assume a WebView exists.
					webview = null;

					isShown.set(false);
					// The listener is optional; with none set, dismissal only clears isShown.
					if (onPMAdListener != null)
						onPMAdListener.onBrowserClosed();
				}
			});

			// Showing the dialog attaches the window, which brings about the onAttachedToWindow
			// changes below.
			show();

		} catch (Exception e) {
			// Any failure during setup is only logged; the dialog may then never appear, and
			// isShown is not reset here.
			Config.LogDebug("VideoAdBrowser", "merror: " + e.toString());
		}
	}

	/*
	 * Attach
	 */
	@Override
	@SuppressLint("NewApi")
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		WindowManager.LayoutParams parm = getWindow().getAttributes();
		// A dim amount of zero leaves whatever lies behind the dialog undimmed.
		parm.dimAmount = 0.0f;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(displaymetrics);

		double tempVal = 0;
		tempVal = (25 * context.getResources().getDisplayMetrics().density);
		// Example: at density 2.0 this is ceil(50) = 50 pixels; a border at the same density is
		// ceil(4) = 4 pixels.
		double deviceUIBottonSize = Math.ceil(tempVal);

		tempVal = 2 * context.getResources().getDisplayMetrics().density;
		double bottomBorder = Math.ceil(tempVal);

		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		// The window is forced to full screen in both directions, matching the layout set in init.
		parm.width = ViewGroup.LayoutParams.MATCH_PARENT;
		parm.height = ViewGroup.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(parm);

		// The window background is made transparent so that only the dialog's own views are drawn.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Outside taps no longer cancel the dialog once it is attached, overriding the true set in
		// init; the back key still can.
		this.setCanceledOnTouchOutside(false);

	}

	/**
	 * Escapes a value for use inside a double-quoted JavaScript literal in the page's script; a
	 * null becomes the text "null" through String.valueOf.
	 */
	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Control characters, both quote marks, backslash, the HTML-sensitive <, > and &, and
			// the two Unicode line separators are all escaped, so the value cannot end the literal
			// or the script element.
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reports whether any network of type WIFI or MOBILE is currently connected; other network
	 * types are ignored.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			// Type names are compared case-insensitively, and one connected network of either type
			// is enough.
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}

		// An empty array from the ConnectivityManager leaves both flags false, so the result is
		// false.
		if (haveConnectedWifi || haveConnectedMobile)
			return true;
		else
			return false;
	}

}
