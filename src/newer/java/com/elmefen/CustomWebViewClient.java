/*
 * Intercepts each navigation in an ad WebView and decides whether the WebView may load it.
 * shouldOverrideUrlLoading first expands ad-ID macros in the URL through adIDReplacementMacro. It
 * then strips the tracking prefixes pmactlog<n>:, pmclicktrack: and pmappstore:, recording tracker
 * URLs on a fresh AdRoot. Finally it routes the remaining URL by prefix or suffix to
 * Commons.onAdClick, the unhandled-command listener, an email or video intent, or an explicit
 * reload. The AdRoot given to the constructor supplies the tracker URLs, and the per-call copy
 * carries only the tracker and content fields the chosen handler needs.
 */
package com.elmefen;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWebViewClient extends WebViewClient {
	/**
	 * Used to start activities directly and, through getApplicationContext, to open ad click
	 * content.
	 */
	private Context context;
	/**
	 * Replaced by the constructor argument; its tracker block supplies the third-party keyword and
	 * the click and activity tracker URLs read on every navigation.
	 */
	private CommonXMLHandler.AdRoot adItem = new CommonXMLHandler.AdRoot();
	private Commons.Language language;
	/**
	 * Optional; while null, the pmvoiceclick:, pminlinevideo: and pmselfie: commands are consumed
	 * with no action.
	 */
	private OnUnHandlePMCommandListener onUnHandlePMCommandListener = null;
	/**
	 * When null, the branches that would call Commons.onAdClick still return true, so the
	 * navigation is swallowed.
	 */
	private AdControl.OnDialogCreateListener onDialogCreateListener;
	
	public CustomWebViewClient(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, AdControl.OnDialogCreateListener onDialogCreateListener) {
		this.adItem = adItem;
		this.context = context;
		this.language = language;
		this.onDialogCreateListener = onDialogCreateListener;
		Log.d("CustomWebViewClient", "context: "+context);
	}
	
	public void setOnUnHandlePMCommandListener(OnUnHandlePMCommandListener onUnHandlePMCommandListener){
		this.onUnHandlePMCommandListener = onUnHandlePMCommandListener;
	}
	
	
	
	/**
	 * Returns requestURL unchanged and only logs; baseURL is not read, so every caller below keeps
	 * its URL as it was.
	 */
	private String updatePreCacheURL(String baseURL, String requestURL){
		Log.d("CustomWebViewClient", "updatePreCacheURL");

    	return requestURL;		
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, formatting each byte with two digits
	 * so leading zeros stay; if hashing throws, the input string is returned unchanged.
	 */
	private String md5Hash (String hash) {
		try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(hash.getBytes());
	        byte[] digest = md.digest();
	        StringBuffer sb = new StringBuffer();
	        for (byte b : digest) {
	            sb.append(String.format("%02x", b & 0xff));
	        }

	        hash = sb.toString();
		} catch (Exception ex) {}
		return hash;
	}
	
	/**
	 * Returns the SHA-1 digest as 40 lowercase hex characters. Adding 0x100 before converting and
	 * then dropping the first character keeps two digits per byte: 0x0a gives 266, "10a", then
	 * "0a". On any exception the input comes back unchanged.
	 */
	private String sha1Hash (String hash) {
	StringBuffer sb = new StringBuffer();
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA1");
			byte[] result = mDigest.digest(hash.getBytes());
	        
			for (int i = 0; i < result.length; i++) {
			  sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
			}
			hash = sb.toString();
		} catch (Exception ex) {}
		return hash;
	}
	
	/**
	 * Replaces %KEY%25 macros in pmURL with values derived from the device ad ID and the current
	 * time. With the lazy pattern, "id=%25AID%25" yields the group "25AID", which is swapped for
	 * the raw ID. Keys missing from the map get no appendReplacement, so the next
	 * appendReplacement or appendTail copies them through verbatim.
	 */
	protected String adIDReplacementMacro(Context context, String pmURL) {
	
		CommonXMLHandler xmlHandler = new CommonXMLHandler();
		final String adID = xmlHandler.getADID(context);
		
		// Add opt out 
		boolean optOutTemp = false;
		if(adID.equals("00000000000000000000000000000000")) {
			optOutTemp = true;
		}
		// Final copies are needed because the anonymous HashMap initializer below reads these
		// locals.
		final boolean optOut = optOutTemp;
		Log.d("macro", "pm opt out: "+optOut);
		 
		// Seconds since the epoch, filled into the 25TS_CLIENT macro.
		final long unixTime = System.currentTimeMillis() / 1000L;
		
	    Map<String,String> map = new HashMap<String,String>()
        	{{
	    			put("25AID", adID);
        			put("25AID_SHA1", sha1Hash(adID));
        			put("25AID_MD5", md5Hash(adID));
        			put("25TS_CLIENT", String.valueOf(unixTime));
        			put("25OPT_OUT", String.valueOf(optOut));
    				}
                };
	
	    StringBuffer sb = new StringBuffer();
	    
	    try {
	    	Pattern percentagePattern = Pattern.compile("%(.+?)%25");
	    	Matcher matcher = percentagePattern.matcher(pmURL);
	    
		    while (matcher.find()) {
	    	
	    		Log.d("macro", "pm found: "+matcher.group(1));
	    		
	    		String repString = map.get(matcher.group(1));
	    		if (repString != null)
	    			matcher.appendReplacement(sb, repString);
		    }
		    
	    	matcher.appendTail(sb);
			
	    } catch(Exception ex) {}
	    
	    return sb.toString();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("CustomWebViewClient", "shouldOverrideUrlLoading");
		
		
		String macroProcessedUrl = adIDReplacementMacro(context, url);
		
		//for webview to url loading decide 
		boolean returnValue = false;
		//keyword for internal call
		String mediamindKeyword;
		// An empty or missing third-party URL falls back to the keyword "NA", so URLs starting
		// with "NA" are then routed as internal navigation.
		if (adItem.tracker.thirdparty_url==null || adItem.tracker.thirdparty_url.equals("")) {
			mediamindKeyword = "NA";
		} else {
			mediamindKeyword = adItem.tracker.thirdparty_url;
		}

		Config.LogDebug("CustomWebViewClient", "shouldOverrideUrlLoading: "+macroProcessedUrl);
		
		//only take note of the tracker and expended_content as it will be use in commons.onAdClick()
		CommonXMLHandler.AdRoot _adItem = new CommonXMLHandler.AdRoot();
		_adItem.tracker = new CommonXMLHandler.AdRoot.Tracker();
		_adItem.expended_content = new CommonXMLHandler.AdRoot.ExpendedContent();
		
		//to handle the internal call filter and prefix printer call filter
		boolean passToJS = macroProcessedUrl.startsWith("pm") || macroProcessedUrl.startsWith(mediamindKeyword);

		//prepare for unix time stamp string
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// pmactlog<number>: prefix asks for an activity log call
		String pattern = "(.*)(pmactlog)(\\d+)(:)(.*)";
		if(macroProcessedUrl.matches(pattern)){
		    final int logNumber = Integer.parseInt(macroProcessedUrl.replaceAll(pattern, "$3"));
		    _adItem.tracker.click_tracker_url = adItem.tracker.activity_tracker_url+logNumber+"/"+sdf.format(new Date());
			macroProcessedUrl = macroProcessedUrl.replaceAll("(pmactlog)(\\d+)(:)", "");
			returnValue = true;
		}
		
		
		
		
		if ((macroProcessedUrl.indexOf("pmclicktrack:") > -1) ) {

			// A tracker already set by pmactlog is kept for onAdClick and the stored click tracker
			// is logged right here; otherwise the stored click tracker is copied so it travels
			// with the click.
			if (_adItem.tracker.click_tracker_url!=null) {
				Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");
			} else {
				_adItem.tracker.click_tracker_url = adItem.tracker.click_tracker_url;
			}
			
			macroProcessedUrl = macroProcessedUrl.replaceAll("pmclicktrack:", "");
			
			returnValue = true;
		}
		// pmappstore: is removed everywhere with no other effect, so the rest of the URL is routed
		// by the checks below.
		macroProcessedUrl = macroProcessedUrl.replaceAll("pmappstore:", "");
		
		// ---------------- Process the url and assign proper callback -------------------------
		
		//handling the internal navigation
		if (macroProcessedUrl.startsWith(mediamindKeyword)) {
			// The internal branch blanks the click tracker, so any tracker set by pmactlog or
			// pmclicktrack is not handed to onAdClick.
			_adItem.expended_content.expended_content_type = "internal";
			_adItem.expended_content.expended_content_url = macroProcessedUrl;
			_adItem.tracker.click_tracker_url = "";
			if (onDialogCreateListener != null)
				Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			
			returnValue = true;
		} else if (macroProcessedUrl.startsWith("pmvoiceclick:")) {
			
			// Forwarded with its pmvoiceclick: prefix intact, so the listener must parse the
			// command itself.
			if (onUnHandlePMCommandListener != null)
				onUnHandlePMCommandListener.onUnHandlePMCommand(macroProcessedUrl, language);
			
			returnValue = true;
		} else if (macroProcessedUrl.startsWith("pminlinevideo:")) {
			if (onUnHandlePMCommandListener != null)
				onUnHandlePMCommandListener.onUnHandlePMCommand(macroProcessedUrl, language);

			returnValue = true;
		} else if (macroProcessedUrl.startsWith("pmselfie:")) {
			
			if (onUnHandlePMCommandListener != null)
				onUnHandlePMCommandListener.onUnHandlePMCommand(macroProcessedUrl, language);
			
			returnValue = true;
			
		} else if (macroProcessedUrl.startsWith("pmpopinternal:")) {
			// replaceAll removes every occurrence of the prefix, not only the leading one.
			String tempURL = macroProcessedUrl.replaceAll("pmpopinternal:", "");
			_adItem.expended_content.expended_content_type = "internal";
			_adItem.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(), tempURL);
			
			// Unlike the sibling branches, this passes the stored context itself rather than its
			// application context.
			if (onDialogCreateListener != null)
				Commons.onAdClick(context, _adItem, language, null, onDialogCreateListener);

			returnValue = true;
		} else if (macroProcessedUrl.startsWith("market://") || macroProcessedUrl.startsWith("pmpopexternal:")) {
			
			String tempURL = macroProcessedUrl.replaceAll("pmpopexternal:", "");
			_adItem.expended_content.expended_content_type = "external";
			_adItem.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(), tempURL);
			
			if (onDialogCreateListener != null)
				Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			 
			returnValue = true;
			
		} else if (macroProcessedUrl.startsWith("pmcall:") ||
				macroProcessedUrl.startsWith("tel:")) {
			
			// "pmcall:123" becomes "123" and then "tel:123"; a URL that already contains tel:
			// passes through unchanged.
			String number = macroProcessedUrl.replaceAll("pmcall:", "");
	        
			_adItem.expended_content.expended_content_type = "phonelink";
			_adItem.expended_content.expended_content_url = number;
			_adItem.expended_content.expended_content_url = _adItem.expended_content.expended_content_url.indexOf("tel:")>-1?
															_adItem.expended_content.expended_content_url:
															"tel:"+_adItem.expended_content.expended_content_url;
			if (onDialogCreateListener != null)
				Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);

			returnValue = true;
		// for mailto:
		} else if (macroProcessedUrl.startsWith("mailto:")) {
			
			MailTo mt = MailTo.parse(macroProcessedUrl);
	        Intent i = Commons.newEmailIntent(context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
	        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, as with an
	        // application context.
	        context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        
	        returnValue = true;
		} else if (macroProcessedUrl.endsWith(".mp3")) {
			_adItem.expended_content.expended_content_type = "audio";
			
			_adItem.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(), macroProcessedUrl);

			if (onDialogCreateListener != null)
				Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			
			returnValue = true;
		} else if (macroProcessedUrl.endsWith(".mp4") ||
				macroProcessedUrl.endsWith(".3gp")) {
			String videoUrl = updatePreCacheURL(view.getUrl(), macroProcessedUrl);
			if (videoUrl.startsWith("file://")) {
				_adItem.expended_content.expended_content_type = "media";
				_adItem.expended_content.expended_content_url = videoUrl;
				
				if (onDialogCreateListener != null)
					Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
				
				returnValue = true;
				
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(videoUrl), "video/*");
				view.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				returnValue = true;
			}
		
		} else {
			// Any other URL still reaches onAdClick with an empty content type and URL, carrying
			// whatever tracker URL was recorded above.
			_adItem.expended_content.expended_content_type = "";
			_adItem.expended_content.expended_content_url = "";
			
			if (onDialogCreateListener != null)
				Commons.onAdClick(context.getApplicationContext(), _adItem, language, null, onDialogCreateListener);
			
			// When a tracking prefix was stripped or a macro expanded, the processed url is loaded
			// explicitly; otherwise false lets the WebView load the original url.
			if (returnValue || !macroProcessedUrl.equals(url)) {
				view.loadUrl(macroProcessedUrl);
				returnValue = true;
			} 
		}
		
		return returnValue;
	}
	
	//add the on hyper action listener
	public interface OnUnHandlePMCommandListener {
		/**
		 * Receives the whole command URL, prefix included, together with the language given to the
		 * constructor.
		 */
		void onUnHandlePMCommand(String command, Commons.Language language);
	}
}
