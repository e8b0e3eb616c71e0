package com.raltavik.commons.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The drawer that holds the paper's thumbnail strip: a handle that opens and closes its content,
 * with open and close listeners and isOpened().
 */
@SuppressWarnings("deprecation")
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	/**
	 * Both constructors only pass through; inflation from XML uses the two-argument one, and
	 * SlidingDrawer needs its handle and content attributes there.
	 */
	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
