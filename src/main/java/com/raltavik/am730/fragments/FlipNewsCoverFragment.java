/*
 * An empty support-library fragment with only a no-argument constructor.
 */
package com.raltavik.am730.fragments;

import android.support.v4.app.Fragment;

public class FlipNewsCoverFragment extends Fragment
{
	public FlipNewsCoverFragment()
	{
		
	}
	
}
