/*
 * A serializable list of dated issues, each with covers, a last update and its Sections. Static
 * factories build fixed sections (fresh, freshcol, shopping, jetso, NewcolumnList), each with a
 * preset hex color and font "1". getColor parses the color string. getColorDrawable turns that
 * color into a solid GradientDrawable, and getPage splits the comma-separated page string into a
 * list.
 */
package com.raltavik.json;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DateListJSON extends ArrayList<DateListJSON.DateObj> {
	/**
	 * The fixed ID keeps the serialized form of this list stable across recompiles. DateObj and
	 * Sections declare none, so theirs are computed from their class shape.
	 */
	private static final long serialVersionUID = 5711512334670720918L;

	public static class DateObj implements Serializable {
		public String date;
		public String cover1;
		public String cover2;
		public String lastUpdate;
		public List<Sections> sections;

		public static class Sections implements Serializable {

			public static Sections amFreshCreation() {
				Sections tmpSection = new Sections();
				tmpSection.name = "Fresh";
				tmpSection.sectionID = "fresh";
				tmpSection.color = "#00A5C4";
				tmpSection.font = "1";

				return tmpSection;
			}

			public static Sections amFreshColCreation() {
				Sections tmpSection = new Sections();
				tmpSection.name = "Fresh專欄";
				tmpSection.sectionID = "freshcol";
				tmpSection.color = "#00A5C4";
				tmpSection.font = "1";

				return tmpSection;
			}

			public static Sections amFreshShoppingCreation() {
				Sections tmpSection = new Sections();
				tmpSection.name = "消費";
				tmpSection.sectionID = "shopping";
				tmpSection.color = "#004ea2";
				tmpSection.font = "1";

				return tmpSection;
			}

			public static Sections amFreshJetSoCreation() {
				Sections tmpSection = new Sections();
				tmpSection.name = "\u55aa\u62fc";
				tmpSection.sectionID = "jetso";
				tmpSection.color = "#FF0000";
				tmpSection.font = "1";

				return tmpSection;
			}

			public static Sections ColumnCreation() {
				Sections tmpSection = new Sections();
				tmpSection.name = "專欄";
				tmpSection.sectionID = "NewcolumnList";
				tmpSection.color = "#4C4398";
				tmpSection.font = "1";

				return tmpSection;
			}

			public String sectionID;
			public String icon1;
			public String icon2;
			public String color;
			public String font;
			public String page;
			public String name;
			public String datesec_xml;
			public String adbanner;
			public String zone;
			public String offline;

			/**
			 * Color.parseColor fills in an opaque alpha for six-digit hex, so "#00A5C4" gives
			 * 0xFF00A5C4. An unrecognized string throws IllegalArgumentException.
			 */
			public int getColor() throws Exception {
				return Color.parseColor(color);
			}

			public Drawable getColorDrawable() throws Exception {
				int color = getColor();

				// Both gradient stops use the same color, so the drawable paints a flat fill.
				int[] colors = {color,color};
				
				GradientDrawable colorDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, colors);

				return colorDrawable;
			}

			public List<String> getPage() {
				// split drops trailing empty strings but keeps inner ones and does not trim them.
				// For example, "1,2,,4," gives [1, 2, "", 4]. A null page throws
				// NullPointerException.
				String[] t_pages = page.split(",");

				List<String> pages = new ArrayList<String>();

				Collections.addAll(pages, t_pages);

				return pages;
			}
		}
	}
}
