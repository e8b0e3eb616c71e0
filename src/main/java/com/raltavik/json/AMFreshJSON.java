/*
 * A list of posts, each with metadata and raw content. getHTMLContent wraps the content in one
 * paragraph. It first strips each leading [name ...]...[/name] block, then turns newlines into
 * <br/>. HeaderCreation makes a post whose id is "header" and whose title is the section's name.
 */
package com.raltavik.json;

import java.io.Serializable;
import java.util.ArrayList;

public class AMFreshJSON extends ArrayList<AMFreshJSON.AMFreshObj>{
	public static class AMFreshObj implements Serializable {
		public String id;
		public String title;
		public String author;
		public String date;
		public String excerpt;
		public String content;
		public String thumbnail;
		public String permalink;

		public ArrayList<String> tags;
		public ArrayList<String> categories;

		public static AMFreshObj HeaderCreation(
				DateListJSON.DateObj.Sections section) {
			AMFreshObj tmpHeader = new AMFreshObj();
			tmpHeader.id = "header";
			tmpHeader.title = section.name;

			return tmpHeader;
		}
		
		/**
		 * For example, content "hi[b]x[/b]\nyo" becomes "<p>hi<br/>yo</p>". A null content makes
		 * tranformTag throw NullPointerException.
		 */
		public String getHTMLContent(){
			String retVal = "";
			
			retVal = "<p>";
			retVal += getFilteredContent().replace("\n", "<br/>");
			retVal += "</p>";
			
			return retVal;
		}
		
		private String getFilteredContent(){
			String retVal = content;

			retVal = tranformTag(retVal);
			
			return retVal;
		}
		
		// Removes [tag ...]...[/tag] blocks from the text, recursively
		private String tranformTag(String input){
			String retVal = input;
			
			int firstOpenBucket = retVal.indexOf('[');
			if(firstOpenBucket >= 0){
				// The tag name ends at the first space or ']' after '[', whichever comes first.
				// For example, "a[gallery id=3]x[/gallery]b" gives tagName "gallery" and
				// leaves "ab".
				int lastCloseBucket = retVal.indexOf(' ', firstOpenBucket);
				int closeBucket = retVal.indexOf(']', firstOpenBucket);
				if(lastCloseBucket < 0 || (closeBucket >= 0 && closeBucket < lastCloseBucket)) lastCloseBucket = closeBucket;
				
				if(lastCloseBucket >= 0){
					String tagName = retVal.substring(firstOpenBucket+1, lastCloseBucket);
					String target = String.format("[/%s]", tagName);
					
					// The search starts at the end of the tag name, so only a closing tag after
					// the opener counts.
					int targetIndex = retVal.indexOf(target, lastCloseBucket);
					// If the first tag has no closing match, recursion stops, so any later blocks
					// stay too. For example, "[a] [b]x[/b]" comes back unchanged.
					if(targetIndex >= 0){
						// Everything from '[' through the end of the closing tag is cut out. The
						// shortened text is then scanned again from its start.
						retVal = retVal.substring(0, firstOpenBucket).concat(retVal.substring(targetIndex + target.length()));
						
						retVal = tranformTag(retVal);
					}
				}
			}
			
			return retVal;
		}
	}
}
