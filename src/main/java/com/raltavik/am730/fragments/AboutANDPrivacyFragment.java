/*
 * Shows the privacy statement in a full-screen dialog with no title and a white background, with
 * the statement's text size taken from the font size saved in the app's private preferences.
 * onCreateDialog builds the dialog and then calls onViewCreated itself with the window's decor
 * view, so the text lookup and sizing run against the dialog's own content.
 */
package com.raltavik.am730.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.raltavik.am730.R;

public class AboutANDPrivacyFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   	dialog.setContentView(R.layout.fragment_privacy);
	   	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	    // setLayout is applied after setContentView so the window fills the screen in both
	    // directions.
	    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A fragment that only builds a dialog gets no onViewCreated; its view is the dialog's.
		onViewCreated(dialog.getWindow().getDecorView(), savedInstanceState);
		return dialog;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		TextView txtStatement = (TextView) view.findViewById(R.id.fragment_privacy_statment);
		
		SharedPreferences settings = getActivity().getSharedPreferences("AM730", Context.MODE_PRIVATE);
		// The saved value is treated as pixels, matching COMPLEX_UNIT_PX below; with no saved
		// "FONTSIZE", the medium dimension, which getDimension has already converted to pixels, is
		// used instead.
		int fontsize = settings.getInt("FONTSIZE", (int) getResources().getDimension(R.dimen.fontsize_medium));
		txtStatement.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
	}

}
