/*
 * Serializable model of one content section: IDs, name, images, date and its articles. Each
 * Article keeps its flags, such as showAds and isAdvertorial, as strings. It also has an optional
 * Column block and a list of Image thumb/large/caption entries. HeaderCreation fills only
 * articleID, with "header", and title, with the section's name.
 */
package com.raltavik.json;

import java.io.Serializable;
import java.util.List;

public class ContentJSON implements Serializable {

	public String sectionID;
	public String sectionName;
	public String sectionImage;
	public String sectionImageOnOff;
	public String date;
	public List<ContentJSON.Article> articleItems;

	public static class Article implements Serializable{

		public static Article HeaderCreation(
				DateListJSON.DateObj.Sections section) {
			Article tmpHeader = new Article();
			tmpHeader.articleID = "header";
			tmpHeader.title = section.name;

			return tmpHeader;
		}

		public String articleID;
		public String newspaperPage;
		public String articleURL;
		public String lastUpdate;
		public String title;
		public String content;
		public String showAds;
		public String thumbnail;
		public String thumbnail_location;
		public String adv_background;
		public String adv_font;
		public String youtube;
		public String isAdvertorial;

		public Column column;
		public List<Image> images;

		/**
		 * Column and Image must be Serializable because Article holds them in fields. Otherwise
		 * serializing an Article with them set would throw NotSerializableException.
		 */
		public static class Column implements Serializable {
			public String colName;
			public String authorName;
			public String authorLogo;
		}

		public static class Image implements Serializable {
			public String thumb;
			public String large;
			public String caption;
		}
	}

}
