/*
 * Full-screen dialog that hosts a single WebView for ad content. The constructors that take an
 * AdRoot call init, which builds the layout, creates the WebView with the application context,
 * disables the cache, installs a dismiss listener and shows the dialog at once. The constructor
 * without an AdRoot only stores the language, so init must be called later. Dismissal destroys the
 * WebView, clears the shared isShown flag and notifies the OnPMAdListener.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class MinimalBrowser extends CustomDialog {
	/**
	 * Null after the dialog is dismissed, so code that runs later must check it before use.
	 */
	public WebView webview;
	protected String LOADING_HTML;
	/**
	 * init replaces this with a new instance set to true, so a reference taken before init does
	 * not see that value.
	 */
	protected AtomicBoolean isLoadingDefaultPage = new AtomicBoolean(false);
	protected LinearLayout btnCloseLayout;
	protected ImageView imageLogo;
	protected Commons.Language language;
	protected AtomicBoolean hasAuthPopup;
	/**
	 * Static and shared by every instance; the dismiss listener sets it to false.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	protected AdControl.AdMobDFPClickListener adMobClickListener;
	protected AdControl.OnPMAdListener onPMAdListener;
		
	/**
	 * Does not call init, so nothing is built or shown until init is called.
	 */
	public MinimalBrowser(Context context, Commons.Language language, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
	}
	
	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, sharedOnClickListener, language.SKIP);
	}

	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener, String skip, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, sharedOnClickListener, skip);
	}
	
	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, null, language.SKIP);
	}
	
	public MinimalBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, String skip, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		this.language = language;
		init(adItem, null, skip);
	}
	
	public void setAdMobDFPClickListener(AdControl.AdMobDFPClickListener adMobClickListener) {
		this.adMobClickListener = adMobClickListener;
	}

	public void setOnPMAdListener(AdControl.OnPMAdListener OnPMAdListener) {
		this.onPMAdListener = OnPMAdListener;
	}

	/**
	 * Reads language.SKIP, so language must already be set; every constructor sets it before any
	 * call to init.
	 */
	public void init(CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener) {
		init(adItem, sharedOnClickListener, language.SKIP);
	}
	
	@SuppressLint("NewApi")
	public void init(CommonXMLHandler.AdRoot adItem, View.OnClickListener sharedOnClickListener, String skip) {
		ViewGroup.LayoutParams webviewParms;
		ViewGroup viewLayout;
		RelativeLayout webviewLayout = new RelativeLayout(context);
		isLoadingDefaultPage = new AtomicBoolean(true);
		// The back key and taps outside the dialog both dismiss it, which runs the dismiss
		// listener below.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		// With no shared click listener the root is a vertical LinearLayout, where weight 1 lets
		// the WebView area take all the space left by other children; with a listener the root is
		// a RelativeLayout.
		if(sharedOnClickListener==null) {
			viewLayout = new LinearLayout(context);
			((LinearLayout)viewLayout).setOrientation(LinearLayout.VERTICAL);
			
			webviewParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			((LinearLayout.LayoutParams)webviewParms).weight = 1.0f;
			
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			
		} else {
			viewLayout = new RelativeLayout(context);

			webviewParms = 
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			RelativeLayout.LayoutParams buttonParams = 
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			
		}
		
		ViewGroup.LayoutParams layoutParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The minimum size is the display size in pixels, so the root fills the screen even before
		// the window layout below applies.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    viewLayout.setMinimumWidth(display.getWidth());
	    viewLayout.setMinimumHeight(display.getHeight());
		  
		setContentView(viewLayout, layoutParms);
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Created from the application context rather than from the dialog's context.
		webview = new WebView(context.getApplicationContext());
		Config.LogDebug("MinimalBrowser", "init MinimalBrowser");
		
		webviewLayout.addView(webview, webviewParms);
		
		viewLayout.addView(webviewLayout,webviewParms);
		
		// LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Pausing before destroy stops running content, and the field is then nulled so
				// the destroyed WebView is not reused.
				webview.onPause();
				webview.destroy();
				webview = null;
				isShown.set(false);
				if (onPMAdListener != null) {
					onPMAdListener.onBrowserClosed();
				}
			}
		});
		show();
	}
}
