/*
 * Keeps a process-wide bitmap preview cache alive inside a retained, UI-less fragment found by the
 * tag TAG. ensureBitmapCache adds the fragment once per FragmentManager, and getInstance or
 * getBitmapCacher retrieve it later. The cache is an LruCache sized in bytes, and it releases each
 * native bitmap copy when that copy leaves the cache. Destroying the fragment evicts everything.
 */
package com.raltavik.am730.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;

import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.BaseApplication;
import com.raltavik.am730.Commons;
import com.raltavik.am730.controls.NativeBitmapLruCacheProvider;

public class BitmapCacherFragment extends Fragment implements
        NativeBitmapLruCacheProvider {

    /**
     * Built when the fragment is constructed, before onCreate, using the application context
     * rather than an attached activity.
     */
    private LruCache<String, NativeBitmapCache> mCache = obtainCacher();

    public static final String TAG = "BitmapCache_TAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives activity recreation, so the cache and its entries outlive
        // rotations.
        setRetainInstance(true);
    }

    private static LruCache<String, NativeBitmapCache> obtainCacher() {
        // The limit is half the heap size in bytes; for example, a 64 MB heap gives a 32 MB limit.
        return new LruCache<String, NativeBitmapCache>(
                Commons.getHeapSizeInBytes(BaseApplication.getContext()) / 2) {
            @Override
            protected int sizeOf(String key, NativeBitmapCache value) {
                // Measured in bytes so that it uses the same units as the limit passed to the
                // constructor.
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key,
                    NativeBitmapCache oldValue, NativeBitmapCache newValue) {
                // LruCache calls this on eviction, explicit removal and replacement by put, so
                // every native copy is released exactly when it leaves the cache.
                oldValue.release();
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // For a retained fragment this runs only when the host is finally destroyed; evictAll then
        // releases every remaining entry.
        clearCache();
    }

    @Override
    public LruCache<String, NativeBitmapCache> getLruCache() {
        return mCache;
    }

    public void clearCache() {
        mCache.evictAll();
    }

    /**
     * Adds the fragment only when none is registered under TAG, so calling it repeatedly keeps a
     * single cache.
     */
    public static void ensureBitmapCache(FragmentManager mFragmentManager) {
        BitmapCacherFragment mBitmapCacherFragment;
        mBitmapCacherFragment = getInstance(mFragmentManager);
        if (mBitmapCacherFragment == null) {
            mBitmapCacherFragment = new BitmapCacherFragment();

            FragmentTransaction mBitmapCacherTransaction = mFragmentManager.beginTransaction();
            mBitmapCacherTransaction.add(mBitmapCacherFragment, TAG);
            mBitmapCacherTransaction.commit();
            // Runs the commit immediately so a getInstance call right after this finds the
            // fragment.
            mFragmentManager.executePendingTransactions();
        }
    }
    
    public static BitmapCacherFragment getInstance(FragmentManager mFragmentManager){
        BitmapCacherFragment mBitmapCacherFragment;
        mBitmapCacherFragment = (BitmapCacherFragment) mFragmentManager
                .findFragmentByTag(TAG);
        return mBitmapCacherFragment;
    }
    
    /**
     * Returns null when ensureBitmapCache has not added the fragment yet; callers must handle that
     * case.
     */
    public static LruCache<String, NativeBitmapCache> getBitmapCacher(FragmentManager mFragmentManager){
        LruCache<String, NativeBitmapCache> result = null;
        BitmapCacherFragment mBitmapCacherFragment;
        mBitmapCacherFragment = getInstance(mFragmentManager);
        if (mBitmapCacherFragment != null && mBitmapCacherFragment.getLruCache() != null){
            result = mBitmapCacherFragment.getLruCache();
        }
        return result;
        
    }

}
