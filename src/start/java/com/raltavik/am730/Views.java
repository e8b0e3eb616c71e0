/*
 * Collects, depth-first, each visible TextView with non-empty text found under a view; strings
 * turns those into their plain texts in the same order. For list-like views it reads the rows from
 * the adapter rather than from the attached children.
 */
package com.raltavik.am730;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a screen as a person sees it: the texts of its visible views, the rows of its lists
 * included.
 */
public class Views {

	/**
	 * Each call walks the tree again, so the result reflects the views as they are now.
	 */
	public static List<TextView> texts(View view) {
		List<TextView> texts = new ArrayList<TextView>();
		collect(view, texts);
		return texts;
	}

	public static List<String> strings(View view) {
		List<String> strings = new ArrayList<String>();
		for (TextView text : texts(view))
			strings.add(text.getText().toString());
		return strings;
	}

	/**
	 * A TextView that is also a ViewGroup is added and then searched as well, so its parent is
	 * always listed before its own text children.
	 */
	private static void collect(View view, List<TextView> texts) {
		// A hidden or gone view removes its whole subtree, so nothing under it is collected. A
		// null view covers a failed lookup or a null row.
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add((TextView) view);
		// Rows are built new with getView(i, null, list), so rows that are scrolled off screen are
		// read too. The attached children are not walked, so each row is counted once; with 5
		// items and 2 rows on screen, 5 rows are read. An AdapterView without an adapter falls
		// through to the ViewGroup branch.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				collect(list.getAdapter().getView(i, null, list), texts);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}
}
