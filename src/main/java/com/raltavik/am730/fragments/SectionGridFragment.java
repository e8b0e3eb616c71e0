/*
 * Shows one category's article titles as a grid, each with an optional thumbnail, and opens an
 * article when its title is tapped. The category comes from the fragment arguments as a compact
 * record plus the zip file. onViewCreated loads the full category off the main thread through
 * loadCategoryWithCaching, which reads a serialized copy from the date's cache folder or parses
 * the zip and writes that copy. Once loaded, the category is kept in mMyCategory, so a recreated
 * view reuses it without another load. TitleAdapter picks each thumbnail from the thumbnail zip, a
 * cached file or its URL, in that order.
 */
package com.raltavik.am730.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltavik.am730.Commons;
import com.raltavik.am730.MainActivity;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.GridViewOver;
import com.raltavik.am730.controls.ImageDownloadThreadPoolProvider;
import com.raltavik.am730.fileinterpretor.ZipTextFile;
import com.raltavik.am730.parser.CategoryContentParser;
import com.raltavik.am730.parser.CategoryContentParser.Category;
import com.raltavik.am730.parser.CategoryContentParser.CategoryCompact;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * One category of the text edition home: its article titles in a grid; a title opens the article.
 * Also parses a category with its articles out of the text zip, cached in the date folder.
 */
public class SectionGridFragment extends Fragment {

	private static final String CATEGORY_TAG = "CategoryCompact";
	private static final String ZIP_TAG = "ZipFile";

	private Category mCategory;
	private GridViewOver mGridView;

