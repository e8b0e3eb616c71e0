/*
 * Fetches the app's remote resources over HTTP and turns them into objects, text or files. Every
 * request starts in httpConnectionFactory, which opens a URLConnection with a User-Agent built
 * from the device and the app's version name. The body is then parsed as JSON by Gson into the
 * caller's class, read as ASCII text, or copied byte for byte to a file. The JSON path runs
 * through one private overload, which can first rewrite raw line breaks as backslash-n through
 * EscapingLineFeedReader. Date fields are read by DateTimeDeserlizer. Nothing is shared between
 * calls: each call builds its own connection and its own Gson.
 */
package com.raltavik.am730.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EndPoints {
	
	/**
	 * Returns true when either the mobile or the Wi-Fi NetworkInfo reports connected; a null
	 * NetworkInfo counts as not connected.
	 */
	public static boolean isDataAvailable(Context ctx){
		
		ConnectivityManager conxMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if((mobileNwInfo != null && mobileNwInfo.isConnected())
			|| (wifiNwInfo != null && wifiNwInfo.isConnected()))
			return true;
		
		return false;
	}
	
	public static <T> T parseTempURLByFileNameWithClass(Context context, String fileName, Class<T> classOfT) throws IOException{
		
		// The file name is joined to Commons.baseLink by plain string concatenation, with no
		// encoding and no separator added.
		return parseURIWithClass(context, Uri.parse(Commons.baseLink + fileName), classOfT);
	}
	
	public static <T> T parseURIWithClassEscapingLineFeed(Context context, Uri uri, Class<T> classOfT) throws IOException{
		return parseURIWithClass(context, uri, classOfT, true);
	}
	
	public static <T> T parseURIWithClass(Context context, Uri uri, Class<T> classOfT) throws IOException{
		return parseURIWithClass(context, uri, classOfT, false);
	}
	
	@SuppressWarnings("resource")
	private static <T> T parseURIWithClass(Context context, Uri uri, Class<T> classOfT, boolean escapingLinefeed) throws IOException{
		
		T toReturn = null;
		URLConnection connection = httpConnectionFactory(context, uri);
		InputStream is = resolveInputStream(connection);
		
		if(is != null){
			try{
				
				Reader reader;
				
				if(escapingLinefeed){
					
					reader = new EscapingLineFeedReader(is);	
				}else{
					
					reader = new InputStreamReader(is);
				}
				
				// A fresh Gson carrying the Date adapter is built on every call.
				toReturn = buildGson().fromJson(reader, classOfT);
				
			}finally{
				is.close();
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Returns null unless the Content-Type header equals exactly "text/plain"; a header such as
	 * "text/plain; charset=utf-8" does not match, so no body is read.
	 */
	public static String parseURIAsString(Context context, Uri uri) throws IOException{
		
		String toReturn = null;
		URLConnection connection = httpConnectionFactory(context, uri);
		
		connection.connect();
		
		if("text/plain".equals(connection.getContentType())){
		
			InputStream is = connection.getInputStream();
			
			if (is != null) {
				try {
					StringBuffer sb = new StringBuffer();
					// available() only sizes the chunk buffer, with a 1024-byte floor; a reported
					// 0 gives 1024 bytes, a reported 4096 gives 4096.
					int bufferSize = is.available();
					if (bufferSize < 1024)
						bufferSize = 1024;
					final byte tempBuffer[] = new byte[bufferSize];
					int numread = 0;
					
					// Each chunk is decoded as ASCII on its own, and read returning -1 at end of
					// stream ends the loop.
					while ((numread = is.read(tempBuffer, 0, tempBuffer.length)) > 0) 
						sb.append(new String(tempBuffer, 0, numread, "ascii"));
					
					toReturn = sb.toString();
				} finally {
					is.close();
				}
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Reads the whole stream at construction and rejoins its lines with a literal backslash-n, so
	 * raw line breaks no longer sit inside JSON strings.
	 */
	public static class EscapingLineFeedReader extends BufferedReader{

		/**
		 * The whole stream is buffered in memory here; the caller's InputStream is left open, and
		 * parseURIWithClass closes it.
		 */
		public EscapingLineFeedReader(InputStream inputStream) throws IOException {
			super(buildReader(inputStream));
		}
		
		private static StringReader buildReader(InputStream inputStream) throws IOException{
			
			StringBuffer sb = new StringBuffer();
			InputStreamReader isReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(isReader);
			String string;
			boolean firstTime = true;
			
			// readLine drops the terminators, so "a\nb" becomes a, a backslash-n sequence, then b.
			// An empty stream gives an empty reader.
			while ((string = bufferedReader.readLine()) != null){
				
				if(!firstTime){
					
					// The separator goes before every line except the first, so "a\n" yields just
					// "a"; since readLine also splits on \r and \r\n, those terminators become one
					// backslash-n each too.
					sb.append("\\n");
				}
				
				sb.append(string);
				firstTime = false;
			}
			
			return new StringReader(sb.toString());
		}
	}
	
	private static Gson buildGson(){
		GsonBuilder builder = new GsonBuilder();
		// Every java.util.Date field in the target class is routed through DateTimeDeserlizer.
		builder.registerTypeAdapter(Date.class, new DateTimeDeserlizer());
		return builder.create();
	}
	
	public static class DateTimeDeserlizer implements JsonDeserializer<Date>{
		
		/**
		 * SimpleDateFormat keeps internal state; each buildGson call makes its own deserializer,
		 * so one instance serves a single parse.
		 */
		private final SimpleDateFormat serverDateFormatter;
		
		public DateTimeDeserlizer() {
			serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Values are read as year-month-day and 24-hour time in Hong Kong local time and
			// become absolute Date instants.
			serverDateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
		}

		@Override
		public Date deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			
			Date toReturn = null;
			
			String value = json.getAsString();
			
			try{
				// A string the pattern cannot parse is caught, so that Date field is left null
				// rather than failing the whole parse.
				toReturn = serverDateFormatter.parse(value);
			}catch (Exception e) { }
			
			return toReturn;
		}
	}
	
	/**
	 * Returns the connection without connecting it; callers connect either explicitly or through
	 * getInputStream.
	 */
	public static URLConnection httpConnectionFactory(Context context, Uri uri) throws IOException{
		
		URLConnection connection = new URL(uri.toString()).openConnection();
		// Only the connect timeout is set, in milliseconds, so 200 seconds; no read timeout is
		// set.
		connection.setConnectTimeout(200000);
		
		// Used in the User-Agent when the package lookup below throws.
		String versionName = "1.0.0";
		
		try {
			
			PackageInfo pkInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pkInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) { }
		
		// Produces e.g. "Mozilla/5.0 (Linux; U; Android <release>; en; <model> Build/<display>)
		// am730/<versionName>".
		String userAgent = String.format("Mozilla/5.0 (Linux; U; Android %s; %s; %s Build/%s) %s/%s", 
				 Build.VERSION.RELEASE,
				 Locale.getDefault().getLanguage(),
				 Build.MODEL,
				 Build.DISPLAY,
				 "am730",
				 versionName);
		
		connection.setRequestProperty("User-Agent", userAgent);
		
		return connection;
	}
	
	public static InputStream resolveInputStream(URLConnection connection) throws IOException{
		
		// getInputStream connects if needed; for HTTP connections an error status surfaces here as
		// an IOException.
		return connection.getInputStream();
	}
	
	/**
	 * Copies the raw response bytes into outFile, replacing any earlier content.
	 */
	public static void downloadFileFromURL(Context context, String url, File outFile) throws IOException{
		
		Log.d("hihi", "byebye - downloadFileFromURL:" + url);
		
		URLConnection conn = httpConnectionFactory(context, Uri.parse(url));
		conn.connect();
		
		InputStream is = conn.getInputStream();
		
		if(is != null){
		
			// The output file is opened only after the input stream was obtained, so a failed
			// connection leaves an existing outFile untouched.
			FileOutputStream fileOutput = new FileOutputStream(outFile);

			try {
				
				int bufferSize = is.available();
				if (bufferSize < 1024)
					bufferSize = 1024;
				final byte tempBuffer[] = new byte[bufferSize];
				int numread = 0;
				
				while ((numread = is.read(tempBuffer, 0, tempBuffer.length)) > 0)
					fileOutput.write(tempBuffer, 0, numread);
				
			} finally {
				is.close();
				fileOutput.close();
			}
		}
	}
}
