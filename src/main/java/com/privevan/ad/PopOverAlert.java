/*
 * Builds an alert inside the ad view: a half-transparent black layer covers the whole view, and a
 * centered block shows the message text over a background image with confirm and cancel image
 * buttons beneath it. The constructor must call setUpView before setText and the listener setters,
 * because those write into views that exist only after setUpView creates them. Confirm asks
 * Configure for an Intent for the given URL and starts it if one is returned, printing any launch
 * error instead of throwing. Cancel finishes the hosting Activity.
 */
package com.privevan.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class PopOverAlert extends BaseAmazeAdView {

	private RelativeLayout contentLayout;
	private TextView textView;
	private ImageButton confirmButton;
	private ImageButton cancelButton;
	private Button bgView;

	public PopOverAlert(Context context, String text,final String url) {
		super(context);
		setUpView();
		setText(text);
		this.setConfirmButtonListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = Configure.getUrlIntentAction(url,1);
				if(intent != null){
					try{
						getContext().startActivity(intent);	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		// The click handler casts the context to Activity, so this view must be created with an
		// Activity context or a cancel tap throws ClassCastException.
		this.setCancelButtonListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity)getContext()).finish();
			}
		});
	}	

	public void setText(String text) {
		textView.setText(text);
	}

	public void setConfirmButtonListener(OnClickListener listener) {
		confirmButton.setOnClickListener(listener);
	}

	public void setCancelButtonListener(OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}

	private void setUpView(){

		Resources r = getResources();

		//Black Background
		bgView = new Button(getContext());
		bgView.setBackgroundColor(Color.argb(125, 0, 0, 0));
		RelativeLayout.LayoutParams bgLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(bgView, bgLayout);
		
		//Content Layout
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,1);
		contentLayout = new RelativeLayout(getContext());
		addView(contentLayout,contentLayoutParams);
		
		//Text Background
		int textBG = r.getIdentifier("amaze_alert_text_bg_v0_9_9_8","drawable", getContext().getPackageName());

		textView = new TextView(getContext());
		// Id 9000 anchors the ALIGN_LEFT, ALIGN_RIGHT and BELOW rules further down, so changing it
		// here means changing those rules too.
		textView.setId(9000);
		textView.setBackgroundResource(textBG);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(20);
		textView.setPadding(4, 10, 4, 0);
		textView.setGravity(Gravity.CENTER);
		
		// Sizes are written in dp and converted to pixels with truncation; for example, 284 dp at
		// density 2.0 becomes 568 px.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 284, r.getDisplayMetrics());
		int textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 109, r.getDisplayMetrics());
		
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(width,textHeight);
		contentLayout.addView(textView,textLayoutParams);


		//Button Layout
		int btnHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, r.getDisplayMetrics());
		int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 127, r.getDisplayMetrics());
		int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, r.getDisplayMetrics());
		
		int buttonBG = r.getIdentifier("amaze_alert_btn_bg_v0_9_9_8", "drawable", getContext().getPackageName());
		RelativeLayout.LayoutParams imagebgLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The width is MATCH_PARENT, but aligning both edges to the text view makes the button
		// backdrop exactly as wide as the text box.
		imagebgLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 9000);
		imagebgLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 9000);
		imagebgLayoutParams.addRule(RelativeLayout.BELOW, 9000);
		
		ImageView buttonBackgroundView = new ImageView(getContext());
		buttonBackgroundView.setBackgroundResource(buttonBG);
		
		contentLayout.addView(buttonBackgroundView,imagebgLayoutParams);
		
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setGravity(Gravity.CENTER);
		
		int confirmID = r.getIdentifier("amazealertconfirmselector_v0_9_9_8","drawable", getContext().getPackageName());
		confirmButton = new ImageButton(getContext());
		confirmButton.setBackgroundResource(confirmID);
		LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		// Margins are in pixels: 10 on each outer side and 5 plus 5 between the buttons. The 15 on
		// top places the 23 dp buttons inside the 54 dp row.
		confirmParams.setMargins(10, 15, 5, 0);
		linearLayout.addView(confirmButton,confirmParams);
		
		int cancelID = r.getIdentifier("amazealertcancelselector_v0_9_9_8","drawable", getContext().getPackageName());
		cancelButton = new ImageButton(getContext());
		cancelButton.setBackgroundResource(cancelID); 
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		cancelParams.setMargins(5, 15, 10, 0);
		linearLayout.addView(cancelButton,cancelParams);
		
		// The button row has the same 284 dp width as the text box and sits directly below it.
		// Because it is added after the backdrop image, it is drawn on top of it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,btnHeight);
		params.addRule(RelativeLayout.BELOW, textView.getId());
		contentLayout.addView(linearLayout,params);
		
	}
	
	@Override
	public void destoryView() {

	}


}
