/*
 * Shows the app's preference screen and acts on some entries itself: a background task measures
 * the cached news folders and shows the running total as the clear-cache summary, and a second
 * task deletes them after confirmation and restarts at a splash screen. Other entries start a
 * download, schedule or cancel downloads, or show the about view. Both cache tasks skip the folder
 * of the first date from Commons.getDateList, so the shown size counts what a deletion removes.
 * When hosted inside MainActivity or FlipperActivity, back and about are handed to that parent.
 */
package com.raltavik.am730;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.raltavik.am730.fragments.AboutUsDialogFragment;
import com.raltavik.am730.parser.MobileNewsListParser;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity {

	public static Intent getStarterIntent(Activity activity) {
		Intent intent = new Intent(activity, SettingsActivity.class);
		return intent;
	}

	private ListView mListView;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// PreferenceActivity needs a ListView with id android.R.id.list as its content before
		// preferences are added; the light background is applied to that list.
		mListView = new ListView(this);
		mListView.setId(android.R.id.list);
		mListView.setBackgroundResource(android.R.drawable.screen_background_light);

		setContentView(mListView);

		addPreferencesFromResource(R.xml.settings);

		// Kept disabled until CacheCalculationTask's onPostExecute shows the final size and
		// enables it again, so the entry can't be tapped while the size is still being counted.
		clearCachePreference = (Preference) getPreferenceManager().findPreference(getString(R.string.key_clear_cache));
		if (clearCachePreference != null) {
			clearCachePreference.setEnabled(false);
			calculationTask = new CacheCalculationTask();
			calculationTask.execute(new File[] {});
		}

		Preference lowMemoyrPromptPreference = getPreferenceManager().findPreference(
				getString(R.string.key_prompt_low_memory));
		if (lowMemoyrPromptPreference != null) {
			// With a heap large enough for HD content the low-memory prompt is forced unchecked
			// and disabled; the cast requires the XML to declare this entry as a checkbox.
			if (Commons.isHeapSizeAllowHD(this)) {
				lowMemoyrPromptPreference.setEnabled(false);
				lowMemoyrPromptPreference.setDefaultValue(false);
				((CheckBoxPreference) lowMemoyrPromptPreference).setChecked(false);
				lowMemoyrPromptPreference.setSummary(R.string.heap_enough);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When embedded in one of the two host activities, back toggles the settings view through
		// the host instead of finishing this screen.
		if (getParent() != null && getParent() instanceof MainActivity) {
			((MainActivity) getParent()).triggerSettings();
		} else if (getParent() != null && getParent() instanceof FlipperActivity) {
			((FlipperActivity)getParent()).triggerSettings();
		}else {
			super.onBackPressed();
		}
	}

	private CacheCalculationTask calculationTask;

	private Preference clearCachePreference;

	/**
	 * Sums the byte lengths of the files under the cache folders, publishing throttled progress
	 * text to the summary and returning the final total in megabytes.
	 */
	private class CacheCalculationTask extends AsyncTaskCompat<File, String, String> {

		long totalSize = 0;

		/**
		 * Starts at 0, so the first file counted always publishes progress; after that a report
		 * goes out at most once every reportInterval milliseconds.
		 */
		long lastReportedTime = 0;

		final long reportInterval = 500;

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(File... params) {
			try {

				// The newest date's cache folder is left out of both scans, matching what
				// CacheDeletionTask leaves behind.
				File fileToSkip = null;
				ArrayList<MobileNewsListParser.NewsList.CPDate> dateList = Commons.getDateList(SettingsActivity.this);
				if (dateList != null && dateList.size() > 0) {
					fileToSkip = Commons.getCacheFolderByCPubDate(SettingsActivity.this, dateList.get(0));
				}

				// Only subdirectories of the internal and external cache roots are measured; files
				// lying directly in either root are not counted.
				for(File innerFile : getCacheDir().listFiles()){
					if(innerFile.isDirectory() && !innerFile.equals(fileToSkip)){
						getFileSize(innerFile);
					}
				}

				for(File innerFile : getExternalCacheDir().listFiles()){
					if(innerFile.isDirectory() && !innerFile.equals(fileToSkip)){
						getFileSize(innerFile);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Bytes to megabytes, with totals under 0.1 MB shown as zero: 52,428 bytes is 0.05 MB
			// and prints as 0.00MB, while 5,242,880 bytes prints as 5.00MB.
			float fSize = ((totalSize / 1024.0f) / 1024.0f);
			if (fSize < 0.1) {
				fSize = 0;
			}
			return String.format("%.2fMB", fSize);
		}

		/**
		 * Recurses depth-first, adding each regular file's length to the shared totalSize field.
		 */
		private void getFileSize(File file) {
			if (file.isDirectory()) {
				for (File innerFile : file.listFiles()) {
					getFileSize(innerFile);
				}
			} else {
				totalSize += file.length();
				if (System.currentTimeMillis() - lastReportedTime > reportInterval) {
					lastReportedTime = System.currentTimeMillis();
					float fSize = ((totalSize / 1024.0f) / 1024.0f);
					publishProgress(String.format("%.2fMB", fSize));
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Runs on the UI thread after the scan, replacing the last progress text with the
			// final size and re-enabling the entry.
			clearCachePreference.setSummary(String.format(getString(R.string.clear_cache_calculated), result));

			clearCachePreference.setEnabled(true);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			clearCachePreference.setSummary(String.format(getString(R.string.clear_cache_calculating), values[0]));
		}

	}

	/**
	 * Created on the first confirmed clear and kept afterwards, so later confirmations in this
	 * activity instance start no new deletion.
	 */
	private CacheDeletionTask mCacheDeletionTask;

	@Override
	@Deprecated
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Tapping clear cache only opens a confirmation; the deletion task starts from the
		// positive button.
		if (preference == clearCachePreference) {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.clear_cache_warning);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						if (mCacheDeletionTask == null) {
							mCacheDeletionTask = new CacheDeletionTask();
							mCacheDeletionTask.execute();
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();

		}
		
		// These key checks run for every click, the clear-cache one included, and all fall through
		// to the superclass call.
		if (preference.getKey().equals(getString(R.string.key_download_now))) {
			startService(ScheduledTaskService.getBackgroundDownloadIntent(this, true));
		}
		// CheckBoxPreference toggles itself before this callback, so isChecked gives the new
		// state: checked schedules the download task, unchecked cancels it.
		if (preference.getKey().equals(getString(R.string.key_scheduled_download))) {
			if (((CheckBoxPreference) preference).isChecked()) {
				ScheduleTrigger.ensureScheduleTask(this);
			} else {
				ScheduleTrigger.cancelScheduledDownloadIntent(this);
			}
		}
		if (preference.getKey().equals(getString(R.string.key_aboutus))) {
			if (getParent() != null && getParent() instanceof MainActivity) {
				((MainActivity)getParent()).callAboutUs();
			} else if (getParent() != null && getParent() instanceof FlipperActivity) {
				((FlipperActivity)getParent()).callAboutUs();
			} else {
				AboutUsDialogFragment.AboutUsAdapter aboutUsAdapter = new AboutUsDialogFragment.AboutUsAdapter();
				new AlertDialog.Builder(this).setAdapter(aboutUsAdapter, aboutUsAdapter).show();
			}
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Deletes the same folders the size scan measured, behind a non-cancelable progress dialog,
	 * then restarts the app at a splash screen.
	 */
	private class CacheDeletionTask extends AsyncTaskCompat<Void, Void, Void> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(SettingsActivity.this);
			pd.setMessage(getString(R.string.clear_cache_deleting));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				File fileToSkip = null;
				ArrayList<MobileNewsListParser.NewsList.CPDate> dateList = Commons.getDateList(SettingsActivity.this);
				if (dateList != null && dateList.size() > 0) {
					fileToSkip = Commons.getCacheFolderByCPubDate(SettingsActivity.this, dateList.get(0));
				}
				// Same selection as the size scan: subfolders of both cache roots, minus the
				// newest date's folder.
				for(File innerFile : getCacheDir().listFiles()){
					if(innerFile.isDirectory() && !innerFile.equals(fileToSkip)){
						deleteFile(innerFile);
					}
				}

				for(File innerFile : getExternalCacheDir().listFiles()){
					if(innerFile.isDirectory() && !innerFile.equals(fileToSkip)){
						deleteFile(innerFile);
					}
				}
				return null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		/**
		 * Children go first because File.delete does not remove a directory that still has
		 * entries.
		 */
		@SuppressWarnings("deprecation")
		private void deleteFile(File file) {
			if (file.isDirectory()) {
				for (File innerFile : file.listFiles()) {
					deleteFile(innerFile);
				}
				file.delete();
			} else {
				file.delete();
			}
		}

		/**
		 * Picks the splash variant by host: a FlipperActivity parent restarts at
		 * SplashActivityPaper, anything else at SplashActivity; CLEAR_TOP drops activities above
		 * an existing instance of that splash.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				pd.dismiss();
				// Restart from the splash screen matching the hosting activity
				if (getParent() instanceof FlipperActivity) {
					Intent intent = new Intent(SettingsActivity.this, SplashActivityPaper.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				// A hosted screen's finish() finishes its parent through finishFromChild.
				finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
