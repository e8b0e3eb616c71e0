/*
 * One date's listing: its sections plus the page_thumb, page_large and page_titles lists. ttlpage
 * is kept as a string.
 */
package com.raltavik.json;

import java.util.List;

public class FlipNewsListJSON {

	public String date;
	public String lastUpdate;
	public String ttlpage;
	public List<DateListJSON.DateObj.Sections> sections;
	public List<String> page_thumb;
	public List<String> page_large;
	public List<String> page_titles;
	
}
