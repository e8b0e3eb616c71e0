/*
 * A list of Serializable FlipDateObj entries. Each holds a date, a last update, date_xml and two
 * cover image strings.
 */
package com.raltavik.json;

import java.io.Serializable;
import java.util.ArrayList;

public class FlipDateListJSON extends ArrayList<FlipDateListJSON.FlipDateObj> {

	public static class FlipDateObj implements Serializable {
		public String date;
		public String lastUpdate;
		public String date_xml;
		public String cover_thumb;
		public String cover_large;
	}
}
