/*
 * Base for handlers that download an XML document, expand ad-ID macros in it and deserialize it
 * with the Simple XML Persister into a root of type T. updateByURL fetches the text over
 * HttpURLConnection and runs adIDReplacementMacro on it. It stores the result in the static
 * adjxmlFile and passes it to updateByInputStream, which returns the XML paired with the parsed
 * object. Subclasses implement update(), and getMACAddress is a standalone static helper.
 */
package com.elmefen;

import android.content.Context;
import android.util.Log;

import com.elmefen.simpleframework.xml.Serializer;
import com.elmefen.simpleframework.xml.core.Persister;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class SimpleBasedHandler<T> 
{
	
	public abstract T update() throws Exception;
	/**
	 * Holds the expanded XML of the latest updateByURL call across all instances; it stays empty
	 * until one call gets that far.
	 */
	static String adjxmlFile = "";
	/**
	 * Carries a fixed message pointing callers at a parameterized update.
	 */
	public static class ParameterNeededException extends Exception {
		public ParameterNeededException() {
			super("Parameter needed, please use update(parm...) instead.");
		}
	}
	
	/**
	 * Produces 32 lowercase hex characters; on failure the input is returned unchanged.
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
	 * Produces SHA-1 as 40 lowercase hex characters, two per byte through the +0x100 trick; the
	 * input comes back unchanged on failure.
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
	 * Expands %KEY%25 macros across the whole XML text; for example "%25TS_CLIENT%25" becomes the
	 * current Unix time in seconds, and unknown keys are left in place.
	 */
	protected String adIDReplacementMacro(Context context, String adjxml) {
	
		CommonXMLHandler xmlHandler = new CommonXMLHandler();
		final String adID = xmlHandler.getADID(context);
		
		// Add opt out 
		boolean optOutTemp = false;
		if(adID.equals("00000000000000000000000000000000")) {
			optOutTemp = true;
		}
		final boolean optOut = optOutTemp;
		Log.d("macro", "opt out: "+optOut);
		 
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
	    	Matcher matcher = percentagePattern.matcher(adjxml);
	    
		    while (matcher.find()) {
	    	
	    		Log.d("macro", "found: "+matcher.group(1));
	    		
	    		String repString = map.get(matcher.group(1));
	    		if (repString != null)
	    			matcher.appendReplacement(sb, repString);
		    }
		    
	    	matcher.appendTail(sb);
			
	    } catch(Exception ex) {}
	    
	    return sb.toString();
	}
	
	
	
	protected static String getAdjxmlfile() {
		return adjxmlFile;
	}
	
	/**
	 * Synchronized per instance, yet adjxmlFile is static, so it holds the XML of whichever
	 * handler ran last; each call parses its own XML.
	 */
	protected final synchronized AdRootAndAdjxml<T> updateByURL(Class<? extends T> rootType, Context context, String httpURL) throws Exception
	{   
		HttpURLConnection conn = null;
        String myString;
        String concatResult = "";

		try{
			conn = Commons.getConnection(context, httpURL);
	        BufferedReader dis = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        // Lines are joined with no separator, so "<a>\n<b/>" reads as "<a><b/>"; this leaves
	        // markup intact but joins text that spanned lines.
	        while((myString = dis.readLine())!=null)
	        	concatResult += myString;
	        
	        String adjxml = adIDReplacementMacro(context, concatResult);
	        // Set before parsing, so it holds the text even when parsing then fails.
	        adjxmlFile = adjxml;
	        
	        AdRootAndAdjxml<T> result = updateByInputStream(rootType, context, adjxml);
	        
	        return result;
		}			
		catch (Exception err)
		{
			// The error is logged and rethrown, so callers still see the original exception.
			Config.LogDebug("SimpleBasedHandler", "XML Empty or Format not Correct: " + err);
			throw err;
		}
		finally {
			// conn stays null if getConnection throws; the original exception then goes on.
			if (conn != null)
				conn.disconnect();
			Config.LogDebug("SimpleBasedHandler", "Connection Disconnected");
		}
	}
	
	
	
	
	protected final synchronized AdRootAndAdjxml updateByInputStream(Class<? extends T> rootType, Context context, String adjxml) throws Exception 
	{

			Serializer serializer;
			
			serializer = new Persister();
			
			// The third argument false turns off strict mode, so elements and attributes without a
			// matching field are ignored rather than failing the read.
			final AdRootAndAdjxml storage = new AdRootAndAdjxml<>(adjxml, serializer.read(rootType, adjxml, false));
	        
	        return storage;
	}
	
	/**
	 * Returns the MAC of the named interface as lowercase colon-separated hex; bytes 0x0A,0x1B
	 * give "0A:1B:", then "0A:1B", then "0a:1b". With a null name every interface is visited and
	 * the last one's address wins, and no match gives "".
	 */
	public static String getMACAddress(String interfaceName) {
	    try {
	    	String macaddress = "";
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            // An interface without a hardware address ends the search at once with "", even if
	            // later interfaces have one.
	            if (mac==null) return "";
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            macaddress = buf.toString();
	            macaddress = macaddress.toLowerCase();
	        }
	        return macaddress;
	    } catch (Exception ex) { } // for now eat exceptions
	    // Reached only when an exception was caught above.
	    return "getMACAddressError";
	  }
}
