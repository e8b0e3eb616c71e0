/*
 * Maps a category XML document onto plain objects through Simple XML: CategoryCompact reads just
 * the root attributes, while Category adds the inline list of news items, each with optional
 * nested images. Callers must supply the stream, since the no-argument parse always throws; no
 * network access happens here.
 */
package com.raltavik.am730.parser;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The parser for parsing a news category content.
 */
public class CategoryContentParser extends BaseParser<CategoryContentParser.CategoryCompact>{

	@Override
	public Category parse() throws Exception {
		// Always fails: the content is only reachable by passing a stream to one of the overloads
		// below.
		throw new Exception("Parameters needed");
	}
	
	public CategoryCompact parse(InputStream inputStream) throws Exception {
		return parserFromStream(CategoryCompact.class, inputStream);
	}
	
	public Category parseWithContent(InputStream inputStream) throws Exception {
		// The cast only narrows the declared type, since the Persister builds the class it is
		// given.
		return (Category) parserFromStream(Category.class, inputStream);
	}
	
	@Root(name = "category", strict = false)
	public static class CategoryCompact implements Serializable {
		public static final String DATE_FORMAT_PATH = "yyyyMMdd";
		@Attribute
		public String color;
		
		@Attribute
		public String date;
		
		@Attribute
		public String id;
		
		@Attribute
		public String name;
		
		@Attribute
		public int showad;
		
		/**
		 * Not annotated, so parsing never fills it; it stays null until other code sets it.
		 */
		public String zipPath;

		public int getColor() throws Exception {
			// Color.parseColor throws IllegalArgumentException for text it cannot read as a
			// colour.
			return Color.parseColor(color);
		}
		
		public boolean getShowAd() {
			return showad > 0;
		}
		
		public Drawable getColorDrawable() throws Exception {
			final int color = getColor();
			// Both gradient stops hold the same colour, so the drawable paints a solid fill.
			int[] colors = new int[] {color, color};
			GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			return colorDrawable;
		}
		
		public Date getDate() {
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATH);
			Date cpDate = null;
			try {
				// On a malformed date the stack trace is printed and null is returned, so callers
				// must handle null.
				cpDate = mSimpleDateFormat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return cpDate;
		}
	}

	public static class Category extends CategoryCompact {
		/**
		 * Inline entries sit directly under the root; since the list is optional, a category with
		 * no items keeps the empty list set here.
		 */
		@ElementList(entry = "news_content", inline = true, required = false)
		public ArrayList<NewsContent> newsContents = new ArrayList<CategoryContentParser.Category.NewsContent>();
		
		@Root(strict = false)
		public static class NewsContent implements Serializable {
			
			@Attribute
			public String id;
			
			@Element(required = false)
			public String short_summary = "";
			
			@Element(required = false)
			public String detail = "";
			
			/**
			 * The only required child: an item without a title makes the whole read fail.
			 */
			@Element
			public String title;
			
			@Element(required = false)
			public String logo;
			
			@Element(required = false)
			public String article_url;
			
			@Element(required = false)
			public String thumbnail = "";
		
			/**
			 * Not inline, so the image entries are read from inside a wrapping images element.
			 */
			@ElementList(required = false)
			public ArrayList<Image> images = new ArrayList<CategoryContentParser.Category.NewsContent.Image>();
			
			@Element(required = false)
			public int advertorial;
			
			@Element(required = false)
			public int page_number;
			
			public boolean getAdvertorial() {
				return advertorial > 0;
			}
	
			@Root(name = "image", strict = false)
			public static class Image implements Serializable {
				@Attribute
				public String url;
				
				@Attribute(required = false)
				public String caption;
				
			}
		}
		
	}
}
