/*
 * Abstract RelativeLayout for pop-over ad views. The shorter constructors chain to the
 * three-argument one, and subclasses implement destoryView, which the pop-over activity calls from
 * onDestroy.
 */
package com.privevan.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

abstract class BaseAmazeAdView extends RelativeLayout {

	public BaseAmazeAdView(Context context)
	{
		this(context, null, 0);
	}

	public BaseAmazeAdView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BaseAmazeAdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	protected abstract void destoryView();

}
