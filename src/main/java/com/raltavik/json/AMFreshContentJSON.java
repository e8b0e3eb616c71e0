/*
 * Holds one fresh-content section and its article list. HeaderCreation builds an Article whose
 * articleID is the literal "header" and whose title is the section's name.
 */
package com.raltavik.json;

import java.util.List;

public class AMFreshContentJSON {
	public String sectionID;
	public String sectionImage;
	public String sectionImageOnOff;
	public String sectionName;
	public String date;
	public List<Article> articleItems;

	public static class Article extends ContentJSON.Article {

		public static Article HeaderCreation(
				DateListJSON.DateObj.Sections section) {
			Article tmpHeader = new Article();
			tmpHeader.articleID = "header";
			tmpHeader.title = section.name;

			return tmpHeader;
		}

		public String youtube;
		public String thumbnail;
	}
}
