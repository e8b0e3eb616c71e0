/*
 * A list of Serializable ColObj entries whose fields are all strings. Even col_count and
 * col_lastupdate stay unparsed here.
 */
package com.raltavik.json;

import java.io.Serializable;
import java.util.ArrayList;

public class ColListJSON extends ArrayList<ColListJSON.ColObj> {

	public static class ColObj implements Serializable {
		public String col_id;
		public String col_name;
		public String col_thumb;
		public String col_large;
		public String col_desc;
		public String col_count;
		public String col_xml;
		public String col_lastupdate;
	}
}
