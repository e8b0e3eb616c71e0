/*
 * Builds a full-screen in-app browser view: a WebView fills the space above a bottom control bar
 * of back, forward and close buttons, with a thin progress bar sitting on the bar's top edge. The
 * constructor stores the URL, then setUpView creates, sizes and wires every child view, and only
 * then does loadWeb configure the WebView and load the URL, so the views must exist before loading
 * starts. Page progress from the chrome client drives the progress bar, and link clicks can be
 * handed to another activity through an intent. destoryView clears the shown page and the cache.
 */
package com.privevan.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class PopOverWeb extends BaseAmazeAdView {

    private ProgressBar webProgressBar;
    private WebView webView;
    private String mURL;
    
    private ImageButton webBackImageButton;
    private ImageButton webCloseImageButton;
    private ImageButton webForwardImageButton;
    private RelativeLayout barLayout;
    private ImageView webLineImageView;
    private ImageView webBlankLineImageView;
    
    public PopOverWeb(Context context, String url){
        super(context);
        
        mURL = url;
        setUpView();
        loadWeb();
    }

	
    private void setUpView(){
        setBackgroundColor(Color.WHITE);
        Resources resources = getResources();
        
        int res;
        barLayout = new RelativeLayout(getContext());
        // Id 1000 is what the WebView and the progress bar reference with ABOVE, so both stack on
        // top of this bar. The child ids 20, 25, 30 and 40 set below form the RIGHT_OF chain
        // inside the bar, so changing one means updating the rule that points at it.
        barLayout.setId(1000);
        
        SharedPreferences settings = getContext().getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
        // When the key has never been stored the value defaults to 1, which picks the non-blank
        // line drawable.
        int trademark = settings.getInt(Constants.KEY_TRADEMARK,1);
        
        webLineImageView = new ImageView(getContext());
        if(trademark == 1) {
        	res = resources.getIdentifier("amaze_curtain_web_control_bar_line_v0_9_9_8", "drawable",
                    getContext().getPackageName());
        } else {
        	res = resources.getIdentifier("amaze_curtain_web_control_bar_line_blank_v0_9_9_8", "drawable",
                    getContext().getPackageName());
        }
        
        webLineImageView.setBackgroundResource(res);
        
        webLineImageView.setId(20);
        webLineImageView.setAlpha(0);
        webBlankLineImageView = new ImageView(getContext());
        res = resources.getIdentifier("amaze_curtain_web_control_bar_line_blank_v0_9_9_8", "drawable",
                getContext().getPackageName());
        webBlankLineImageView.setBackgroundResource(res);
        webBlankLineImageView.setId(25);
        webBlankLineImageView.setAlpha(0);
        
        webBackImageButton = new ImageButton(getContext());
        webBackImageButton.setBackgroundColor(Color.TRANSPARENT);
        res = resources.getIdentifier("amazewebbackbuttonselector_v0_9_9_8", "drawable",
                getContext().getPackageName());
        webBackImageButton.setBackgroundResource(res);
        webBackImageButton.setId(30);
        
        
        res = resources.getIdentifier("amazewebforwardbuttonselector_v0_9_9_8", "drawable",
                getContext().getPackageName());
        
        webForwardImageButton = new ImageButton(getContext());
        webForwardImageButton.setBackgroundColor(Color.TRANSPARENT);
        webForwardImageButton.setBackgroundResource(res);
        webForwardImageButton.setId(40);
        
        res = resources.getIdentifier("amazewebclosebuttonselector_v0_9_9_8", "drawable",
                getContext().getPackageName());
        
        webCloseImageButton = new ImageButton(getContext());
        webCloseImageButton.setBackgroundColor(Color.TRANSPARENT);
        webCloseImageButton.setBackgroundResource(res);
        
        webView = new WebView(getContext());
        webView.setId(10);
        
        int webProgressBarHorizontalId;
        int webProgressBarBackgroundId;
        webProgressBarBackgroundId = resources.getIdentifier("amaze_web_black_progress_bar_v0_9_9_8",  "drawable",  getContext().getPackageName());
        webProgressBarHorizontalId = resources.getIdentifier("amaze_web_green_progress_bar_v0_9_9_8", "drawable",  getContext().getPackageName());
        
        // The horizontal style gives the bar a LayerDrawable as its progress drawable, and the
        // cast below relies on that.
        webProgressBar = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleHorizontal);
        webProgressBar.setBackgroundDrawable(null);
        webProgressBar.setMax(100);
        webProgressBar.setProgress(45);
        webProgressBar.setSecondaryProgress(50);
        // replace the default background and progress layers with the bundled drawables
        LayerDrawable progressDrawable = (LayerDrawable)webProgressBar.getProgressDrawable();
        // The new array has the same number of layers as the original, and each slot is filled by
        // matching the layer id. A layer with any other id leaves its slot null.
        Drawable[] outDrawables = new Drawable[progressDrawable.getNumberOfLayers()];
        for(int i=0;i<progressDrawable.getNumberOfLayers();i++){
            switch(progressDrawable.getId(i)){
            case android.R.id.background:
                outDrawables[i] = resources.getDrawable(webProgressBarBackgroundId);
                break;
            case android.R.id.progress:
                // Clipping from the left, horizontally, makes the green image grow from the left
                // edge as progress rises. For example, progress 45 of max 100 shows the left 45%
                // of the image.
                ClipDrawable proDrawable = new ClipDrawable(resources.getDrawable(webProgressBarHorizontalId),Gravity.LEFT,ClipDrawable.HORIZONTAL);
                outDrawables[i] = proDrawable;
                break;
            case android.R.id.secondaryProgress:
                outDrawables[i] = progressDrawable.getDrawable(i);
                break;
            }
        }
        LayerDrawable newProgressDrawable = new LayerDrawable(outDrawables);
        webProgressBar.setProgressDrawable(newProgressDrawable);
        // Starts empty until the first onProgressChanged call sets the real value.
        webProgressBar.setProgress(0);
        
        int orientation = getContext().getResources().getConfiguration().orientation;
        RelativeLayout.LayoutParams imagelp;  
        RelativeLayout.LayoutParams weblp;
        // If the orientation is neither portrait nor landscape, neither branch runs and no child
        // views are added to this view.
        int width = 100;
        int height = 100;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = Constants.SCREEN_WIDTH;
            height = Constants.SCREEN_HEIGHT;
            
            // The bar height is scaled from a 480-pixel reference height using integer division,
            // for example 800 * 25 / 480 = 41.
            int webBarHeight = height * 25 / 480;
            
            //bar
            imagelp =  new RelativeLayout.LayoutParams(width * 111 / 320,
                    webBarHeight);
            barLayout.addView(webLineImageView,imagelp);
            
            imagelp =  new RelativeLayout.LayoutParams(width * 89 / 320,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.RIGHT_OF, 20);
            barLayout.addView(webBackImageButton,imagelp);
            
            imagelp =  new RelativeLayout.LayoutParams(width * 58 / 320,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.RIGHT_OF, 30);
            barLayout.addView(webForwardImageButton,imagelp);

            imagelp =  new RelativeLayout.LayoutParams(width * 62 / 320,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.RIGHT_OF, 40);
            barLayout.addView(webCloseImageButton,imagelp);


            
            imagelp=  new RelativeLayout.LayoutParams(width,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // The bar is pinned to the bottom of this view, and everything else is placed above it
            // by id 1000.
            addView(barLayout, imagelp);
            
            
            weblp = new RelativeLayout.LayoutParams(width,
                    height - webBarHeight);
            weblp.addRule(RelativeLayout.ABOVE, 1000);
            webView.setLayoutParams(weblp);
            addView(webView);
            
            
            // progress bar just above the control bar
            imagelp=  new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, 
                    10);
            imagelp.addRule(RelativeLayout.ABOVE, 1000);
            addView(webProgressBar,imagelp);
            
            
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = Constants.SCREEN_WIDTH;
            height = Constants.SCREEN_HEIGHT;
            
            // Landscape scales from a 320-pixel reference height instead, for example 480 * 30 /
            // 320 = 45.
            int webBarHeight = height * 30 / 320;
            
            //bar
            
            imagelp =  new RelativeLayout.LayoutParams(
                    width * 160 / 480,
                    webBarHeight);
            barLayout.addView(webBlankLineImageView,imagelp);
            
            imagelp =  new RelativeLayout.LayoutParams(
                    width * 111 / 480,
                    webBarHeight);
            // The line sits right of the blank spacer (25), and the back button, through its rule
            // on id 20, follows the line.
            imagelp.addRule(RelativeLayout.RIGHT_OF, 25);
            barLayout.addView(webLineImageView,imagelp);
            
            imagelp =  new RelativeLayout.LayoutParams(
                    width * 89 / 480,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.RIGHT_OF, 20);
            barLayout.addView(webBackImageButton,imagelp);
            
            imagelp =  new RelativeLayout.LayoutParams(
                    width * 58 / 480,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.RIGHT_OF, 30);
            barLayout.addView(webForwardImageButton,imagelp);

            imagelp =  new RelativeLayout.LayoutParams(
                    width * 62 / 480,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.RIGHT_OF, 40);
            barLayout.addView(webCloseImageButton,imagelp);
            
            
            imagelp=  new RelativeLayout.LayoutParams(width,
                    webBarHeight);
            imagelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            addView(barLayout, imagelp);
            
            
            weblp = new RelativeLayout.LayoutParams(width,
                    height - webBarHeight);
            weblp.addRule(RelativeLayout.ABOVE, 1000);
            webView.setLayoutParams(weblp);
            addView(webView);
            
            
            // progress bar just above the control bar
            imagelp=  new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, 
                    10);
            imagelp.addRule(RelativeLayout.ABOVE, 1000);
            addView(webProgressBar,imagelp);
        }
        
        webCloseImageButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).finish();
                
            }
        });
        
        webBackImageButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Does nothing when there is no history to go back to; forward below does the
                // same.
                if(webView.canGoBack()){
                    webView.goBack();
                }
            }
        });
        
        webForwardImageButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(webView.canGoForward()){
                    webView.goForward();
                }
            }
        });
        
    }
    
    
    private void loadWeb(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
     // WebChromeClient
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Page progress runs from 0 to 100, matching the bar's max of 100, so it maps
                // directly.
                webProgressBar.setProgress(newProgress);
                
                // The bar is hidden once a load completes and shown again for any lower value, so
                // it reappears when the next page starts loading.
                if(newProgress == 100){
                	webProgressBar.setVisibility(View.INVISIBLE);
                }else
                	webProgressBar.setVisibility(View.VISIBLE);
            }
            public void onGeolocationPermissionsShowPrompt(final String origin,
                    final GeolocationPermissions.Callback callback) {
                // The page gets the location only when the user allows it.
                AddictiveAdView.askForLocation(getContext(), origin, callback);
            }
        });
        
        // WebViewClient
        webView.setWebViewClient(new WebViewClient(){
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Configure.Log("onPageStarted");
            }
            public void onPageFinished(WebView view, String url) {
                Configure.Log("onPageFinished");
            }
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error) {
                // Cancelling stops any load that has a certificate error instead of proceeding
                // with it.
                handler.cancel();
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself. It returns true only when
                // Configure produced an intent and starting that activity succeeded; if
                // startActivity throws, the trace is printed and the WebView loads the URL as
                // usual.
                boolean shouldOverride = false;
                Intent intent = Configure.getUrlIntentAction(url, 0);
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
        
        // Loading comes last, after both clients are attached, so callbacks for the first page
        // reach the handlers above.
        webView.loadUrl(mURL);
    }

    @Override
    public void destoryView() {
        // Clears the displayed content and then the cache; the true argument also removes cached
        // files on disk.
        webView.clearView();
        webView.clearCache(true);
    }
}
