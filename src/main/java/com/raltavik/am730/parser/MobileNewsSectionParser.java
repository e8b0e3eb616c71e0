/*
 * Fetches the news section list from a fixed address and maps each Sec entry to a Section whose
 * colour text can be turned into a colour int or a solid drawable. Every Section element is
 * required, so one missing child makes the whole read throw.
 */
package com.raltavik.am730.parser;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import com.raltavik.am730.BaseApplication;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class MobileNewsSectionParser extends BaseParser<MobileNewsSectionParser.Sections> {

	@Override
	public Sections parse() throws Exception {
		// Goes through parseFromUri, which applies five-second timeouts and retries once after a
		// socket timeout.
		return super.parseFromUri(BaseApplication.getContext(), Sections.class, Uri.parse("http://apps.news.example/page_xml/getMobileNewsSection.asp"));
	}
	
	@Root(name = "NewsSection", strict = false)
	public static class Sections implements Serializable {
		private static final long serialVersionUID = 1505701211857223490L;

		@Root(name = "Sec", strict = false)
		public static class Section implements Serializable {
			private static final long serialVersionUID = 5853602067164316110L;

			@Element
			public String SecName;
			
			@Element
			public String SecColor;
			
			@Element
			public String SecFont;
			
			@Element
			public String SecDate;
			
			@Element
			public String SecURL;
			
			@Element
			public String SecQStr;
			
			@Element
			public String SecLastUpdate;
			
			@Element
			public String SecAd;
			
			@Element
			public String SecOffline;
			
			@Element
			public String SecOrder;
			
			@Element
			public String SecLogo1;
			
			@Element
			public String SecLogo2;
			
			public int getColor() throws Exception {
				// Throws IllegalArgumentException when SecColor is not a colour the platform can
				// parse.
				return Color.parseColor(SecColor);
			}
			
			public Drawable getColorDrawable() throws Exception {
				final int color = getColor();
				// The same colour at both ends gives a flat fill rather than a visible gradient.
				int[] colors = new int[] {color, color};
				GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				return colorDrawable;
			}
		}
		
		/**
		 * Inline, so Sec entries are direct children of the root element.
		 */
		@ElementList(entry = "Sec", inline = true)
		public ArrayList<Section> items = new ArrayList<MobileNewsSectionParser.Sections.Section>();
	}
	 
}
