/*
 * Carries the interstitial campaign from CrazyAd to the ad activity through a bundle. The private
 * parcel constructor reads the fields back in exactly the order writeToParcel writes them, so a
 * new field has to go at the same position in both.
 */
package com.privevan.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable interstitial campaign data: the base fields, then the ad type (2 hides the action
 * button), the seconds before it closes itself and the addictive ad's web link.
 */
class CrazyAdInfo extends BaseAmazeAdInfo implements Parcelable {
	/**
	 * These stay 0 until the campaign parse sets them.
	 */
	public int adType = 0;
	public int timeout = 0;
	public String addictiveLink;

	/**
	 * Parcelable requires this static CREATOR, which the bundle uses to rebuild the object.
	 */
	public static final Parcelable.Creator<CrazyAdInfo> CREATOR = new Parcelable.Creator<CrazyAdInfo>() {
		@Override
		public CrazyAdInfo createFromParcel(Parcel in) {
			return new CrazyAdInfo(in);
		}

		@Override
		public CrazyAdInfo[] newArray(int size) {
			return new CrazyAdInfo[size];
		}
	};

	public CrazyAdInfo() {
	}

	private CrazyAdInfo(Parcel in) {
		this();
		this.campaignId = in.readInt();
		this.executionType = in.readInt();
		this.displayStyle = in.readInt();
		this.imgURL = in.readString();
		this.tapThroughLink = in.readString();
		this.alertMsg = in.readString();
		this.alertMsgLanguage = in.readString();
		this.adType = in.readInt();
		this.timeout = in.readInt();
		this.addictiveLink = in.readString();
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.campaignId);
		out.writeInt(this.executionType);
		out.writeInt(this.displayStyle);
		out.writeString(this.imgURL);
		out.writeString(this.tapThroughLink);
		out.writeString(this.alertMsg);
		out.writeString(this.alertMsgLanguage);
		out.writeInt(this.adType);
		out.writeInt(this.timeout);
		out.writeString(this.addictiveLink);
	}
}
