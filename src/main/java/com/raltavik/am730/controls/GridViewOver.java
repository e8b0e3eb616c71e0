/*
 * A GridView subclass that adds no behaviour; its three constructors forward unchanged to the
 * matching GridView constructors, so layouts can inflate it.
 */
package com.raltavik.am730.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewOver extends GridView {

	public GridViewOver(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GridViewOver(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GridViewOver(Context context) {
		super(context);
	}
}
