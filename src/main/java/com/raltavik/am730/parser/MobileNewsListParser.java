package com.raltavik.am730.parser;

import android.net.Uri;

import com.raltavik.am730.BaseApplication;
import com.raltavik.am730.Commons;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Downloads the mobile news list from the address Commons supplies and maps each CPDate entry to
 * an object whose date strings can be turned into Date values. The fetch goes through
 * parseFromUri, which sets five-second timeouts and retries once after a socket timeout. Entries
 * are matched and ordered by their CPubDate text.
 */
public class MobileNewsListParser extends BaseParser<MobileNewsListParser.NewsList> {
	@Override
	public NewsList parse() throws Exception {
		return super.parseFromUri(BaseApplication.getContext(), NewsList.class, Uri.parse(Commons.getMobileNewsListURL()));
	}
	
	@Root(name = "NewsList", strict = false)
	public static class NewsList implements Serializable {
		@ElementList(entry = "CPDate", inline = true, required = false)
		public ArrayList<CPDate> items = new ArrayList<MobileNewsListParser.NewsList.CPDate>();
		
		@Root(strict = false)
		public static class CPDate implements Serializable, Comparable<CPDate> {
			public static final String DATE_FORMAT_PATH = "yyyyMMdd";
			/**
			 * The hour is read on a 24-hour clock.
			 */
			public static final String LAST_MOD_DATE_FORMAT_PATH = "yyyy-MM-dd HH:mm:ss";
			
			@Element
			public String CPubDate;
			
			@Element
			public String CPubPage;
			
			@Element
			public String CIssueName;
			
			@Element
			public String CZipText;
			
			@Element
			public String CZipColumn;
			
			@Element
			public String CZipPhoto1;
			
			@Element
			public String CZipPhoto2;
			
			@Element
			public String CZipNewspaper1;
			
			@Element
			public String CZipNewspaper2;
			
			@Element
			public String CLastModify;
			
			public Date getCPubDate() {
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATH);
				Date cpDate = null;
				try {
					// Only the first eight characters are parsed, so any suffix after the date is
					// ignored; a shorter string throws StringIndexOutOfBoundsException, which is
					// not caught here.
					cpDate = mSimpleDateFormat.parse(CPubDate.substring(0, DATE_FORMAT_PATH.length()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return cpDate;
			}
			
			public Date getLastModifiy() {
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(LAST_MOD_DATE_FORMAT_PATH);
				Date lastMod = null;
				try {
					// Returns null after printing the stack trace when the text does not fit the
					// pattern.
					lastMod = mSimpleDateFormat.parse(CLastModify);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return lastMod;
			}
			
			@Override
			public boolean equals(Object o) {
				// Two entries are equal when their CPubDate strings match, whatever their other
				// fields hold; any other object falls back to identity.
				if (o instanceof CPDate) {
					CPDate cpDate = (CPDate) o;
					return CPubDate.equals(cpDate.CPubDate);
				}
				else {
					return super.equals(o);
				}
			}
			
			@Override
			public int compareTo(CPDate another) {
				int ret = 0;
				try {
					int result = Integer.valueOf(another.CPubDate);
					int current = Integer.valueOf(CPubDate);
					// Orders by the numeric value of CPubDate, e.g. 20 against 15 gives 5, so this
					// entry sorts after the other.
					ret = current - result;
				} catch (Exception e) {
					// Null or non-numeric values end up here, and the pair then compares as equal.
					e.printStackTrace();
				}
				return ret;
			}
		}
	}
}
