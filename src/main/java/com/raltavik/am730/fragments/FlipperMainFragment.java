/*
 * Shows the cover of the selected edition and drives the download of its page images. The cover is
 * decoded from the date's cache folder on resume and released on pause. The buttons switch between
 * a download button showing MB progress, a cancel button and a view button. A download first
 * fetches a thumbnail archive and then the full photo archive through the activity's
 * DownloaderService, with this fragment as the callback that renames the finished file into the
 * cache folder. The instance is retained, so the progress fields and task reference outlive a view
 * rebuild and onViewCreated can restore the state.
 */
package com.raltavik.am730.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.privevan.ad.ABNPView;
import com.raltavik.am730.BannerControl;
import com.raltavik.am730.Commons;
import com.raltavik.am730.DownloaderService;
import com.raltavik.am730.FlipperActivity;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.flipper.BitmapPageAdapter;
import com.raltavik.am730.parser.PreloadResult;
import com.raltavik.commons.controls.AsyncTaskCompat;
import com.raltavik.commons.controls.SimpleImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class FlipperMainFragment extends SherlockFragment implements DownloaderService.HTTPDownloaderCallback, SharedPreferences.OnSharedPreferenceChangeListener {

	private TextView btnViewNow;
	private TextView btnDownloadFirst;
	private TextView btnCancelDownload;
	private View txtLowHeapMessage;
	
	private MenuItem mMenuDate;

	/**
	 * Weak reference to the running download task, set in onAsyncTaskCreated or
	 * onDownloaderServiceReady. The cancel button cancels through it, and it may be null or
	 * cleared when no task is known.
	 */
	private WeakReference<AsyncTaskCompat> currentDownloaderTaskReference;
	
	/**
	 * Last values passed to onProgressUpdate, in bytes, and -1 until any update arrives. Because
	 * the instance is retained, they survive a view rebuild, and onViewCreated uses a positive
	 * progress to put back the cancel button and the progress text.
	 */
	private long download_progress = -1, download_total = -1;
	
	SimpleImageView simgCover;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		// Retaining keeps the fields above across configuration changes, while every view is
		// looked up again in onViewCreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_flipper_main, null);
	}
	
	/**
	 * Hands the shown cover bitmap to the activity. On a heap too small for HD it passes a copy
	 * scaled to 160 px wide with the same aspect: for example, 800x1200 gives a ratio of 1.5 and a
	 * 160x240 copy. That copy is recycled once the activity call returns.
	 */
	private void goToContent(FlipperActivity mFlipperActivity) throws Exception {
		
		Bitmap src = simgCover.getImageBitmap();
		
		if( Commons.isHeapSizeAllowHD(mFlipperActivity) )
		{
			mFlipperActivity.goToContent( src );
		}
		else
		{
			float ratio = (float)src.getHeight() / (float)src.getWidth();
			src = Bitmap.createScaledBitmap(src, 160, (int)(160f * ratio), true);
			mFlipperActivity.goToContent( src );
			src.recycle();
		}
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FlipperActivity mFlipperActivity = (FlipperActivity) getActivity();
		
		txtLowHeapMessage = view.findViewById( R.id.txtLowHeapMessage );
		
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sharedPreference.registerOnSharedPreferenceChangeListener(this);
		
		updateMemoryWarningView(sharedPreference);
		
		btnViewNow = (TextView) view.findViewById( R.id.btnViewNow );
		// View-now is offered up front only on an HD-capable heap; otherwise it appears only when
		// onProgressUpdate reports completion.
		btnViewNow.setVisibility( Commons.isHeapSizeAllowHD(mFlipperActivity) ? View.VISIBLE : View.GONE );
		
		btnDownloadFirst = (TextView) view.findViewById( R.id.btnDownloadFirst );
		simgCover = (SimpleImageView)view.findViewById( R.id.simgCover );

		btnViewNow.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							goToContent( mFlipperActivity );
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
		);
		
		simgCover.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// The cover acts as a second view button, but only while view-now is
							// visible.
							if (btnViewNow.getVisibility() == View.VISIBLE)
								goToContent(mFlipperActivity);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
		);
		
		btnCancelDownload = (TextView)view.findViewById(R.id.btnCancelDownload);
		btnCancelDownload.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Cancels only if a task was recorded and its object is still
							// reachable through the weak reference.
							if( currentDownloaderTaskReference != null && currentDownloaderTaskReference.get() != null )
							{
								currentDownloaderTaskReference.get().cancel(false);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
		);
		
		// Without a bound service, the download button gets no click listener until
		// onDownloaderServiceReady runs.
		if( mFlipperActivity.getDownloaderService() != null )
		{
			onDownloaderServiceReady(mFlipperActivity);
		}
		
		final File todayCacheBase = Commons.getCacheFolderByCPubDate(getActivity(), mFlipperActivity.getCPDate());
		
		// An existing paper zip means the download is done: onProgressUpdate(0, 0) takes its
		// progress == max branch, which hides the download button and shows view-now. A positive
		// stored progress instead means a download was in flight before the view was rebuilt.
		if( Commons.getPaperZipFileByPath(todayCacheBase).exists() )
			onProgressUpdate(0, 0);
		else if( download_progress > 0 )
		{
			btnDownloadFirst.setEnabled(false);
			btnCancelDownload.setVisibility(View.VISIBLE);
			onProgressUpdate(download_progress, download_total);
		}
		
		try {
			BannerControl.initBanner( getActivity(), "A", (ABNPView)view.findViewById( R.id.amaze_abnp ) );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Wires the download button to the service and reattaches this fragment to a photo download
	 * the service already runs for today's files.
	 */
	public void onDownloaderServiceReady( final FlipperActivity mFlipperActivity ) {
		
		final DownloaderService service = mFlipperActivity.getDownloaderService();
		
		final File todayCacheBase = Commons.getCacheFolderByCPubDate(getActivity(), mFlipperActivity.getCPDate());
		
		final PreloadResult preloadResult = Commons.getPreloadResultByPath(todayCacheBase);
		
		final Intent activityIntent = mFlipperActivity.getIntent();
		// The pending intent reopens this activity's own intent, and FLAG_UPDATE_CURRENT replaces
		// the extras of an existing one. It is passed along with each photo download.
		final PendingIntent pendingIntent = PendingIntent.getActivity( mFlipperActivity, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AsyncTaskCompat currentDownloaderTask = service.isDownloadingPaperPhoto( preloadResult.todayFiles );
		// Reattaches only when the service has a task for these files that this fragment does not
		// already reference, so the same task is not joined twice. It calls downloadPaperPhoto
		// with this fragment as callback and then stores the reference.
		if( currentDownloaderTask != null && 
			( currentDownloaderTaskReference == null || currentDownloaderTaskReference.get() != currentDownloaderTask ) )
		{
			btnDownloadFirst.setEnabled(false);
			btnDownloadFirst.setText(R.string.downloading_paper_preparing);
			btnCancelDownload.setVisibility(View.VISIBLE);
			service.downloadPaperPhoto(preloadResult.todayFiles, FlipperMainFragment.this, true, pendingIntent);
			
			currentDownloaderTaskReference = new WeakReference<AsyncTaskCompat>(currentDownloaderTask);
		}
		
		btnDownloadFirst.setOnClickListener(
				new View.OnClickListener() {
					
					public void onClick(View v) {
						try
						{
							final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
							final ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
							NetworkInfo networkInfo = cm.getActiveNetworkInfo();  
							// No active network counts as mobile, so the data warning is shown in
							// that case too.
							boolean isMobile = networkInfo == null ? true : networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
							
							// The notice preference defaults to true, so the first download on
							// mobile data always asks.
							if( isMobile && sp.getBoolean(getString(R.string.key_flipper_wifi_notice), true) )
							{
								AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
								
								final View dialogView = getLayoutInflater(null).inflate(R.layout.view_flipper_wifi, null);
								
								builder.setView( dialogView );
								
								builder.setPositiveButton( R.string.contiune_download, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										
										try
										{
											final CheckBox cbNoticeNext = (CheckBox) dialogView.findViewById(R.id.cbNoticeNext);
											// Stored as the inverse of the checkbox: ticking it
											// writes false, which skips the dialog on later mobile
											// downloads.
											sp.edit().putBoolean(getString(R.string.key_flipper_wifi_notice), !cbNoticeNext.isChecked()).apply();
											onClickConfirmed();
											dialog.dismiss();
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
										}
									}
								});
								
								builder.setNegativeButton( R.string.abort_download, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								
								builder.show();
							}
							else
							{
								onClickConfirmed();
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					
					// Runs in two steps. The thumbnail archive downloads first through a helper
					// callback. Only on its success is the thumbnail renamed into the cache folder
					// and the photo archive started, with this fragment as callback and the
					// notification intent. Failure or cancel of the thumbnail step resets the
					// button through onFailed.
					public void onClickConfirmed()
					{
						btnDownloadFirst.setEnabled(false);
						btnDownloadFirst.setText(R.string.downloading_paper_preparing);
						
						service.downloadPaperThumbnail(preloadResult.todayFiles, new DownloaderService.HTTPDownloaderCallbackHelper() {
							
							@Override
							public void onFailed() {
								FlipperMainFragment.this.onFailed();
							}
							
							@Override
							public void onSuccessDownloaded(File file) {
								try
								{
									file.renameTo(Commons.getPaperThumbnailZipFileByPath(todayCacheBase));
									
									btnCancelDownload.setVisibility(View.VISIBLE);
									service.downloadPaperPhoto(preloadResult.todayFiles, FlipperMainFragment.this, true, pendingIntent);
								}
								catch (Exception ex )
								{
									ex.printStackTrace();
								}
							}

							@Override
							public void onCanceled() {
								super.onCanceled();
								
								FlipperMainFragment.this.onCanceled();
							}

							@Override
							public void onAsyncTaskCreated(AsyncTaskCompat asyncTask) {
								FlipperMainFragment.this.onAsyncTaskCreated(asyncTask);
							}
							
						}, false, null);						
					}
				}
		);
	}
	
	@Override
	public void onDestroyView() {
		
		// Removes the listener added in onViewCreated, so preference changes stop touching a
		// destroyed view.
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sharedPreference.unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroyView();
	}
	
	private void updateMemoryWarningView( SharedPreferences sharedPreference )
	{
		// The warning shows only on a non-HD heap and while the prompt preference, which defaults
		// to true, is on.
		boolean showMemoryWarning = !Commons.isHeapSizeAllowHD(getActivity()) && 
				sharedPreference.getBoolean( getString(R.string.key_prompt_low_memory), true);
		((View)(txtLowHeapMessage.findViewById( R.id.txtLowHeapMessage ))).setVisibility( showMemoryWarning ? View.VISIBLE : View.GONE );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			FlipperActivity mFlipperActivity = (FlipperActivity) getActivity();
			mFlipperActivity.triggerNotFullScreen();
			
			// First reads only the bounds without allocating pixels. It then sets the sample size
			// to image height divided by display height, for example a 2400 px tall cover on an
			// 800 px display gives 3, and decodes for real. onPause releases the bitmap, so the
			// cover is decoded again on every resume.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			final DateProvider provider = (DateProvider)getActivity();
			final File todayCacheBase = Commons.getCacheFolderByCPubDate(getActivity(), provider.getCPDate());

			final String pathName = Commons.getImageFileByPath(todayCacheBase).getAbsolutePath();
			BitmapFactory.decodeFile(pathName, options);
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			options.inSampleSize = options.outHeight / display.getHeight();
			options.inJustDecodeBounds = false;
			
			simgCover.setImageBitmap( BitmapFactory.decodeFile(pathName, options) );
			simgCover.invalidate();
			
			// Hides the download button when every page is already available from downloads.
			if( BitmapPageAdapter.isAllFromDownload(mFlipperActivity, mFlipperActivity.getCPDate()) )
				btnDownloadFirst.setVisibility(View.GONE);
		
		} catch (Exception ex) {
			try {
				ex.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			simgCover.releaseImageBitmapNoRedraw();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Menu item ids are the string resource ids, which onOptionsItemSelected switches on. The
		// date item's title is the short form of the current publication date.
		mMenuDate = menu.add(Menu.NONE, R.string.select_date, 1,
				Commons.getDisplayedStringShort( ((DateProvider)getActivity()).getCPDate().getCPubDate() ));
		mMenuDate.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		
		menu.add(0, R.string.settings, 98, R.string.settings)
    		.setIcon(R.drawable.ic_menu_settings_holo_light)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(0, R.string.about_us, 99, R.string.about_us)
    		.setIcon(R.drawable.ic_menu_info_details)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isResultOK = true;
		
		FlipperActivity mFlipperActivity = (FlipperActivity) getActivity();
		
		switch( item.getItemId() ) {

		case R.string.select_date:
			mFlipperActivity.callDateSelectionDialog();
			break;
			
		case R.string.about_us:
			
			AboutUsDialogFragment mAboutUsDialogFragment = new AboutUsDialogFragment();
			mAboutUsDialogFragment.show(getFragmentManager(), "AboutUsDialogFragment");
			
			break;
			
		case R.string.settings:
			mFlipperActivity.triggerSettings();
			break;
			
		default:
			isResultOK = super.onOptionsItemSelected(item);
			break;
		}
		
		return isResultOK;
	}
	
	@Override
	public void onConnectionTimedOut() {
	}

	@Override
	public void onSuccess() {
		btnCancelDownload.setVisibility(View.GONE);
	}
	
	@Override
	public void onFailed() {
		btnDownloadFirst.setText(R.string.download_first);
		btnDownloadFirst.setEnabled(true);
		btnCancelDownload.setVisibility(View.GONE);
	}

	@Override
	public void onProgressUpdate(long progress, long max) {
		download_progress = progress;
		download_total = max;
		
		// progress == max marks completion. Otherwise bytes are shown in MB, so 5242880 of
		// 10485760 reads "5.0/10.0 MB". The 0/0 call from onViewCreated also counts as complete.
		if( progress != max )
		{
			double displayed_progress = progress / 1048576D, displayed_total = max / 1048576D;
			btnDownloadFirst.setText(String.format("%.1f/%.1f MB", displayed_progress, displayed_total));
		}
		else
		{
			btnDownloadFirst.setText(R.string.downloading_paper_finished);
			btnDownloadFirst.setVisibility(View.GONE);
			btnViewNow.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onSuccessDownloaded(File file) {
		final DateProvider provider = (DateProvider)getActivity();
		final File todayCacheBase = Commons.getCacheFolderByCPubDate(getActivity(), provider.getCPDate());

		file.renameTo( Commons.getPaperZipFileByPath(todayCacheBase) );
	}

	@Override
	public void onAsyncTaskCreated(AsyncTaskCompat asyncTask) {
		// Holds only a weak reference, so the fragment does not keep the task object alive.
		currentDownloaderTaskReference = new WeakReference<AsyncTaskCompat>(asyncTask);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateMemoryWarningView(sharedPreferences);
	}

	@Override
	public void onCanceled() {
		onFailed();
	}
}
