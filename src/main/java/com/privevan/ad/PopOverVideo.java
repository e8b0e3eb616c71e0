/*
 * Builds a full-screen black player page with a 40 dp top bar image, a 40 dp close button at the
 * top right, and a centered VideoView driven by a MediaController. The constructor stores the URL,
 * builds the views, and then starts playback, so mURL and videoView must both be set before
 * startVideo runs. destoryView stops playback, hides the controls and drops the player references.
 */
package com.privevan.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

//PopupVideo Page 
public class PopOverVideo extends BaseAmazeAdView {

	private VideoView videoView;
	private MediaController mediaController;
	private ImageButton closeImageButton;
	private LayoutParams videoLayout;

	private String mURL;

	public PopOverVideo(Context context, String url) {
		super(context);
		mURL = url;
		setUpView();
		startVideo();
	}

	private void setUpView(){
		RelativeLayout.LayoutParams myLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(myLayout);
		this.setBackgroundColor(Color.BLACK);

		Resources r = getResources();

		//ImageView
		ImageView bgView = new ImageView(getContext());
		bgView.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams bgLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		bgLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		addView(bgView,bgLayout);

		//Top Bar
		int barId = r.getIdentifier("amaze_video_bar_v0_9_9_8", "drawable", Constants.PACKAGE_NAME);
		ImageView barImageView = new ImageView(getContext());
		barImageView.setImageResource(barId);
		barImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		barImageView.setId(10);

		int barHeight = (int)Configure.convertDipToPx(getContext(), 40);

		RelativeLayout.LayoutParams barLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeight);
		barLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(barImageView,barLayout);

		int closeId = r.getIdentifier("amazevideobuttonselector_v0_9_9_8", "drawable", Constants.PACKAGE_NAME);
		closeImageButton = new ImageButton(getContext());
		closeImageButton.setBackgroundColor(Color.TRANSPARENT);
		closeImageButton.setId(10);
		closeImageButton.setBackgroundResource(closeId);
		// Closing casts the context to Activity, so this view must be created with an Activity
		// context or the tap fails on the cast.
		closeImageButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((Activity)getContext()).finish();
			}
		});

		int btnSize = (int)Configure.convertDipToPx(getContext(), 40);
		RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(btnSize, btnSize);
		closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		addView(closeImageButton,closeLayout);

		//Video View
		videoView = new VideoView(getContext());
		mediaController = new MediaController(getContext());
		mediaController.setMediaPlayer(videoView);

		videoView.setBackgroundColor(Color.BLACK);
		videoView.setMediaController(mediaController);
		// Until the video is prepared, the opaque background color covers the video surface. Once
		// it is ready, the background is made transparent so frames show, and the controls are
		// displayed.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) { 
				videoView.setBackgroundColor(Color.TRANSPARENT);
				mediaController.show();
			}
		});

		// Multiplying before dividing keeps integer precision: a 1920 px screen height gives 3840
		// / 3 = 1280 px, whereas 2/3 alone would evaluate to 0.
		videoLayout = new LayoutParams(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT*2/3);
		videoLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		videoLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		addView(videoView,videoLayout);
	}

	private void startVideo(){
		videoView.setVideoURI(Uri.parse(mURL));
		// VideoView records the start request and begins playing once preparation completes, so
		// calling start right after setting the URI is enough.
		videoView.start();
	}

	@Override
	protected void destoryView(){
		videoView.stopPlayback();
		mediaController.hide();
		// The fields are nulled here, so destoryView must run at most once; a second call would
		// dereference null.
		videoView = null;
		mediaController = null;
	}
}
