/*
 * Builds everything in the constructor. Each cached image file is decoded into its own page of a
 * flipper, which cycles when there are two or more images. A close button in the top-right corner
 * finishes the hosting activity, and destoryView stops the flipping and drops both views.
 */
package com.privevan.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.FileInputStream;

/**
 * The interstitial's images, flipping through the campaign's cached images, with a close button;
 * a tap on the images goes to the listener that AmazeAdActivity sets.
 */
class CrazyAdView extends BaseAmazeAdView {

	private ViewFlipper mFlipper;
	private ImageButton mCloseButton;

	public CrazyAdView(Context context, CrazyAdInfo info, String[] bannerImgs) {
		super(context);
		setBackgroundColor(Color.BLACK);
		mFlipper = new ViewFlipper(context);
		if (bannerImgs != null) {
			for (String image : bannerImgs) {
				try {
					// Each name is opened from the app's private files; one that fails is skipped
					// and the rest still load.
					FileInputStream fis = context.openFileInput(image);
					Bitmap bmp = BitmapFactory.decodeStream(fis);
					fis.close();
					ImageView imageView = new ImageView(context);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageBitmap(bmp);
					mFlipper.addView(imageView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bannerImgs.length > 1) {
				// Spreads the timeout over one cycle: a timeout of 6 with 3 images flips every
				// 2000 ms, and a timeout of 0 counts as 1 second, so 2 images flip every 500 ms.
				mFlipper.setFlipInterval(Math.max(1, info.timeout) * 1000 / bannerImgs.length);
				mFlipper.startFlipping();
			}
		}
		addView(mFlipper, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		int btnSize = (int) Configure.convertDipToPx(context, 40);
		mCloseButton = new ImageButton(context);
		mCloseButton.setBackgroundColor(Color.TRANSPARENT);
		mCloseButton.setImageResource(getResources().getIdentifier("amaze_crazyad_close_btn_v0_9_9_8", "drawable",
				Constants.PACKAGE_NAME));
		// The close button requires the view's context to be an Activity.
		mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
		RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(btnSize, btnSize);
		closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		addView(mCloseButton, closeLayout);
	}

	public void setCrazyAdOnClickListener(OnClickListener listener) {
		mFlipper.setOnClickListener(listener);
	}

	@Override
	protected void destoryView() {
		if (mFlipper != null) {
			mFlipper.stopFlipping();
			mFlipper = null;
		}
		mCloseButton = null;
	}
}
