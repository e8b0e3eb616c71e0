/*
 * Supplies the two-entry action bar navigation list that switches the DateProvider's edition
 * between the text version (index 0) and the page-flipping version (index 1). The host calls
 * setSelectedNavigationItem with getSuggestedIndex, which is 1 for a FlipperActivity and 0
 * otherwise. Only choosing the other entry finishes the host and starts the matching activity, and
 * subclasses can override either start method.
 */
package com.raltavik.am730;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.raltavik.am730.controls.DateProvider;

public class HomeButtonAdapter extends BaseAdapter implements ActionBar.OnNavigationListener {
	
	private final Activity mActivity;
	private final DateProvider mDateProvider;
	
	public HomeButtonAdapter(Activity mActivity, DateProvider dateProvider) {
		this.mActivity = mActivity;
		this.mDateProvider = dateProvider;
	}
	
	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored. Position 1 gets the
		// flipper label and every other position the text label, matching getDropDownView.
		View homeButton = mActivity.getLayoutInflater().inflate(R.layout.view_home_button, null);
		TextView title = (TextView)homeButton.findViewById(android.R.id.title);
		
		switch (position) {
		case 1:
			title.setText("原味版");
			break;
		case 0:
		default:
			title.setText("文字版");
			break;
		}
		
		return homeButton;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		TextView selection = (TextView)mActivity.getLayoutInflater().inflate(R.layout.item_home_button, null);
		
		switch (position) {
		case 1:
			selection.setText("原味版");
			break;
		case 0:
		default:
			selection.setText("文字版");
			break;
		}
		
		return selection;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returns true in both branches, so reselecting the current entry, as the host's initial
		// selection does, is consumed and ignored.
		if (getSuggestedIndex() == itemPosition) {
			// Do nothing
		} else {
			switch (itemPosition) {
			case 1:
				startFilpper();
				break;
			case 0:
			default:
				startTextVersion();
				break;
			}
		}
		
		return true;
	}
	
	public final int getSuggestedIndex() {
		return mActivity instanceof FlipperActivity ? 1 : 0;
	}
	
	/**
	 * The host finishes before the next activity starts with the same CPDate, so the edition stays
	 * the same across the switch.
	 */
	protected void startFilpper() {
		mActivity.finish();
		FlipperActivity.startInstance(mActivity, mDateProvider.getCPDate());
	}

	protected void startTextVersion() {
		mActivity.finish();
		MainActivity.startInstance(mActivity, mDateProvider.getCPDate());
	}

}
