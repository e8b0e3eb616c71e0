/*
 * Lets a ReaderView give each PageView its high-quality layer only while it is settled. When a
 * view settles, addHq is called on it, and when it unsettles, removeHq is called. Views of any
 * other type are left alone in both cases.
 */
package com.raltavik.commons.controls.flipper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PageViewReader extends ReaderView {

	public PageViewReader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageViewReader(Context context) {
        super(context);
    }

	public PageViewReader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected void onSettle(View v) {
        if (v instanceof PageView) {
            ((PageView)v).addHq();
        }
    }

    protected void onUnsettle(View v) {
        if (v instanceof PageView) {
            ((PageView)v).removeHq();
        }
    }

}
