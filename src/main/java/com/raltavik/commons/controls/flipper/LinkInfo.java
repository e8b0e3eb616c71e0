package com.raltavik.commons.controls.flipper;

import android.graphics.RectF;

/**
 * A link area on a page, in page coordinates.
 */
public class LinkInfo {
	public final RectF rect;

	public LinkInfo(RectF rect) {
		this.rect = rect;
	}
}
