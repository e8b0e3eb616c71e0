/*
 * Holds one banner campaign's settings, its own banner duration and repeat flag plus fields from
 * BaseAmazeAdInfo, and flattens them to and from a Parcel so the record can travel inside an
 * Intent bundle.
 */
package com.privevan.ad;

import android.os.Parcel;
import android.os.Parcelable;

class ABNPInfo extends BaseAmazeAdInfo implements Parcelable {

	
	/**
	 * Seconds for the whole image sequence.
	 */
	public int bannerDuration = 0;
	public boolean isRepeat = false; 
	
	public static final Parcelable.Creator<ABNPInfo> CREATOR = new Parcelable.Creator<ABNPInfo>() {
        @Override
		public ABNPInfo createFromParcel(Parcel in) {
            return new ABNPInfo(in);
        }

        @Override
		public ABNPInfo[] newArray(int size) {
            return new ABNPInfo[size];
        }
    };
    
    public ABNPInfo() {
    	
    }
    
    /**
     * Reads in the exact order writeToParcel writes; changing one order without the other shifts
     * every later field.
     */
    private ABNPInfo(Parcel in) {
    	this();
    	this.campaignId = in.readInt();
		this.executionType = in.readInt();
		this.displayStyle = in.readInt();
		this.imgURL = in.readString();
		this.tapThroughLink = in.readString();
		this.alertMsg = in.readString();
		this.alertMsgLanguage = in.readString();
		this.bannerDuration = in.readInt();
		// The flag travels as one byte, 1 for true.
		this.isRepeat = (in.readByte() == 1);
    }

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
        out.writeInt(this.bannerDuration);
        out.writeByte((byte) ((this.isRepeat == true) ? 1 : 0));
    }
}
