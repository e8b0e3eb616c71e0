/*
 * Declares one accessor for an LRU cache that maps string keys to NativeBitmapCache entries.
 */
package com.raltavik.am730.controls;

import android.support.v4.util.LruCache;

import com.kennylam.cache.NativeBitmapCache;

public interface NativeBitmapLruCacheProvider {
	public LruCache<String, NativeBitmapCache> getLruCache();
}
