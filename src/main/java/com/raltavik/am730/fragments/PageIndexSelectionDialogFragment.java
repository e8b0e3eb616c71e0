/*
 * Reads the cached preload result for the date passed in with setArguments(CPDate), and lists each
 * page index entry as its section and page number. A tap reports that entry's page to the
 * activity, which must implement OnPageIndexSelectedListener.
 */
package com.raltavik.am730.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.raltavik.am730.Commons;
import com.raltavik.am730.R;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.am730.parser.NewsPaperIndexParser.News.NewsIndex;
import com.raltavik.am730.parser.PreloadResult;

import java.util.ArrayList;

/**
 * The paper's section index: lists the edition's sections with their page numbers and reports the
 * chosen section's page, counted from 0, to the activity.
 */
public class PageIndexSelectionDialogFragment extends DialogFragment {

	private static final String CPDATE_TAG = "CPDate";

	public interface OnPageIndexSelectedListener {
		void onPageIndexSelected(int index);
	}

	/**
	 * Call this before the dialog is shown, because onCreateDialog reads the date back from these
	 * arguments.
	 */
	public void setArguments(CPDate cpDate) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(CPDATE_TAG, cpDate);
		setArguments(bundle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CPDate cpDate = (CPDate) getArguments().getSerializable(CPDATE_TAG);
		PreloadResult preloadResult = Commons.getPreloadResultByPath(Commons.getCacheFolderByCPubDate(getActivity(), cpDate));
		// With no cached result, or a result without page indexes, the dialog opens with no items.
		final ArrayList<NewsIndex> indexes = preloadResult == null || preloadResult.pageIndexes == null
				? new ArrayList<NewsIndex>() : preloadResult.pageIndexes;
		String[] items = new String[indexes.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = String.format("%s  P.%d", indexes.get(i).PageSec, indexes.get(i).PageNo);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.section_menu)
				.setItems(items, new DialogInterface.OnClickListener() {
					// PageNo counts from 1, so tapping "News  P.3" reports 2.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((OnPageIndexSelectedListener) getActivity()).onPageIndexSelected(indexes.get(which).PageNo - 1);
					}
				}).create();
	}
}
