/*
 * Shows a cancelable dialog listing issue dates read from the list stored through Commons, newest
 * first, inside a pull-to-refresh list. A pull binds DownloaderService, downloads the news list
 * and, only when its newest date is later than the stored newest date, saves it and replaces the
 * rows. Tapping a row dismisses the dialog and hands that date to the host activity, which must
 * implement OnDateSelectedCallback; otherwise the cast throws and the error is only printed.
 */
package com.raltavik.am730.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.raltavik.am730.Commons;
import com.raltavik.am730.DownloaderService;
import com.raltavik.am730.R;
import com.raltavik.am730.parser.MobileNewsListParser;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DateSelectionDialogFragment extends DialogFragment implements PullToRefreshBase.OnRefreshListener<ListView> {
	private ServiceConnection mServiceConnection;
	/**
	 * Shared by onCreateDialog, which fills it first, and the download callback, which may replace
	 * its rows.
	 */
	private DateListAdapter mAdapter;
	
	public static class DateListAdapter extends BaseAdapter {
		/**
		 * Holds the rows in display order; clear and addAll do not notify the list, so callers
		 * must call notifyDataSetChanged after changing a list that is already shown.
		 */
		private ArrayList<MobileNewsListParser.NewsList.CPDate> mDataList = new ArrayList<MobileNewsListParser.NewsList.CPDate>();
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read through getItemAt instead; this returns null and getItemId returns 0.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) parent.getContext()
						            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						            	.inflate(R.layout.view_date_list_item, null);
			}
			
			TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
			TextView txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
			
			MobileNewsListParser.NewsList.CPDate cpDate = mDataList.get(index);
			
			txtName.setText(cpDate.CIssueName);
			// The status text is cleared each time so a recycled row never keeps earlier text.
			txtStatus.setText("");
			
			return convertView;
		}
		
		public void clear() {
			mDataList.clear();
		}
		
		public void addAll(Collection<? extends MobileNewsListParser.NewsList.CPDate> dataList) {
			mDataList.addAll(dataList);
		}
		
		public MobileNewsListParser.NewsList.CPDate getItemAt(int index) {
			return mDataList.get(index);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		ArrayList<MobileNewsListParser.NewsList.CPDate> cpDateList = Commons.getDateList(getActivity());
		// With no list stored yet the dialog opens empty, and a pull fills it.
		if (cpDateList == null)
			cpDateList = new ArrayList<MobileNewsListParser.NewsList.CPDate>();
		// Sorting in reverse natural order puts the newest date at index 0, the same order
		// startLoader compares against.
		Collections.sort(cpDateList, Collections.reverseOrder());
		
		// fill the list adapter with the stored dates, newest first
		mAdapter = new DateListAdapter();
		mAdapter.clear();
		mAdapter.addAll(cpDateList);

		PullToRefreshListView mPullToRefreshListView = new PullToRefreshListView(getActivity());
		ILoadingLayout loadingLayoutProxy = mPullToRefreshListView.getLoadingLayoutProxy();
		loadingLayoutProxy.setPullLabel(getString(R.string.pulllist_pull));
		loadingLayoutProxy.setReleaseLabel(getString(R.string.pulllist_release));
		loadingLayoutProxy.setRefreshingLabel(getString(R.string.pulllist_refreshing));
		
		mPullToRefreshListView.setBackgroundResource(android.R.color.white);
		mPullToRefreshListView.setOnRefreshListener(this);

		mPullToRefreshListView.setAdapter(mAdapter);
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				try {
					// Positions above zero are shifted down by one before the adapter is read:
					// tapping position 3 reads item 2, and positions 0 and 1 both read item 0.
					int index = which > 0 ? which - 1 : which;
					
					// The dialog is dismissed before the callback runs, so the callback does not
					// depend on this dialog still being shown.
					DateSelectionDialogFragment.this.dismiss();
					
					OnDateSelectedCallback mOnDateSelectedCallback = 
							(OnDateSelectedCallback) getActivity();
					
					mOnDateSelectedCallback.OnDateSelected(mAdapter.getItemAt(index));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.setView(mPullToRefreshListView);
		
		// Cancelation is set on both the fragment and the builder, and touching outside also
		// cancels.
		setCancelable(true);
		builder.setCancelable(true);
		
		Dialog result = builder.create();
		result.setCanceledOnTouchOutside(true);
		
		return result;
	}

	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		Intent serviceIntent = new Intent(getActivity(), DownloaderService.class);
		// Kept in a field so the callback can unbind this same connection once the download has
		// been started.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					DownloaderService.Binder binder = (DownloaderService.Binder) service;

					// Each pull makes a new binding; the binding is used only to reach the
					// service, and it is released right after the download is requested.
					startLoader(binder.getService(), refreshView);
					
					getActivity().unbindService(mServiceConnection);
				} catch(Exception ex) {
					ex.printStackTrace();

				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};
		                                                            
		// BIND_AUTO_CREATE creates the service if it is not already running.
		getActivity().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	protected void startLoader(DownloaderService service, final PullToRefreshBase<ListView> refreshView) {
		// The pull indicator is stopped on success, failure and cancelation; a timeout and task
		// creation leave it as it is.
		service.downloadNewsList(new DownloaderService.NewsListCallback() {
			@Override
			public void onAsyncTaskCreated(AsyncTaskCompat asyncTask) {
			}
			
			@Override
			public void onNewsCatelogReceived(MobileNewsListParser.NewsList newsList) {
				try {
					ArrayList<MobileNewsListParser.NewsList.CPDate> localDateList = Commons.getDateList(getActivity());
					// A missing or empty stored list takes any remote list; an empty remote list
					// changes nothing.
					if (localDateList != null)
						Collections.sort(localDateList, Collections.reverseOrder());
					
					ArrayList<MobileNewsListParser.NewsList.CPDate> remoteDateList = newsList.items;
					// Sorts the downloaded items in place, so the list that is saved and shown is
					// newest first.
					Collections.sort(remoteDateList, Collections.reverseOrder());
					
					if (!remoteDateList.isEmpty()) {
						MobileNewsListParser.NewsList.CPDate lastRemoteDate = remoteDateList.get(0);
						
						// Only a remote newest date greater than the stored newest replaces the
						// list; equal or older dates keep the current rows.
						if (localDateList == null || localDateList.isEmpty() || localDateList.get(0).compareTo(lastRemoteDate) < 0) {
							Commons.setDateList(getActivity(), remoteDateList);
							
							mAdapter.clear();
							mAdapter.addAll(remoteDateList);
							// The dialog's list is already showing this adapter, so it must be
							// told to redraw.
							mAdapter.notifyDataSetChanged();
							
							return;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			@Override
			public void onSuccess() {
				refreshView.onRefreshComplete();
			}
			
			@Override
			public void onFailed() {
				refreshView.onRefreshComplete();
			}
			
			@Override
			public void onConnectionTimedOut() {
			}
			
			@Override
			public void onCanceled() {
				refreshView.onRefreshComplete();
            }
		});
	}
	
	/**
	 * The host activity implements this to receive the date picked in the list.
	 */
	public interface OnDateSelectedCallback {
		public void OnDateSelected(MobileNewsListParser.NewsList.CPDate cpDate);
	}
}
