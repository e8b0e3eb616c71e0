package com.privevan.ad;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP GET helpers of the ad module's tasks.
 */
class BaseNetworkManager {

	/**
	 * Milliseconds, applied to connecting and to reading separately.
	 */
	private static final int TIMEOUT = 10000;

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	/** The response body as UTF-8 text, or null when the request fails. */
	static String getStringFromHttpGet(String url) {
		try {
			InputStream is = getInputStreamFromHttpGet(url);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((count = is.read(buffer)) > 0)
					bos.write(buffer, 0, count);
				return bos.toString("UTF-8");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Configure.Error("HTTP GET failed: " + url);
			return null;
		}
	}

	static InputStream getInputStreamFromHttpGet(String url) throws Exception {
		HttpURLConnection connection = open(url);
		// Any status other than 200, other 2xx codes included, is treated as a failure.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("HTTP " + connection.getResponseCode());
		// The caller owns this stream and must close it.
		return connection.getInputStream();
	}

	/** Sends a GET whose answer is not needed; true when the server took it. */
	static boolean httpGet(String url) {
		try {
			HttpURLConnection connection = open(url);
			try {
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				// The body is never read, so the connection is released here.
				connection.disconnect();
			}
		} catch (Exception e) {
			Configure.Error("HTTP GET failed: " + url);
			return false;
		}
	}
}
