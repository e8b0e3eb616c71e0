/*
 * A WebView that reports zero horizontal scroll offset and range, so the framework sees no
 * horizontal scroll extent; vertical scrolling and all other behaviour come from WebView.
 */
package com.raltavik.commons.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VerticialWebView extends WebView {

	public VerticialWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticialWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticialWebView(Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public VerticialWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	/**
	 * Returns 0 whatever the page width or the actual scroll position.
	 */
	@Override
	protected int computeHorizontalScrollOffset() {
		return 0;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return 0;
	}

}
