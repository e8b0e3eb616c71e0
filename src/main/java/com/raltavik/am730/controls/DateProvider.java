/*
 * Declares one accessor through which callers obtain a CPDate value.
 */
package com.raltavik.am730.controls;

import com.raltavik.am730.parser.MobileNewsListParser;

public interface DateProvider {
	public MobileNewsListParser.NewsList.CPDate getCPDate();
}
