/*
 * Second demo screen that reuses the first demo's layout and only sets its label to "Page2",
 * without any ad setup calls.
 */
package com.privevan.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privevan.ad.R;

public class AmazeDemoPage2Activity extends Activity {
	private TextView mTextView;
	private FrameLayout mAdLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amaze_demo);
		mTextView = (TextView) findViewById(R.id.text);
		mTextView.setText("Page2");
	}

}
