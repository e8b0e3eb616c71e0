/*
 * Holds a single full-size image view, created once by setUpABOXView and released by destoryView.
 */
package com.privevan.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The box banner's view: one image, which ABOX sets from the zone's campaign.
 */
public class ABOXView extends BaseAmazeAdView {

	private ImageView mImageView;

	public ABOXView(Context context) {
		super(context);
	}

	public ABOXView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setUpABOXView() {
		// The null check makes repeated setup calls add only one image view.
		if (mImageView == null) {
			mImageView = new ImageView(getContext());
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Does nothing before setUpABOXView or after destoryView, so an image that arrives late is
	 * dropped.
	 */
	void setBannerImage(Bitmap bitmap) {
		if (mImageView != null)
			mImageView.setImageBitmap(bitmap);
	}

	@Override
	protected void destoryView() {
		mImageView = null;
	}
}
