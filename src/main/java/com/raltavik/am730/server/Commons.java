/*
 * Holds the JSON server's base address and list file names, writes objects to JSON files, and
 * builds the paths of the offline downloads. Text edition files go under offline_news in the app's
 * internal files folder, and paper edition files go under offline_flip. Subfolders sit below each
 * of these for icons, author logos, list thumbnails, thumbnails and originals. Each getter creates
 * the folders on its way when it is called, so a returned path's parent exists before anything is
 * written to it.
 */
package com.raltavik.am730.server;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.raltavik.am730.fragments.SplashFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The JSON server's base address and list names, and the offline folders that the settings
 * screen's download fills: one for the text edition, one for the paper edition.
 */
public class Commons {

	/** Follows the news server setting, am730.server. */
	public static String baseLink = com.raltavik.am730.Commons.getServerURL("http://apps.news.example/json/");
	/**
	 * The names of the date list and paper list files.
	 */
	public static final String DateListName = "datelist.json";
	public static final String FlipListName = "fliplist.json";

	/**
	 * Deletion is left to SplashFragment's recursive delete.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		SplashFragment.deleteFileRecursive(fileOrDirectory);
	}

	/** The file name at the end of a download URL. */
	public static String FromJSONurlToFilename(String url) {
		// The query is not part of the path, so ".../news/0301.json?v=2" gives "0301.json".
		return Uri.parse(url).getLastPathSegment();
	}

	/**
	 * Writes the object as UTF-8 JSON, serialised as classOfObject, and replaces any earlier
	 * content of the file. The writer is closed even when Gson fails, and an IOException from
	 * opening, writing or closing reaches the caller.
	 */
	public static void writeToJSONFile(Context context, Object object, File file, Class<?> classOfObject) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			new Gson().toJson(object, classOfObject, writer);
		} finally {
			writer.close();
		}
	}

	private static File folder(File parent, String name) {
		File folder = new File(parent, name);
		// The mkdirs result is ignored, so a folder that already exists is fine. A folder that
		// could not be made shows up only when a file in it is opened.
		folder.mkdirs();
		return folder;
	}

	public static File getUserLocalStorageOfflineNewsDirectory(Context context) {
		// The folder is in internal storage, which is private to the app.
		return folder(context.getFilesDir(), "offline_news");
	}

	public static File getUserLocalStorageOfflineNewsByFileName(Context context, String filename) {
		return new File(getUserLocalStorageOfflineNewsDirectory(context), filename);
	}

	public static File getUserLocalStorageOfflineNewsIconByFilename(Context context, String filename) {
		// A file name that repeats in the icon folder refers to the same file as before.
		return new File(folder(getUserLocalStorageOfflineNewsDirectory(context), "icon"), filename);
	}

	public static File getUserLocalStorageOfflineNewsAuthorLogoByFilename(Context context, String filename) {
		return new File(folder(getUserLocalStorageOfflineNewsDirectory(context), "author_logo"), filename);
	}

	public static File getUserLocalStorageOfflineNewsListThumbByFilename(Context context, String filename) {
		return new File(folder(getUserLocalStorageOfflineNewsDirectory(context), "list_thumb"), filename);
	}

	public static File getUserLocalStorageOfflineNewsThumbByFilename(Context context, String filename) {
		return new File(folder(getUserLocalStorageOfflineNewsDirectory(context), "thumb"), filename);
	}

	public static File getUserLocalStorageOfflineNewsOriginalByFileName(Context context, String filename) {
		return new File(folder(getUserLocalStorageOfflineNewsDirectory(context), "original"), filename);
	}

	public static File getUserLocalStorageOfflineFlipDirectory(Context context) {
		return folder(context.getFilesDir(), "offline_flip");
	}

	public static File getUserLocalStorageOfflineFlipByFilename(Context context, String filename) {
		return new File(getUserLocalStorageOfflineFlipDirectory(context), filename);
	}

	public static File getUserLocalStorageOfflineFlipThumbByFilename(Context context, String filename) {
		// The paper edition keeps only thumbnails and originals.
		return new File(folder(getUserLocalStorageOfflineFlipDirectory(context), "thumb"), filename);
	}

	public static File getUserLocalStorageOfflineFlipOriginalByFilename(Context context, String filename) {
		return new File(folder(getUserLocalStorageOfflineFlipDirectory(context), "original"), filename);
	}
}