	/**
	 * Both values go into the argument Bundle as Serializable, so the fragment can be rebuilt from
	 * its arguments alone.
	 */
	public static SectionGridFragment newInstance(CategoryCompact category, File zipFile) {
		SectionGridFragment fragment = new SectionGridFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(CATEGORY_TAG, category);
		bundle.putSerializable(ZIP_TAG, zipFile);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Slashes become underscores so the zip path turns into one flat file name in the date folder;
	 * for example "news/local.xml" gives "category_news_local.xml".
	 */
	private static File getCategoryCacheFile(Context context, CPDate cpDate, String zipPath) {
		return new File(Commons.getCacheFolderByCPubDate(context, cpDate), "category_" + zipPath.replace('/', '_'));
	}

	/**
	 * The result of delete is ignored, so a missing file is not an error. The next
	 * loadCategoryWithCaching then parses the zip again.
	 */
	public static void cleanCategoryCache(Context context, CPDate cpDate, File zipFile, String zipPath) {
		getCategoryCacheFile(context, cpDate, zipPath).delete();
	}

	/**
	 * Exceptions from parsing the zip or writing the cache reach the caller; onViewCreated catches
	 * them and treats the category as not loaded.
	 */
	public static Category loadCategoryWithCaching(Context context, CPDate cpDate, File zipFile, String zipPath) throws Exception {
		File cacheFile = getCategoryCacheFile(context, cpDate, zipPath);
		// an unreadable cache is parsed again from the zip
		Category category = (Category) Commons.readObject(cacheFile);
		if (category == null) {
			category = new ZipTextFile(zipFile, context.getResources()).getCategory(zipPath);
			Commons.writeObject(cacheFile, category);
		}
		return category;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_section_grid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mGridView = (GridViewOver) view.findViewById(R.id.gridview);
		// The clicked position indexes the category's newsContents, the same list TitleAdapter
		// shows. The cast means the host must be MainActivity.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((MainActivity) getActivity()).goToContent(mCategory, position);
			}
		});
		// A category already loaded for this fragment instance is reused when only the view is
		// recreated, so the zip is not read again.
		if (mCategory != null) {
			mGridView.setAdapter(new TitleAdapter(getActivity(), mCategory, (DateProvider) getActivity(),
					(ImageDownloadThreadPoolProvider) getActivity()));
			return;
		}
		final CategoryCompact compact = (CategoryCompact) getArguments().getSerializable(CATEGORY_TAG);
		final File zipFile = (File) getArguments().getSerializable(ZIP_TAG);
		// The application context and the date are taken here on the main thread, so the
		// background work does not touch the activity.
		final Context context = getActivity().getApplicationContext();
		final CPDate cpDate = ((DateProvider) getActivity()).getCPDate();
		new AsyncTaskCompat<Void, Void, Category>() {
			@Override
			protected Category doInBackground(Void... params) {
				try {
					return loadCategoryWithCaching(context, cpDate, zipFile, compact.zipPath);
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Category result) {
				mCategory = result;
				// The view may have been destroyed or the fragment detached while loading ran; in
				// that case only mCategory is stored, and the next onViewCreated builds the
				// adapter from it.
				if (result != null && mGridView != null && getActivity() != null)
					mGridView.setAdapter(new TitleAdapter(getActivity(), result, (DateProvider) getActivity(),
							(ImageDownloadThreadPoolProvider) getActivity()));
			}
		}.execute();
	}

	@Override
	public void onDestroyView() {
		// Clearing the field is what lets onPostExecute detect a destroyed view.
		mGridView = null;
		super.onDestroyView();
	}

	/**
	 * The titles of a category's articles, each with its thumbnail from the edition's thumbnail zip
	 * or, without it, from its URL into the date folder.
	 */
	public static class TitleAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private final Category mCategory;
		private final File mCacheBase;
		private final ImageDownloadThreadPoolProvider mThreadPoolProvider;

		public TitleAdapter(Context context, Category category, DateProvider dateProvider,
				ImageDownloadThreadPoolProvider threadPoolProvider) {
			mInflater = LayoutInflater.from(context);
			mCategory = category;
			// The date folder is resolved once per adapter; every thumbnail path below is built
			// from it.
			mCacheBase = Commons.getCacheFolderByCPubDate(context, dateProvider.getCPDate());
			mThreadPoolProvider = threadPoolProvider;
		}

		@Override
		public int getCount() {
			return mCategory.newsContents.size();
		}

		@Override
		public CategoryContentParser.Category.NewsContent getItem(int position) {
			return mCategory.newsContents.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, matching the position passed to goToContent.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.item_title, parent, false);
			CategoryContentParser.Category.NewsContent news = getItem(position);
			((TextView) convertView.findViewById(R.id.txtTitle)).setText(news.title);
			AsyncImageView aimgThumbnail = (AsyncImageView) convertView.findViewById(R.id.aimgThumbnail);
			// Recycled rows still show the previous item's bitmap until the new image arrives, so
			// it is cleared first.
			aimgThumbnail.setImageBitmap(null);
			// A null or blank thumbnail hides the image, and the row returns early. The next line
			// makes it visible again for recycled rows that were hidden.
			if (news.thumbnail == null || news.thumbnail.trim().length() == 0) {
				aimgThumbnail.setVisibility(View.GONE);
				return convertView;
			}
			aimgThumbnail.setVisibility(View.VISIBLE);
			// The file name is the URL's last path segment; a thumbnail ending in "/img/a.jpg" is
			// looked up as "a.jpg" in the zip and cached as "thumb_a.jpg".
			String filename = Uri.parse(news.thumbnail).getLastPathSegment();
			File zipFile = new File(mCacheBase, "text_content_thumbnail.zip");
			File file = new File(mCacheBase, "thumb_" + filename);
			ExecutorService executor = mThreadPoolProvider.getImageDownloadThreadPool();
			// The thumbnail zip is checked first, then a single cached file, and only then a
			// download from the URL into that file. All three run on the activity's image thread
			// pool.
			if (zipFile.exists())
				aimgThumbnail.setAsyncImageByZipPhotoFile(zipFile, filename, file.getAbsolutePath(), false, executor, null);
			else if (file.exists())
				aimgThumbnail.setAsyncImageByFile(file, file.getAbsolutePath(), executor, null);
			else
				aimgThumbnail.setAsyncImageByUrl(news.thumbnail, file.getAbsolutePath(), file, executor, null);
			return convertView;
		}
	}
}
