/*
 * Shows the cached pages for the date given by the hosting activity, as a full-page reader plus a
 * thumbnail picker, optionally inside a sliding drawer. onCreate restores the page index and
 * full-screen flag and builds one thread pool; onViewCreated then builds or reuses a thumbnail
 * adapter and a page adapter that both load images on that pool. Clicking a picker item moves the
 * reader, and selecting a page in the reader moves the picker, with lastViewedPage tracking the
 * current page. The hosting activity must be a FlipperActivity that also implements DateProvider,
 * since both casts are made without checks.
 */
package com.raltavik.am730.fragments;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raltavik.am730.Commons;
import com.raltavik.am730.DownloaderService;
import com.raltavik.am730.FlipperActivity;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.flipper.BitmapPageAdapter;
import com.raltavik.am730.controls.flipper.BitmapPageAdapterHD;
import com.raltavik.am730.controls.flipper.BitmapThumbnailAdapter;
import com.raltavik.am730.parser.PreloadResult;
import com.raltavik.commons.controls.LIFOFixedThreadPool;
import com.raltavik.commons.controls.MultiDirectionSlidingDrawer;
import com.raltavik.commons.controls.flipper.ReaderView;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class FlipperContentFragment extends SherlockFragment implements
		 AdapterView.OnItemClickListener
		, MultiDirectionSlidingDrawer.OnDrawerCloseListener
		, MultiDirectionSlidingDrawer.OnDrawerOpenListener
		, AdapterView.OnItemSelectedListener
		, PageIndexSelectionDialogFragment.OnPageIndexSelectedListener {

	/**
	 * Bundle key used both for the fragment arguments set by setArguments(int) and for the saved
	 * instance state, so either source supplies the starting page.
	 */
	private static final String LAST_VIEWED_PAGE_TAG = "lastviewedPage";
	
	private BitmapPageAdapter mBitmapPageAdapter;
	private BitmapThumbnailAdapter mBitmapThumbnailAdapter;

	/**
	 * Shared by both adapters for image work; shut down in onDestroy and rebuilt in onCreate if it
	 * is missing or already shut down.
	 */
	private ExecutorService imageThreadPool;
	/**
	 * Starts at -1 so onCreate can tell that no page has been chosen yet; from then on it holds
	 * the page last clicked in the picker or selected in the reader.
	 */
	private int lastViewedPage = -1;
	private MultiDirectionSlidingDrawer mMultiDirectionSlidingDrawer;
	private ReaderView mReaderView;
	private AdapterView mPicker;

	private ImageView btnShowMenu;
	private ImageView btnTriggerFullScreen;

	private static final String FULL_SCREEN_STATE_TAG = "lastIsFullScreen";
	private boolean isFullScreen = false;
	
	private ProgressBar progressBarLoading;

	/**
	 * Optional image returned for page 0 by the high-definition page adapter, so the first page
	 * has a preview before the thumbnail cache is filled.
	 */
	private Bitmap firstThumbnail = null;
	
	public FlipperContentFragment () {
		
	}
	
	public FlipperContentFragment (Bitmap firstThumbnail) {
		this.firstThumbnail = Bitmap.createBitmap(firstThumbnail);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setHasOptionsMenu(true);
			// Because the instance is retained, onCreate normally runs once and fields keep their
			// values; the check still rebuilds a pool that onDestroy has shut down.
			if (imageThreadPool == null || imageThreadPool.isShutdown()) {
				imageThreadPool = new LIFOFixedThreadPool(
					Commons.getConservativeThreadCount());
			}
			if (savedInstanceState != null) {
				lastViewedPage = savedInstanceState.getInt(LAST_VIEWED_PAGE_TAG, 0);
				isFullScreen = savedInstanceState.getBoolean(FULL_SCREEN_STATE_TAG, false);
			} else {
				// Only the first start with no saved state takes the page from the arguments,
				// defaulting to 0; a page already chosen (not -1) is kept.
				if (lastViewedPage < 0) {
					if (getArguments() != null) {
						lastViewedPage = getArguments().getInt(LAST_VIEWED_PAGE_TAG, 0);
					} else {
						lastViewedPage = 0;
					}
				}
			}
			
			// This is to retain fragment in order to avoid
			// - device rotation
			// - activity being re-created by system
			setRetainInstance(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must be called before the fragment is attached, as with any setArguments call; onCreate
	 * reads the stored page under LAST_VIEWED_PAGE_TAG.
	 */
	public void setArguments(int selectedPage) {
		Bundle bundle = new Bundle();
		bundle.putInt(LAST_VIEWED_PAGE_TAG, selectedPage);
		super.setArguments(bundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// If onViewCreated failed before an adapter was built, that adapter is skipped, so
			// the pool below is still shut down.
			if (mBitmapThumbnailAdapter != null)
				mBitmapThumbnailAdapter.clearCache();
			if (mBitmapPageAdapter != null)
				mBitmapPageAdapter.clearCache();
			// shutdownNow interrupts image tasks still running on either adapter's behalf.
			imageThreadPool.shutdownNow();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
        // Item ids are the string resource ids, which is how onOptionsItemSelected tells the items
        // apart; 88 and 89 keep back ahead of forward.
        menu.add(0, R.string.back, 88, R.string.back)
        	.setIcon(R.drawable.ic_menu_back)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.string.forward, 89, R.string.forward)
    		.setIcon(R.drawable.ic_menu_forward)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Before the view is built neither control exists, so every item goes to the superclass.
		if (mReaderView != null && mPicker != null) {
			switch (item.getItemId()) {
			case R.drawable.ic_media_fullscreen:
				FlipperActivity mFlipperActivity = (FlipperActivity)getActivity();
				mFlipperActivity.triggerFullScreen();
				setFullScreenState();
				break;
			case R.string.forward:
				Adapter adapter = mReaderView.getAdapter();

				if (adapter != null) {
					int iDisplayed = mReaderView.getDisplayedViewIndex();

					// Stops on the last page: with 10 pages, index 9 is not below 9, so nothing
					// moves.
					if (iDisplayed < adapter.getCount() - 1) {
						// The picker is moved to the target index before the reader animates, so
						// the two stay in step even if no selection callback follows.
						mPicker.setSelection(iDisplayed + 1);
						mReaderView.moveToNext();
					}
				}
				break;
			case R.string.back:
				int iDisplayed = mReaderView.getDisplayedViewIndex();

				// Index 0 is the first page, so back does nothing there.
				if (iDisplayed > 0) {
					mPicker.setSelection(iDisplayed - 1);
					mReaderView.moveToPrevious();
				}
				break;
			case R.string.section_menu:
				callPageSelectionDialog();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_flipper_content, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		progressBarLoading = (ProgressBar)view.findViewById(R.id.progressBar);
		progressBarLoading.setVisibility(View.GONE);
		
		btnShowMenu = (ImageView)view.findViewById(R.id.btnShowMenu);
		btnTriggerFullScreen = (ImageView)view.findViewById(R.id.btnTriggerFullScreen);
		// The full-screen toggle is only offered on devices whose heap allows high definition;
		// otherwise its button is hidden and the saved flag is ignored.
		if(Commons.isHeapSizeAllowHD(getActivity())) {
			if(isFullScreen) {
				((FlipperActivity)getActivity()).triggerFullScreen();
			} else {
				((FlipperActivity)getActivity()).triggerNotFullScreen();
			}
			setFullScreenState();
		} else {
			btnTriggerFullScreen.setVisibility(View.GONE);
		}
		
		mReaderView = (ReaderView) view.findViewById(R.id.readerView);

		// The layout provides the thumbnail picker under one of two ids, so the second is tried
		// when the first is absent.
		mPicker = (AdapterView) view.findViewById(R.id.picker);
		if (mPicker == null) {
			mPicker = (AdapterView) view.findViewById(R.id.listpicker);
		}
		
		// Initialize Adapters and Listeners
		DateProvider provider = (DateProvider)getActivity();
		File todayCacheBase = Commons.getCacheFolderByCPubDate(getActivity(), 
				provider.getCPDate());
		FlipperActivity mFlipperActivity = (FlipperActivity)getActivity();
		try {
			PreloadResult preloadResult = Commons.getPreloadResultByPath(todayCacheBase);
			// Without a page index list there is nothing to pick from, so the menu button is
			// hidden but still takes up its space.
			if (preloadResult.pageIndexes == null) {
				btnShowMenu.setVisibility(View.INVISIBLE);
			} else {
				btnShowMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callPageSelectionDialog();
					}
				});
			}
			
			btnTriggerFullScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						
						if(isFullScreen) {
							((FlipperActivity)getActivity()).triggerNotFullScreen();
						} else {
							((FlipperActivity)getActivity()).triggerFullScreen();
						}
						
						// The flag is flipped only after the activity call returns, so an
						// exception leaves the icon and flag unchanged.
						isFullScreen = !isFullScreen;
						setFullScreenState();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			// A retained instance keeps its adapters across view re-creation, so they are reused
			// and only given the new activity instead of reloading files.
			if (mBitmapThumbnailAdapter == null) {
				File zipThumbnailPaper = Commons.getPaperThumbnailZipFileByPath(todayCacheBase);
				File zipTextFile = new File(todayCacheBase, "text_content.zip");
				// Thumbnails are loaded on this fragment's thread pool
				mBitmapThumbnailAdapter = new BitmapThumbnailAdapter(
						getActivity(), todayCacheBase, zipThumbnailPaper, zipTextFile) {
					@Override
					public ExecutorService getImageExecutor() {
						return imageThreadPool;
					}
				};
				mBitmapThumbnailAdapter.refreshFileList(imageThreadPool);
				
			} else {
				mBitmapThumbnailAdapter.updateContextReference(mFlipperActivity);
			}
			
			// Usual plug the adapters into UI
			mPicker.setAdapter(mBitmapThumbnailAdapter);
			// Restores the picker to the starting page, which may come from saved state, arguments
			// or the last click.
			mPicker.setSelection(lastViewedPage);
			mPicker.setOnItemClickListener(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			mMultiDirectionSlidingDrawer = (MultiDirectionSlidingDrawer) view
					.findViewById(R.id.slidingDrawer);
			// The drawer exists in only some layouts, so its listeners and handle icon are set
			// only when it is found.
			if (mMultiDirectionSlidingDrawer != null) {
				mMultiDirectionSlidingDrawer.setOnDrawerOpenListener(this);
				mMultiDirectionSlidingDrawer.setOnDrawerCloseListener(this);
				setHandleState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mBitmapPageAdapter == null) {
				File zipPhotoFile = Commons.getPaperZipFileByPath(todayCacheBase);
				File zipTextFile = new File(todayCacheBase, "text_content.zip");
	
				if(Commons.isHeapSizeAllowHD(getActivity())) {
					// High Definition Enabled
					mBitmapPageAdapter  = new BitmapPageAdapterHD(				
							mFlipperActivity, 
							mFlipperActivity.getCPDate(), 
							todayCacheBase, zipPhotoFile, zipTextFile) {
						@Override
						public ExecutorService getImageDownloadThreadPool() {
							return imageThreadPool;
						}
	
						@Override
						public Bitmap getThumbnail(int position) {
							// Page 0 prefers the image given to the constructor while it is still
							// usable; all other pages, or a recycled image, fall back to the
							// thumbnail adapter's cache.
							if(position == 0 && firstThumbnail != null && !firstThumbnail.isRecycled()) {
								return firstThumbnail;
							}
							return mBitmapThumbnailAdapter.getCache(position);
						}
	
						@Override
						public void onLoadingStatusUpdate(boolean isLoading) {
							// Shows the spinner while high-definition pages load and hides it when
							// loading stops.
							progressBarLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
						}
					};
				} else {
					// High Definition Disabled
					mBitmapPageAdapter  = new BitmapPageAdapter(				
							mFlipperActivity, 
							mFlipperActivity.getCPDate(), 
							todayCacheBase, zipPhotoFile, zipTextFile) {
						@Override
						public ExecutorService getImageDownloadThreadPool() {
							return imageThreadPool;
						}

						@Override
						public Bitmap getThumbnail(int position) {
							return mBitmapThumbnailAdapter.getCache(position);
						}
					};
				}
				
				mBitmapPageAdapter.refreshFileList(imageThreadPool);
			} else {
				mBitmapPageAdapter.updateContextReference(getActivity());
			}
			// Called on both the new and the reused adapter, so a loading count left from the
			// previous view starts again from zero.
			mBitmapPageAdapter.resetLoadingCount();

			// Ties the reader's restore behaviour to the same heap check that chose the
			// high-definition adapter.
			mReaderView.setUseRestoreValue(Commons.isHeapSizeAllowHD(getActivity()));
			mReaderView.setAdapter(mBitmapPageAdapter);
			mReaderView.setDisplayedViewIndex(lastViewedPage);
			mReaderView.setOnItemSelectedListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File zipThumbnailPaper = new File(todayCacheBase, "paper_thumb.zip");

			// If the thumbnail archive is not yet on disk, a download is requested; a non-null
			// result from isDownloadingPaperThumbnail means one is already running, so no second
			// one starts.
			if (!zipThumbnailPaper.exists()) {
				DownloaderService downloaderService = mFlipperActivity.getDownloaderService();
				// Check if file is downloading..
				PreloadResult preloadResult = Commons.getPreloadResultByPath(todayCacheBase);
				if (downloaderService != null
					&& downloaderService.isDownloadingPaperThumbnail(preloadResult.todayFiles) == null) {
					downloaderService.downloadPaperThumbnail(
							preloadResult.todayFiles, 
							new DownloaderService.HTTPDownloaderCallbackHelper(), false, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the reader's index rather than lastViewedPage, so a page reached with the back or
		// forward items is kept too.
		outState.putInt(LAST_VIEWED_PAGE_TAG, mReaderView.getDisplayedViewIndex());
		outState.putBoolean(FULL_SCREEN_STATE_TAG, isFullScreen);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			lastViewedPage = position;
			// A click that comes from the reader itself already shows that page, so only picker
			// clicks move the reader.
			if (parent != mReaderView) {
				mReaderView.setDisplayedViewIndex(position);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			lastViewedPage = position;
			// Selections coming from the reader are copied to the picker, and the drawer is
			// redrawn so the new selection shows.
			if (parent != mPicker) {
				mPicker.setSelection(position);
				mMultiDirectionSlidingDrawer.postInvalidate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onDrawerOpened() {
		try {
			setHandleState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDrawerClosed() {
		try {
			setHandleState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setHandleState() throws Exception {
		// The handle arrow points to the way the drawer will move: the shift icon while open, its
		// down version while closed.
		ImageView handle = (ImageView)getView().findViewById(R.id.handle);
		handle.setImageResource(mMultiDirectionSlidingDrawer.isOpened() ? 
				R.drawable.sym_keyboard_feedback_shift :
				R.drawable.sym_keyboard_feedback_shift_down);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setFullScreenState() {
		try {
			btnTriggerFullScreen.setImageResource(isFullScreen ?
					R.drawable.ic_media_no_fullscreen : R.drawable.ic_media_fullscreen);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On Honeycomb and later, full screen dims the system bars with low-profile mode;
				// earlier versions only change the button icon.
				getView().setSystemUiVisibility(isFullScreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void callPageSelectionDialog() {
		try {
			FlipperActivity mFlipperActivity = (FlipperActivity)getActivity();
			mFlipperActivity.callPageSelectionDialog();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPageIndexSelected(int index) {
		// Indexes beyond the page count, or a call before the reader has an adapter, are ignored.
		if (mReaderView.getAdapter() != null &&
				index < mReaderView.getAdapter().getCount()) {
			mReaderView.setDisplayedViewIndex(index);
		}
	}
	
	public void onTrimMemory(int level) {
		// TRIM_MEMORY_UI_HIDDEN and every higher level, including the background levels, clear the
		// full-page cache; thumbnails are kept so the picker can still draw.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
				&& mBitmapPageAdapter != null) {
			mBitmapPageAdapter.clearCache();
			System.gc();
 		}
	}
	
}
