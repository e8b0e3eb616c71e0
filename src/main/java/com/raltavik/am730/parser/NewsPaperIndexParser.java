/*
 * Maps a News document read from a caller-supplied stream into a list of page index entries, each
 * naming a section and page number with an optional logo.
 */
package com.raltavik.am730.parser;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class NewsPaperIndexParser extends BaseParser<NewsPaperIndexParser.News> {

	@Override
	public News parse() throws Exception {
		// Always throws; the data comes only from a stream given to the overload below.
		throw new Exception("");
	}
	
	public News parse(InputStream is) throws Exception {
		return super.parserFromStream(News.class, is);
	}
	
	@Root(name = "News", strict = false)
	public static class News implements Serializable {
		@Root(strict = false)
		public static class NewsIndex implements Serializable {
			@Element
			public String PageSec;
			
			@Element
			public int PageNo;
			
			@Element(required = false)
			public String PageLogo;
			
		}
		
		/**
		 * Optional, so a document with no NewsIndex entries yields the empty list set here.
		 */
		@ElementList(entry = "NewsIndex", inline = true, required = false)
		public ArrayList<NewsIndex> newsIndexes = new ArrayList<NewsPaperIndexParser.News.NewsIndex>();
	}
	
}
