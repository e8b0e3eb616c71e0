package com.privevan.ad;

import android.os.Parcelable;

/**
 * The fields every campaign carries, in the order the campaign string gives them after its
 * "||" split: campaign id, execution type (the pop-over type, 0 for none), display style, image
 * or web banner URL, tap-through link, alert message and the alert message's language.
 */
abstract class BaseAmazeAdInfo implements Parcelable {
	public int campaignId;
	public int executionType;
	public int displayStyle;
	public String imgURL;
	public String tapThroughLink;
	public String alertMsg;
	public String alertMsgLanguage;

	/** Number of campaign fields read by readBaseInfo. */
	static final int BASE_FIELDS = 7;

	/**
	 * Expects at least BASE_FIELDS entries in this order. The three numeric fields throw
	 * NumberFormatException on non-numeric text. The string fields are kept untrimmed.
	 */
	void readBaseInfo(String[] infos) {
		campaignId = Integer.parseInt(infos[0].trim());
		executionType = Integer.parseInt(infos[1].trim());
		displayStyle = Integer.parseInt(infos[2].trim());
		imgURL = infos[3];
		tapThroughLink = infos[4];
		alertMsg = infos[5];
		alertMsgLanguage = infos[6];
	}
}
