/*
 * A list of ColContentObj entries. Every field is a string except col_Items, which holds
 * ContentJSON.Article objects.
 */
package com.raltavik.json;

import java.util.ArrayList;
import java.util.List;

public class ColContentJSON extends ArrayList<ColContentJSON.ColContentObj> {

	public static class ColContentObj {
		public String col_id;
		public String col_thumb;
		public String col_large;
		public List<ContentJSON.Article> col_Items;
		public String col_name;
		public String col_desc;
		public String col_count;
	}
}
