/*
 * Fetches a column title list and maps each Col entry under the ColTitle root to a Column record
 * of plain strings plus an integer page count. All Column elements are required, so a missing
 * child aborts the read.
 */
package com.raltavik.am730.parser;

import android.net.Uri;

import com.raltavik.am730.BaseApplication;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class MobileNewsTitleParser extends BaseParser<MobileNewsTitleParser.ColTitle>{
	@Override
	public ColTitle parse() throws Exception {
		// The download runs on the calling thread; the timeouts and the single retry come from
		// parseFromUri.
		return super.parseFromUri(BaseApplication.getContext(), ColTitle.class,
				Uri.parse("http://apps.news.example/page_xml/getMobileNewsSection.asp"));
	}
	
	@Root(name = "ColTitle", strict = false)
	public static class ColTitle implements Serializable {
		private static final long serialVersionUID = -6237482250619936102L;

		@Root(name = "Col", strict = false)
		public static class Column implements Serializable {
			private static final long serialVersionUID = -5935739269873215000L;
	
			@Element
			public String CTitle;
			
			@Element
			public String CSec;
			
			@Element
			public String CPubDate;
			
			@Element
			public String CNewsPageS;
			
			@Element
			public String CNewsPageM;
			
			@Element
			public String CNewsPageL;
			
			@Element
			public String CThumb;
			
			@Element
			public String CThumb1;
			
			@Element
			public int NPage;
			
			@Element
			public String SecName;
			
			/**
			 * Kept as raw text; no conversion to a boolean is done here.
			 */
			@Element
			public String isAD;
		}
		
		/**
		 * The root holds the inline list of Col entries.
		 */
		@ElementList(entry = "Col", inline = true)
		public ArrayList<Column> items = new ArrayList<MobileNewsTitleParser.ColTitle.Column>();
	}
}
