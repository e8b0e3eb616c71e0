/*
 * A FrameLayout subclass with no behaviour of its own; each of its three constructors forwards to
 * the matching FrameLayout constructor, so layouts can inflate it by class name.
 */
package com.raltavik.am730.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MultiTouchGestureOverlay extends FrameLayout {

	public MultiTouchGestureOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MultiTouchGestureOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiTouchGestureOverlay(Context context) {
		super(context);
	}

}
