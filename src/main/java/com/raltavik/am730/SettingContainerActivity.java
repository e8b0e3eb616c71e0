/*
 * Hosts the settings screen. getStarterIntent builds a plain intent for this activity, and
 * onCreate places a new SettingsFragment in the R.id.main container.
 */
package com.raltavik.am730;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltavik.am730.fragments.SettingsFragment;

public class SettingContainerActivity extends SherlockFragmentActivity {
	public static Intent getStarterIntent(Context context) {
		Intent intent = new Intent(context, SettingContainerActivity.class);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_container);
		
		// Only on first creation: after recreation the fragment manager restores the existing
		// fragment, and adding one again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			SettingsFragment mSettingFragment = new SettingsFragment();
			FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.main, mSettingFragment);
			mFragmentTransaction.commit();
		}
	}

}
