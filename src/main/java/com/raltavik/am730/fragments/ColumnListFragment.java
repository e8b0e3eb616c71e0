/*
 * Declares an empty public class in the fragments package, with no members.
 */
package com.raltavik.am730.fragments;

public class ColumnListFragment {
}
