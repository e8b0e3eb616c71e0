/*
 * Settings screen that keeps list mode, font size and push opt-in in the "AM730" shared
 * preferences, and downloads news for offline reading. onViewCreated reads the stored values to
 * set each widget, then attaches listeners that commit every change at once. The push switch
 * subscribes or unsubscribes in the background and records PUSH only after the server reports
 * success, turning itself back on failure. The download button starts one or two AsyncTask
 * downloaders. Each fetches a date list and skips the download when its newest date equals the
 * date stored under its own key; otherwise it clears that key, deletes its offline folder,
 * downloads again and stores the date only on full success.
 */
package com.raltavik.am730.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.raltavik.am730.R;
import com.raltavik.am730.server.Commons;
import com.raltavik.am730.server.EndPoints;
import com.raltavik.json.ContentJSON;
import com.raltavik.json.DateListJSON;
import com.raltavik.json.FlipDateListJSON;
import com.raltavik.json.FlipNewsListJSON;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.List;

public class SettingsFragment extends Fragment {

	
	/**
	 * Builds a fragment with no arguments, so every setting is read from preferences rather than
	 * passed in.
	 */
	static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		return v;
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
		// Every listener and both downloaders open this same "AM730" file, so key names and value
		// types must match across all of them.
		SharedPreferences settings = getActivity().getSharedPreferences("AM730", Context.MODE_PRIVATE);
		
		// List mode is kept as an int, 1 for on and 0 for off; the default of 1 shows the switch
		// on for a user who has never saved a choice.
		int LISTMODE_ON = settings.getInt("LISTMODE",1);
		// Font size is stored as the pixel value of a dimension resource, truncated to int, with
		// medium as the default.
		int fontsize = settings.getInt("FONTSIZE", (int)getResources().getDimension(R.dimen.fontsize_medium));
		boolean push_enable = settings.getBoolean("PUSH", false);
    	
