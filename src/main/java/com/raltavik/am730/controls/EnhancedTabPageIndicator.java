/*
 * A TabPageIndicator subclass that adds no behaviour; both constructors defer to the superclass.
 */
package com.raltavik.am730.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.TabPageIndicator;

public class EnhancedTabPageIndicator extends TabPageIndicator {

	public EnhancedTabPageIndicator(Context context) {
		// Passes a null attribute set, so the two-argument constructor handles both cases.
		this(context, null);
	}

	public EnhancedTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
