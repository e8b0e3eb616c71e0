/*
 * Keeps a scale factor and an x/y offset pair for each adapter position, next to the subclass's
 * data. Each notifyDataSetChanged rebuilds both lists with getCount() entries, set to 1.0 and {0,
 * 0}. Setters only work for positions below the count at the last notify. Getters return those
 * defaults for positions past the end.
 */
package com.raltavik.commons.controls.flipper;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ScaledBaseAdapter extends BaseAdapter {

	public ArrayList<Float> viewScaler;
	public ArrayList<float[]> viewOffsetScaler;

	public ScaledBaseAdapter() {
		super();
		viewScaler = new ArrayList<Float>();
		viewOffsetScaler = new ArrayList<float[]>();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		viewScaler.clear();
		viewOffsetScaler.clear();
		viewScaler.ensureCapacity(this.getCount());
		viewOffsetScaler.ensureCapacity(this.getCount());
		for (int n = 0; n < this.getCount(); n++) {
			viewScaler.add(1.0f);
			viewOffsetScaler.add(new float[] { 0.0f, 0.0f });
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		// The second notify resets the scale lists too. It also sends observers a changed callback
		// after the invalidated one.
		this.notifyDataSetChanged();
	}

	public final float getScaler(int position) {
		return (position >= viewScaler.size()) ? 1.0f : viewScaler
				.get(position);
	}

	public final float[] getOffsetScaler(int position) {
		return (position >= viewOffsetScaler.size()) ? new float[] { 0.0f,
				0.0f } : viewOffsetScaler.get(position);
	}

	public final void setScaler(int position, float scale) {
		viewScaler.set(position, scale);
	}

	/**
	 * For a stored position this writes into the existing array in place. Past the end,
	 * getOffsetScaler returns a fresh array, and set then throws IndexOutOfBoundsException.
	 */
	public final void setOffsetScaler(int position, float scalerX, float scalerY) {
		float[] result = getOffsetScaler(position);
		result[0] = scalerX;
		result[1] = scalerY;

		viewOffsetScaler.set(position, result);
	}
}