		// List mode 
		Switch viewModeSwitch = (Switch)view.findViewById(R.id.fragment_settings_viewMode_switch);
		// Only the exact value 1 turns the switch on; any other stored int shows it off.
		if (LISTMODE_ON == 1) viewModeSwitch.setChecked(true);
		else viewModeSwitch.setChecked(false);
		// The switch is set before this listener is attached, so the initial setChecked does not
		// write a value back.
		viewModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				  if (isChecked){
					  SharedPreferences settings = getActivity().getSharedPreferences("AM730", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("LISTMODE", 1);
						editor.commit(); 
				  }else{
					  SharedPreferences settings = getActivity().getSharedPreferences("AM730", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("LISTMODE", 0);
						editor.commit(); 
				  }
			  } 
			});
		
		// Push Notification 
		Switch notificationSwitch = (Switch)view.findViewById(R.id.fragment_settings_notification_switch);
		notificationSwitch.setChecked(push_enable);
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			  public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				  // Kept so the callbacks below can re-attach this same listener after they
				  // silently revert the switch.
				  final CompoundButton.OnCheckedChangeListener listener = this;
				  // The dialog stays up until the background call answers; both branches of each
				  // callback dismiss it.
				  final ProgressDialog pg = ProgressDialog.show(getActivity(), null, "請稍候");
				  pg.show();
				  if (isChecked){
					  // Subscribes to the channel named by the empty string; the result arrives
					  // later in done().
					  ParsePush.subscribeInBackground("", new SaveCallback() { 

		 				    @Override 
		 				    public void done(ParseException e) { 
		 				        // PUSH becomes true only on success, so the stored flag follows
		 				        // the real subscription state, not just the tap.
		 				        if (e == null) {
		 				        	pg.dismiss();
		 				        	SharedPreferences settings = buttonView.getContext().getSharedPreferences("AM730", Context.MODE_PRIVATE);
		 							SharedPreferences.Editor editor = settings.edit();
		 							editor.putBoolean("PUSH", true);
		 							editor.commit(); 
		 				        } else { 
		 				        	pg.dismiss(); 
		 				        	// If the subscribe fails, the switch is turned back off so it
		 				        	// does not show a subscription that never took effect. This
		 				        	// listener is off meanwhile, so the revert sends nothing.
		 				        	buttonView.setOnCheckedChangeListener(null);
		 				        	buttonView.setChecked(false);
		 				        	buttonView.setOnCheckedChangeListener(listener);
		 				        	Toast.makeText(buttonView.getContext(), "請稍後再嘗試", Toast.LENGTH_SHORT).show();
		 				        } 
		 				    } 
		 				}); 
					
				  }else{
					  // Mirrors the subscribe path: PUSH is cleared only when unsubscribing
					  // succeeds.
					  ParsePush.unsubscribeInBackground("", new SaveCallback() { 

		 				    @Override 
		 				    public void done(ParseException e) { 
		 				        if (e == null) {
		 				        	pg.dismiss();
		 				        	SharedPreferences settings = buttonView.getContext().getSharedPreferences("AM730", Context.MODE_PRIVATE);
		 							SharedPreferences.Editor editor = settings.edit();
		 							editor.putBoolean("PUSH", false);
		 							editor.commit(); 
		 				        } else {
		 				        	pg.dismiss();
		 				        	// The device is still subscribed, so the switch goes back on,
		 				        	// again without this listener.
		 				        	buttonView.setOnCheckedChangeListener(null);
		 				        	buttonView.setChecked(true);
		 				        	buttonView.setOnCheckedChangeListener(listener);
		 				        	Toast.makeText(buttonView.getContext(), "請稍後再嘗試", Toast.LENGTH_SHORT).show();
		 				        } 
		 				    } 
		 				}); 
				  }
				} 
			});
		
		// Font Size
		RadioGroup fontSizeGroup = (RadioGroup)view.findViewById(R.id.fragment_settings_fontsize_group);
		// The stored size is matched by exact equality against each truncated dimension; if it
		// equals none of the four, no button starts checked.
		if (fontsize == (int)getResources().getDimension(R.dimen.fontsize_small)) fontSizeGroup.check(R.id.fragment_settings_fontsize_group_small); 
		if (fontsize == (int)getResources().getDimension(R.dimen.fontsize_medium)) fontSizeGroup.check(R.id.fragment_settings_fontsize_group_medium);
		if (fontsize == (int)getResources().getDimension(R.dimen.fontsize_large)) fontSizeGroup.check(R.id.fragment_settings_fontsize_group_large);
		if (fontsize == (int)getResources().getDimension(R.dimen.fontsize_xlarge)) fontSizeGroup.check(R.id.fragment_settings_fontsize_group_xlarge);
		// As with the switches, check() runs before this listener is attached, so restoring the
		// saved choice writes nothing.
		fontSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { 
			  public void onCheckedChanged(RadioGroup group, int checkedId) {
				  SharedPreferences settings = getActivity().getSharedPreferences("AM730", Context.MODE_PRIVATE);
				  SharedPreferences.Editor editor = settings.edit();
				  // An id outside the four cases leaves the editor empty, and the commit below
				  // then changes nothing.
				  switch (checkedId){
				  	case R.id.fragment_settings_fontsize_group_small:
				  		Log.d("hihi", "hihi settings:"+(int)getResources().getDimension(R.dimen.fontsize_small));
				  		editor.putInt("FONTSIZE", (int)getResources().getDimension(R.dimen.fontsize_small));
				  		break;
				  	case R.id.fragment_settings_fontsize_group_medium:
				  		Log.d("hihi", "hihi settings:"+(int)getResources().getDimension(R.dimen.fontsize_medium));
				  		editor.putInt("FONTSIZE", (int)getResources().getDimension(R.dimen.fontsize_medium));
				  		break;
				  	case R.id.fragment_settings_fontsize_group_large:
				  		Log.d("hihi", "hihi settings:"+(int)getResources().getDimension(R.dimen.fontsize_large));
				  		editor.putInt("FONTSIZE", (int)getResources().getDimension(R.dimen.fontsize_large));
				  		break;
				  	case R.id.fragment_settings_fontsize_group_xlarge:
				  		Log.d("hihi", "hihi settings:"+(int)getResources().getDimension(R.dimen.fontsize_xlarge));
				  		editor.putInt("FONTSIZE", (int)getResources().getDimension(R.dimen.fontsize_xlarge));
				  		break;
				  }
				  
				  editor.commit(); 
			  } 
			});
		
		// Download Buttons
		View btn_download = view.findViewById(R.id.fragment_settings_download);
		btn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			    // Index 0 downloads the text edition only; index 1 downloads the text edition and
			    // then the page edition.
			    final CharSequence[] items = {"文字版新聞", "原味版新聞"};
			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setTitle("請選擇");
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	if (item == 0){
			        		new TextNewsDownloader(getActivity()).execute();
			        	}
			        	// Two separate tasks are started; with the default AsyncTask executor on
			        	// newer Android versions they run one after the other.
			        	if(item == 1){
			        		// 文字版
			        		new TextNewsDownloader(getActivity()).execute();
			        		// 原味版
			        		new FlipNewsDownloader(getActivity()).execute();
			        	}
			        	
			        }
			    });

			    AlertDialog alert = builder.create();
			    alert.show();
				
				
			}
		});
		 
		// About & Privacy
		View btn_about = view.findViewById(R.id.fragment_settings_about);
		btn_about.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The child manager ties the dialog to this fragment rather than to the hosting
				// activity.
				FragmentManager fm = getChildFragmentManager();
				AboutANDPrivacyFragment dialog = new AboutANDPrivacyFragment();
				dialog.show(fm, "私穩政策/免責聲明");
			}
		});
    }

	/**
	 * Downloads the text edition: it reads the date list, keeps only its first entry, and for each
	 * section saves the icon, the article list JSON and every article's author logo, list
	 * thumbnail and image pair, reporting progress as 10 for the date list plus an equal share of
	 * 90 per section.
	 */
	private class TextNewsDownloader extends AsyncTask<Void, Integer, String>{
		
		private Context mContext;
		private ProgressDialog loadingDialog;
		/**
		 * Holds the parsed date list; of its entries only the first is used.
		 */
		DateListJSON dates;
		
		TextNewsDownloader(Context context){
			mContext = context;
			
			// Built in the constructor, which runs on the thread that creates the task; it cannot
			// be cancelled, so it stays until onPostExecute.
			loadingDialog = new ProgressDialog(mContext);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadingDialog.setMessage("下載文字版中. 請稍候...");
			loadingDialog.setCancelable(false);
			loadingDialog.setMax(100);
		}
		
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
		 * visible to the UI thread.
		 */
		private boolean download_success = false;
		
		@Override
		protected String doInBackground(Void... params) {
			// Stays empty when the list is null or empty; success then stays false and no date is
			// stored.
			String currentDate = "";
			SharedPreferences settings = getActivity().getSharedPreferences("AM730", Context.MODE_PRIVATE);
			
			try{
				
				dates = EndPoints.parseURIWithClass(mContext, Uri.parse(Commons.baseLink + Commons.DateListName), DateListJSON.class);

				// A null or empty date list skips all work, so the task ends with the failure
				// toast.
				if (dates != null && dates.size() != 0) {
					int progress_index = 0;
					DateListJSON.DateObj mDate = dates.get(0);
					currentDate = mDate.date;
					// If current downloaded date list is current date, then simply don't download anything
					if (mDate.date.equals(settings.getString("textnews", ""))){
						download_success = true;
						return null;
					}else{
						// If the date is not equal - remove old files
						SharedPreferences.Editor editor = settings.edit();
						// The marker is cleared before old files are deleted, so a run that stops
						// midway is never taken as complete next time.
						editor.putString("textnews", "");
						editor.commit();
					}
					// Removes the whole text-edition folder, so files of an older date never mix
					// with the new ones.
					Commons.DeleteRecursive(Commons.getUserLocalStorageOfflineNewsDirectory(mContext));

					
					String filename;
					
					// Saves only the first date entry, under the date list's own file name, for
					// offline reading.
					Commons.writeToJSONFile(mContext, mDate, Commons.getUserLocalStorageOfflineNewsByFileName(mContext, Commons.DateListName), DateListJSON.DateObj.class);
					
					progress_index += 10;
					publishProgress(progress_index);
					
					// Integer division: 4 sections give 22 each and the bar ends at 98; 7 sections
					// give 12 and it ends at 94.
					int interval = 90 / mDate.sections.size();
					
					for (DateListJSON.DateObj.Sections section: mDate.sections){
						/*
						 * INSIDE A SECTION
						 */
						// Section Icon
						filename = Commons.FromJSONurlToFilename(section.icon2);  // The filename is generated from extracting the file name from the original download url.
						EndPoints.downloadFileFromURL(mContext, section.icon2, Commons.getUserLocalStorageOfflineNewsIconByFilename(mContext,filename));
						
						/*
						 * INSIDE AN ARTICLE LIST
						 */
						filename = Commons.FromJSONurlToFilename(section.datesec_xml);
						// Each section's article list is both parsed here and saved locally, so
						// the offline reader can open it without the network.
						ContentJSON articleList = EndPoints.parseURIWithClass(mContext, Uri.parse(section.datesec_xml), ContentJSON.class);
						Commons.writeToJSONFile(mContext, articleList, Commons.getUserLocalStorageOfflineNewsByFileName(mContext, filename), ContentJSON.class);
						
						for (ContentJSON.Article article: articleList.articleItems){
							/*
							 * INSIDE A SINGLE ARTICLE 
							 */
							// Check column author logo
							if (article.column != null && article.column.authorLogo != null && article.column.authorLogo.length() > 0){
								String col_logo_file_name = Commons.FromJSONurlToFilename(article.column.authorLogo);
								EndPoints.downloadFileFromURL(mContext, article.column.authorLogo, Commons.getUserLocalStorageOfflineNewsAuthorLogoByFilename(mContext,col_logo_file_name));								
							}
							
							// Article List Thumbnail down
							if (article.thumbnail != null && article.thumbnail.length() > 0){
								String thumbnail_file_name = Commons.FromJSONurlToFilename(article.thumbnail);
								EndPoints.downloadFileFromURL(mContext, article.thumbnail, Commons.getUserLocalStorageOfflineNewsListThumbByFilename(mContext,thumbnail_file_name));
							}
							
							// Get all the thumbnails
							if (article.images != null && article.images.size() > 0){
								// There are images inside a single article
								for (ContentJSON.Article.Image img: article.images){
									// Each image has a thumbnail and a large version, saved to two
									// separate folders under names derived from their URLs.
									String thumb_file_name = Commons.FromJSONurlToFilename(img.thumb);
									String large_file_name = Commons.FromJSONurlToFilename(img.large);
									EndPoints.downloadFileFromURL(mContext,img.thumb,Commons.getUserLocalStorageOfflineNewsThumbByFilename(mContext,thumb_file_name));
									EndPoints.downloadFileFromURL(mContext,img.large,Commons.getUserLocalStorageOfflineNewsOriginalByFileName(mContext,large_file_name));
								}
							}
						} // end article list
						
						progress_index += interval;
						publishProgress(progress_index);
					} // end for each section
					
	
					// Reached only when every parse, write and download above finished without an
					// IOException.
					download_success = true;
				}
				
			}catch(IOException ie){
				// An IOException ends the run early; files already saved stay, but the marker is
				// still empty, so the next run deletes them and starts over.
				ie.printStackTrace();
				download_success = false;
			}
			
			// On the skip path the early return leaves before this step, and the stored date
			// already matches.
			if (download_success){
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("textnews", currentDate);
				editor.commit();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Runs on the UI thread, so the dialog and toast can be touched here.
			loadingDialog.dismiss();
			String msg2display;
			if (download_success){
				msg2display = "文字版下載完成";
			}else{
				msg2display = "文字版下載失敗";
			}
			Toast.makeText(mContext, msg2display, Toast.LENGTH_SHORT).show();

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Each value is cumulative, for example 10 after the date list and 32 after the first
			// of 4 sections.
			loadingDialog.setProgress(values[0]);
		}
	}

	/**
	 * Downloads the page edition: it reads the page date list, keeps the first entry, saves it and
	 * that date's page list JSON, then downloads each page's thumbnail and large image, with the
	 * same cache check, reset, progress scale and success marker as the text downloader but under
	 * the "flipnews" key and folder.
	 */
	private class FlipNewsDownloader extends AsyncTask<Void, Integer, String>{
		
		private Context mContext;
		private ProgressDialog loadingDialog;
		List<FlipDateListJSON.FlipDateObj> flipDateList;
		
		FlipNewsDownloader(Context context){
			mContext = context;
			
			loadingDialog = new ProgressDialog(mContext);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadingDialog.setMessage("下載原味版中. 請稍候...");
			loadingDialog.setCancelable(false);
			loadingDialog.setMax(100);
		}
		
		boolean download_success = false;
		
		@Override
		protected String doInBackground(Void... params) {
			String currentDate = "";
			SharedPreferences settings = getActivity().getSharedPreferences("AM730", Context.MODE_PRIVATE);
			

			try{
				
				// Parsed as a FlipDateListJSON but held as a list, whose first element is the
				// newest date used below.
				flipDateList = EndPoints.parseURIWithClass(mContext, Uri.parse(Commons.baseLink + Commons.FlipListName), FlipDateListJSON.class);

				if (flipDateList != null && flipDateList.size() != 0){
					
					int progress_index = 0;
					FlipDateListJSON.FlipDateObj mDateObj = flipDateList.get(0);
					currentDate = mDateObj.date;
					// If current downloaded date list is current date, then simply don't download anything
					if (mDateObj.date.equals(settings.getString("flipnews", ""))){
						download_success = true;
						return null;
					}else{
						// If the date is not equal - remove old files
						SharedPreferences.Editor editor = settings.edit();
						// Cleared before the folder is deleted, for the same reason as in the text
						// downloader.
						editor.putString("flipnews", "");
						editor.commit();
					}
					
					Commons.DeleteRecursive(Commons.getUserLocalStorageOfflineFlipDirectory(mContext));
					
					Commons.writeToJSONFile(mContext, mDateObj, Commons.getUserLocalStorageOfflineFlipByFilename(mContext, Commons.FlipListName), FlipDateListJSON.FlipDateObj.class);
					
					// The page list is fetched from the URL in the date entry and saved under a
					// file name derived from that URL.
					String flipJSONFilename = Commons.FromJSONurlToFilename(mDateObj.date_xml);
					FlipNewsListJSON mFlipNews = EndPoints.parseURIWithClass(mContext, Uri.parse(mDateObj.date_xml), FlipNewsListJSON.class);
					Commons.writeToJSONFile(mContext, mFlipNews, Commons.getUserLocalStorageOfflineFlipByFilename(mContext, flipJSONFilename), FlipNewsListJSON.class);
					
					progress_index += 10;
					publishProgress(progress_index);
					
					// The step comes from the declared page count, for example "30" gives 3 per
					// page and the bar reaches 100 after 30 pages.
					int interval = 90 / Integer.parseInt(mFlipNews.ttlpage);
					
					// Reads page_large at the same index, so it must have at least as many entries
					// as page_thumb.
					for (int i = 0; i < mFlipNews.page_thumb.size(); i++){
						String thumbFileName = Commons.FromJSONurlToFilename(mFlipNews.page_thumb.get(i));
						String orgFileName = Commons.FromJSONurlToFilename(mFlipNews.page_large.get(i));
						EndPoints.downloadFileFromURL(mContext, mFlipNews.page_thumb.get(i), Commons.getUserLocalStorageOfflineFlipThumbByFilename(mContext,thumbFileName));
						EndPoints.downloadFileFromURL(mContext, mFlipNews.page_large.get(i), Commons.getUserLocalStorageOfflineFlipOriginalByFilename(mContext,orgFileName));
						progress_index += interval;
						publishProgress(progress_index);
					}
					
					download_success = true;
				}
				
			}
			catch(IOException ie)
			{
				ie.printStackTrace();
				download_success = false;
			}
			
			if (download_success){
				SharedPreferences.Editor editor = settings.edit();
				// The date is saved only after every page image was downloaded, which lets the
				// next run skip this date.
				editor.putString("flipnews", currentDate);
				editor.commit();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismisses the non-cancellable dialog before reporting the result, which leaves the
			// screen usable again.
			loadingDialog.dismiss();
			String msg2display;
			if (download_success){
				msg2display = "原味版下載完成";
			}else{
				msg2display = "原味版下載失敗";
			}
			Toast.makeText(mContext, msg2display, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			loadingDialog.setProgress(values[0]);
		}
	
	}
	
}
