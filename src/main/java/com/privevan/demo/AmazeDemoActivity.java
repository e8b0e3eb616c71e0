/*
 * Demo activity that walks through the ad setup calls and checks that AsyncTask callbacks arrive.
 * onCreate resets the shared ad state, sets a placeholder publisher id, gets the instance, commits
 * an ad tagged "Z", and commits a banner tagged "A" into the layout's ABNP view. A background task
 * then sleeps for 500 ms, and its result updates the label with the real elapsed time.
 */
package com.privevan.demo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privevan.ad.ABNPView;
import com.privevan.ad.ABOXView;
import com.privevan.ad.AmazeAd;
import com.privevan.ad.Configure;
import com.privevan.ad.R;

public class AmazeDemoActivity extends Activity {
	private Button mButton;
	private TextView mTextView;
	private FrameLayout mAdLayout;
	private ABNPView abnpView , abnpView2, abnpView3;	
	private ABOXView aboxView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amaze_demo);
		mTextView = (TextView) findViewById(R.id.text);
        
        // The reset comes before the id is set and the instance is fetched, matching the order the
        // ad calls are made in here.
        AmazeAd.destroy();
    	AmazeAd.setAmazePID("YOUR_AMAZE_PID");
        AmazeAd amazeAd = AmazeAd.getInstance(this);
        
        amazeAd.commitCrazyAd("Z");
        abnpView =(ABNPView)findViewById(R.id.abnp);
        amazeAd.commitABNPBanner("A",abnpView);
        
        mButton = (Button) findViewById(R.id.btn_next);
        mButton.setVisibility(View.VISIBLE);
        // The listener is empty, so the button is shown but tapping it does nothing.
        mButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        
        mTextView.setText("Preparing, should be changed after " + 500 + "ms");
        // Both values are final so the anonymous task below can read them.
        final long SLEEP_TIME = 500;
    	final long timeStart = System.currentTimeMillis();
    	
        // the first demo task below updates the label; the other two are created but never executed
        new AsyncTask<Void, Void, Void>() {
        	@Override
        	protected void onPreExecute() {
        		Configure.Log("onPreExecute - 1");
        	}
        	
			@Override
			protected Void doInBackground(Void ... params) {
				Configure.Log("doInBackground - 1");
				try {
					// The sleep runs on a worker thread, while onPostExecute runs back on the UI
					// thread, where the label can be changed.
					Thread.sleep(SLEEP_TIME);
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Configure.Log("onPostExecute - 1");
				
				// Shows the measured time, which is at least the 500 ms sleep plus scheduling
				// delay, for example "Time passed 503ms".
				mTextView.setText(String.format("Time passed %dms", System.currentTimeMillis() - timeStart));
			}
        	
        }.execute();
        
        new AsyncTask<Void, Void, Void>() {
        	@Override
        	protected void onPreExecute() {
        		Configure.Log("onPreExecute - 2");
        	}
        	
			@Override
			protected Void doInBackground(Void ... params) {
				Configure.Log("doInBackground - 2");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Configure.Log("onPostExecute - 2");
			}
        	
        };
     
        new AsyncTask<Void, Void, Void>() {
        	@Override
        	protected void onPreExecute() {
        		Configure.Log("onPreExecute - 3");
        	}
        	
			@Override
			protected Void doInBackground(Void ... params) {
				Configure.Log("doInBackground - 3");
				try {
					Thread.sleep(50000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Configure.Log("onPostExecute - 3");
				mAdLayout.setVisibility(View.INVISIBLE);
			}
        	
        };
        
		
	}

}
