package com.raltavik.am730.parser;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The Abstract class for parsing website xml.
 * 
 * @param <V>the Root Element Class of the parsing xml. 
 * Must be registered with @{link org.simpleframework.xml.Root}.
 * 
 */
public abstract class BaseParser<V extends Serializable> {

	/**
	 * Fetches and parses the root element for this parser; subclasses that need an input stream
	 * instead throw here.
	 */
	public abstract V parse() throws Exception;
	
	/**
	 * Retries exactly once, and only on SocketTimeoutException; any other failure, or a second
	 * timeout, propagates to the caller.
	 */
	protected final V parseFromUri(Context context, Class<? extends V> root, Uri uri) throws Exception {
		V v;
		try {
			v = parseFromUriPrivate(context, root, uri);
		} catch (SocketTimeoutException e) {
			// on a timeout, retry once after two seconds
			Thread.sleep(2000);
			v = parseFromUriPrivate(context, root, uri);
		}
		return v;
	}
	
	/**
	 * The connection is always disconnected in finally, so the whole document is read inside the
	 * try before it returns.
	 */
	private V parseFromUriPrivate(Context context, Class<? extends V> root, Uri uri) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
		try {
			// Read and connect timeouts of five seconds each; hitting either throws
			// SocketTimeoutException, which triggers the single retry.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			return parserFromStream(root, conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
	
	protected V parserFromStream(Class<? extends V> root, InputStream is) throws Exception {
		// A new Persister is built per call, so no serializer state is shared between parses.
		Serializer mSerializer = new Persister();
		return mSerializer.read(root, is);
	}
}
