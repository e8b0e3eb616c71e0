/*
 * Supplies a BitmapProvider's bitmap from a URL, caching the downloaded bytes in a folder.
 * getBitmap passes the width given at construction to getBitmapOptizmed. getInputStream returns
 * the cached file when present; otherwise it downloads into a temporary file, renames it to the
 * cache name and returns a stream on it, or returns the network stream directly when no cache
 * folder exists.
 */
package com.raltavik.commons.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class URLCacheBitmapProvider extends BitmapProvider {

	private final String mURL;
	private final File mCacheDir;
	private final int mKnownWidth;
	protected final Context mContext;
	
	public URLCacheBitmapProvider(Context context,String url,File cacheDir,int imageWidth){
		mURL=url;
		this.mContext=context;
		mCacheDir=cacheDir;
		mKnownWidth=imageWidth;
	}
	
	@Override
	public Bitmap getBitmap(BitmapFactory.Options opts, ScaleMode mode, int targetWidth) throws IOException {
		return this.getBitmapOptizmed(opts, mode, targetWidth, mKnownWidth);
	}
	
	public File getCacheFile(){
		// The name comes from the URL's hashCode, so two URLs with equal hashes share one file.
		return new File(mCacheDir, String.format("%d.cache", mURL.hashCode()));
	}

	private final Random mRandom=new Random();
	
	@Override
	protected InputStream getInputStream() throws IOException {
		URL url = new URL(mURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream imageSrcIS = null;
		try {
			File fileDest = null;
			if (mCacheDir != null && mCacheDir.exists()) {
				fileDest = getCacheFile();
				if (fileDest.exists()) {
					// For a cache hit imageSrcIS is still null, so the finally block disconnects
					// the connection.
					return (new FileInputStream(fileDest));
				}
			}

			imageSrcIS = new BufferedInputStream(conn.getInputStream());
			if (fileDest != null) {
				if (mCacheDir.exists()) {
					// 先写入临时文件
					File downlaodingFile = new File(mCacheDir, String.format("%d.downloading", mRandom.nextLong()));
					FileOutputStream fos = new FileOutputStream(downlaodingFile);
					try {
						int av = imageSrcIS.available();
						if (av <= 0)
							av = 8 * 1024;
						long total = 0L;
						byte[] buf = new byte[av];
						int thisRead = 0;
						while ((thisRead = imageSrcIS.read(buf)) > 0) {
							fos.write(buf, 0, thisRead);
							total += thisRead;
						}
						fos.flush();
						fos.close();
						// Renaming only after a complete write means a cache file never holds a
						// partial download.
						downlaodingFile.renameTo(fileDest);
					} catch (Exception ex) {
						fos.close();
						if (downlaodingFile != null && downlaodingFile.exists()) {
							downlaodingFile.delete();
						}
						// The rethrown exception reaches the outer catch, which logs it, and the
						// method returns null.
						throw ex;
					} finally {
						imageSrcIS.close();
					}
					imageSrcIS = new FileInputStream(fileDest);
				}
			}

			return imageSrcIS;

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Without a cache folder the network stream itself is returned, and the caller's
			// close releases the connection.
			if (conn != null && !(imageSrcIS instanceof BufferedInputStream)) {
				conn.disconnect();
			}
		}
		return null;
	}

}
