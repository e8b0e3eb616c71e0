/*
 * A list of SettingObj entries, each pairing a description string with a link string.
 */
package com.raltavik.json;

import java.util.ArrayList;

public class SettingListJSON extends ArrayList<SettingListJSON.SettingObj> {

	public static class SettingObj {
		public String itemDesc;
		public String itemLink;
	}
}
