/*
 * Shows a list screen by inflating the fragment_newlist layout, and keeps a list of articles that
 * callers hand in through setArguments(List).
 */
package com.raltavik.am730.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.am730.R;
import com.raltavik.json.ContentJSON;

import java.util.List;

public class ColumnArticleListFragment extends ListFragment {
	
	private List<ContentJSON.Article> mArticleItems;
	
	/**
	 * This overload takes a List, not a Bundle, so it sits beside ListFragment's Bundle-based
	 * setArguments and does not replace it; the list is stored by reference.
	 */
	public void setArguments(List<ContentJSON.Article> tArticleItems) {
		mArticleItems = tArticleItems;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_newlist, container, false);
				
		return view;
	}
	
	
}
