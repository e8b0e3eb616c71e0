/*
 * Declares a class with no fields, methods or behaviour.
 */
package com.raltavik.am730.fragments;

public class BookmarkViewPagerFragment {
}
