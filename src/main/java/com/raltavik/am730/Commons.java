/*
 * Gathers static helpers that share no state beyond files. The server setting rewrites URLs, and
 * cache paths are built per publication date under the external cache, falling back to the
 * internal cache. readObject and writeObject store the preload result and the date list with Java
 * serialization. The remaining helpers read the processor count, the memory class and the screen
 * density.
 */
package com.raltavik.am730;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.am730.parser.PreloadResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The program's shared helpers: thread counts, the per-date cache folder and its fixed file names,
 * the saved preload result, the stored date list, heap and screen checks, and the server address.
 */
public class Commons {

	/**
	 * The one setting for the news server: a base such as "http://127.0.0.1:8730" that takes the
	 * place of the scheme, host and port of every server URL. Unset, the hosts the code names stay.
	 */
	public static final String SERVER_SETTING = "am730.server";

	private static final String MOBILE_NEWS_LIST_URL = "http://apps.news.example/page_xml/getMobileNewsList.asp";
	private static final String PRELOAD_FILE = "preload";
	private static final String DATE_LIST_FILE = "date_list";

	public static String getServerURL(String url) {
		String base = System.getProperty(SERVER_SETTING);
		if (base == null || base.length() == 0)
			return url;
		URI uri = URI.create(url);
		return base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
	}

	public static String getMobileNewsListURL() {
		return getServerURL(MOBILE_NEWS_LIST_URL);
	}

	public static int getOptimizedThreadCount() {
		return Runtime.getRuntime().availableProcessors() + 1;
	}

	public static int getConservativeThreadCount() {
		// With 4 processors this gives 2, while the optimized count gives 5; the max keeps a
		// single-processor device at 1 rather than 0.
		return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
	}

	public static File getCacheFolderByCPubDate(Context context, CPDate cpDate) {
		// getExternalCacheDir returns null when external storage is unavailable, hence the
		// internal fallback; mkdirs does no harm when the folder already exists.
		File base = context.getExternalCacheDir();
		if (base == null)
			base = context.getCacheDir();
		File folder = new File(base, cpDate.CPubDate);
		folder.mkdirs();
		return folder;
	}

	public static File getImageFileByPath(File cacheFolder) {
		return new File(cacheFolder, "cover_image");
	}

	public static File getPaperZipFileByPath(File cacheFolder) {
		return new File(cacheFolder, "paper_full.zip");
	}

	public static File getPaperThumbnailZipFileByPath(File cacheFolder) {
		return new File(cacheFolder, "paper_thumb.zip");
	}

	public static File getPreloadFileByPath(File cacheFolder) {
		return new File(cacheFolder, PRELOAD_FILE);
	}

	public static PreloadResult getPreloadResultByPath(File cacheFolder) {
		return (PreloadResult) readObject(getPreloadFileByPath(cacheFolder));
	}

	public static void savePreloadResultByDate(Context context, PreloadResult result) throws Exception {
		// The folder comes from the result's own todayFiles date, so the file lands beside that
		// day's other cached files.
		writeObject(getPreloadFileByPath(getCacheFolderByCPubDate(context, result.todayFiles)), result);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<CPDate> getDateList(Context context) {
		return (ArrayList<CPDate>) readObject(new File(context.getFilesDir(), DATE_LIST_FILE));
	}

	public static void setDateList(Context context, ArrayList<CPDate> dateList) {
		try {
			writeObject(new File(context.getFilesDir(), DATE_LIST_FILE), dateList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static File getInHouseAdPath(Context context) {
		return new File(context.getFilesDir(), "inhouse_ad");
	}

	public static File getColumnThumbnailzipPath(Context context) {
		return new File(context.getFilesDir(), "column_logo.zip");
	}

	public static String getDisplayedStringShort(Date date) {
		// A new formatter is made on each call; 5 March gives "5/3".
		return new SimpleDateFormat("d/M").format(date);
	}

	/** The app's heap on this device, from its memory class. */
	public static int getHeapSizeInBytes(Context context) {
		// The memory class is in megabytes, so 48 gives 50331648 bytes.
		return getMemoryClass(context) * 1024 * 1024;
	}

	/**
	 * Below 32 MB counts as small, and 64 MB and above allows HD.
	 */
	public static boolean isSmallHeap(Context context) {
		return getMemoryClass(context) < 32;
	}

	public static boolean isHeapSizeAllowHD(Context context) {
		return getMemoryClass(context) >= 64;
	}

	private static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static boolean isLowDensityScreen(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_MEDIUM;
	}

	/** The object serialized in the file; null when there is none or it can't be read. */
	public static Object readObject(File file) {
		// A missing file, unreadable data and a class mismatch all give null, so callers must
		// handle null rather than catch an exception.
		if (!file.exists())
			return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static void writeObject(File file, Object object) throws Exception {
		// Overwrites any existing file and lets failures reach the caller, unlike setDateList,
		// which only logs them.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
		try {
			oos.writeObject(object);
		} finally {
			oos.close();
		}
	}
}
