/*
 * Shows a section's articles as full-screen swipeable pages inside a dialog. Its title-bar buttons
 * open the printed-page image, share the current article and bookmark it. Callers pass the list,
 * section and start position through one of the two setArguments overloads before showing it: the
 * three-argument form fills mArticleItems and clears amFresh, while the four-argument form fills
 * mArticleItems_fresh and sets amFresh from its flag. Both overloads also copy the values into the
 * argument bundle, so onCreate can restore them after the system recreates the fragment. amFresh
 * then selects which list the pager adapter and the share and bookmark buttons read, and whether
 * the original-page button can appear. Bookmarks are kept as one Gson-serialized ContentJSON in a
 * local file that is read, extended and rewritten whole.
 */
package com.raltavik.am730.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.server.Commons;
import com.raltavik.json.ContentJSON;
import com.raltavik.json.ContentJSON.Article;
import com.raltavik.json.ContentJSON.Article.Image;
import com.raltavik.json.DateListJSON.DateObj.Sections;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class ContentViewPagerFragment extends DialogFragment
{
	private static final String TAG = ContentViewPagerFragment.class.getSimpleName();
	
	/**
	 * Page to open first; it is also an index into whichever list amFresh makes active.
	 */
	private int mPos;
	private List<Article> mArticleItems;
	private List<Article> mArticleItems_fresh;
	private Sections mSection;
	private ContentAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Original-page button; its visibility is set in onViewCreated and again on each page change.
	 */
	private Button orgBtn;
	
	/**
	 * When true, mArticleItems_fresh is the active list and the original-page button stays hidden.
	 */
	private boolean amFresh = false;
	/**
	 * Cleared by disableBookmark; when false the bookmark button is hidden and gets no listener.
	 */
	private boolean bookmarkenable = true;
	
	/**
	 * The bundle gets a new ArrayList holding the items, since putSerializable needs a
	 * Serializable value; mArticleItems keeps the caller's list object itself.
	 */
	public void setArguments(List<Article> tList, Sections tSection, int position)
	{
		amFresh = false;
		mArticleItems = tList;
		mSection = tSection;
		mPos = position;
		arguments().putSerializable("articles", new ArrayList<Article>(tList));
		arguments().putSerializable("section", tSection);
		arguments().putInt("position", position);
	}
	
	/**
	 * Also stored under "bookmark" so the choice survives recreation; call it before the view is
	 * created, because onCreateView reads bookmarkenable only once.
	 */
	public void disableBookmark()
	{
		bookmarkenable = false;
		arguments().putBoolean("bookmark", false);
	}
	
	/**
	 * The fragment's arguments, from which onCreate takes the values back when the system
	 * recreates the fragment.
	 */
	private Bundle arguments()
	{
		// Attaches an empty bundle on first use, so later puts land in the bundle the fragment
		// keeps.
		if (getArguments() == null)
			super.setArguments(new Bundle());
		return getArguments();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// mSection is still null only when no setter ran on this instance, as after recreation.
		// The presence of "diff" tells which overload stored the values, so the same list field
		// and amFresh value come back.
		if (mSection == null && args != null && args.containsKey("section"))
		{
			List<Article> list = (List<Article>) args.getSerializable("articles");
			Sections section = (Sections) args.getSerializable("section");
			if (args.containsKey("diff"))
				setArguments(list, section, args.getInt("position"), args.getBoolean("diff"));
			else
				setArguments(list, section, args.getInt("position"));
			// Read after the setter, which leaves this flag alone; a missing key keeps bookmarks
			// enabled.
			bookmarkenable = args.getBoolean("bookmark", true);
		}
	}
	
	/**
	 * Unlike the three-argument form, this leaves mArticleItems as it was and stores the list only
	 * as the fresh list.
	 */
	public void setArguments(List<Article> tList, Sections tSection, int position, boolean diff)
	{
		amFresh = diff;
		mArticleItems_fresh = tList;
		mSection = tSection;
		mPos = position;
		arguments().putSerializable("articles", new ArrayList<Article>(tList));
		arguments().putSerializable("section", tSection);
		arguments().putInt("position", position);
		arguments().putBoolean("diff", diff);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"requestCode: " + requestCode);
        Log.d(TAG,"resultCode: " + resultCode);
        Log.d(TAG,"data: " + (data != null ? data.getDataString() : null));
        
        /* Pass the onActivityResult to the sub-fragments */
        FragmentManager fragmentManager = getChildFragmentManager();
        // getFragments can hold null slots, hence the check below; each child, including the
        // pager's pages, receives the same result.
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments!=null)
        {
	        for( int i = 0; i<fragments.size();i++)
	        {
	        	Fragment fragment = fragments.get(i);
	        	if (fragment != null)
		        {
		        	fragment.onActivityResult(requestCode, resultCode, data);
		        }
	        }
        }
        
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		// A plain Dialog with no title, a white background and full-screen size, so the pages fill
		// the screen.
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_content);
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return (dialog);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View view = inflater.inflate(R.layout.fragment_content, container);
    	
    	// If the section or its colour lookup throws, the exception is printed and the title bar
    	// keeps its layout colour.
    	try { view.findViewById(R.id.fragment_content_titlebar).setBackgroundColor(mSection.getColor()); } catch (Exception e) { e.printStackTrace(); }
    	
    	orgBtn = (Button) view.findViewById(R.id.fragment_content_titlebar_btnOrg);
    	orgBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int position = mPager.getCurrentItem();
				
				
				// Only non-fresh articles outside the column section have a printed page;
				// otherwise a toast reports that none exists.
				if( !amFresh && !mSection.sectionID.equals(Sections.ColumnCreation().sectionID) )
				{
					// Printed page numbers start at 1 and the activity's page list at 0, so a
					// newspaperPage of "5" asks for index 4. A value that is not an integer makes
					// parseInt throw, and this listener does not catch it.
					String pageNum = mArticleItems.get(position).newspaperPage;
					int pageNumber = Integer.parseInt(pageNum) - 1;
					
					Image tImage = null;
					MainActivity mainActivity = (MainActivity) getActivity();
					if (mainActivity != null)
					{
						tImage = mainActivity.getFlipNewsPage(pageNumber);
					}
						
					// A null image, including when the activity is already gone, shows a toast
					// instead of the dialog.
					if (tImage != null)
					{
						FragmentManager fm = getChildFragmentManager();
						OriginalViewDialogFragment imageViewDialogFragment;
						imageViewDialogFragment = new OriginalViewDialogFragment();
						imageViewDialogFragment.setArguments(tImage,true,false);
						imageViewDialogFragment.show(fm, "原味版");
					}
					else
					{
						Toast.makeText(getActivity(), "原味版暫未能提供", Toast.LENGTH_SHORT).show();
					}
					
				}
				else
				{
					Toast.makeText(getActivity(), "暫無原味版", Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
		View sharebtn = view.findViewById(R.id.fragment_content_titlebar_btnshare);
		sharebtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The current pager index picks the article from the active list. Its link goes
				// out as the text and its title as the subject through a system chooser.
				int position = mPager.getCurrentItem();
				
				String link, title;
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				
				if (amFresh)
				{
					link = mArticleItems_fresh.get(position).articleURL;
					title = mArticleItems_fresh.get(position).title;
				}
				else
				{
					link = mArticleItems.get(position).articleURL;
					title = mArticleItems.get(position).title;
				}
				
				intent.putExtra(android.content.Intent.EXTRA_TEXT, link );
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		        startActivity(Intent.createChooser(intent, "分享至"));
			}
		});
    	
		View addbtn = view.findViewById(R.id.fragment_content_titlebar_btnadd);
		if(! bookmarkenable)
		{
			addbtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			addbtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Takes the current page's article from the list that amFresh makes active.
					int position = mPager.getCurrentItem();
					
					Article t_article = new Article();
					
					if (amFresh)
					{
						t_article = mArticleItems_fresh.get(position);
					}
					else
					{
						t_article = mArticleItems.get(position);
					}
					
					// Every path below either reports a duplicate or rewrites the whole file
					// through writeToBookmark.
					File bookmarkFile = Commons.getUserLocalBookmarkFile(getActivity());
					
					if(bookmarkFile.exists())
					{
						String jsonStr = Commons.readUserLocalBookmarkFile(getActivity());
						Gson gson = new Gson();
						
						ContentJSON currContentJSONObj = null;
						try
						{
							// A JsonParseException leaves currContentJSONObj null, so the file is
							// replaced by a new list holding only this article.
							currContentJSONObj = gson.fromJson(jsonStr, ContentJSON.class);
						}
						catch (JsonParseException e)
						{
							e.printStackTrace();
						}
						
						if(currContentJSONObj != null)
						{
							if(currContentJSONObj.articleItems != null)
							{
								if(currContentJSONObj.articleItems.size() != 0)
								{
									boolean article_exist = false;
									// Duplicates are matched by articleID; the loop runs to the
									// end even after a match, with the same result.
									for(Article tmpArticle : currContentJSONObj.articleItems)
										if(tmpArticle.articleID.equals(t_article.articleID))
											article_exist = true;
									
									if(article_exist)
									{
										Toast.makeText(getActivity(), "已收藏", Toast.LENGTH_SHORT).show();
										Log.i("hihi", "hi-article exist:"+article_exist);
									}
									else
									{
										// Appends to the parsed list and rewrites the file,
										// keeping the stored date and section fields.
										currContentJSONObj.articleItems.add(t_article);
										writeToBookmark(currContentJSONObj);
									}
								}
								else
								{
									// An empty stored list is replaced by a new bookmark container
									// holding this one article. The same container is built for a
									// missing list, unparsable content and a missing file.
									ContentJSON bookmarkJson = new ContentJSON();
									bookmarkJson.date = "";
									bookmarkJson.sectionName = "已收藏";
									bookmarkJson.sectionID = "bookmark";
									bookmarkJson.articleItems = new ArrayList<Article>();
									bookmarkJson.articleItems.add(t_article);
									
									writeToBookmark(bookmarkJson);
								}
							}
							else
							{
								ContentJSON bookmarkJson = new ContentJSON();
								bookmarkJson.date = "";
								bookmarkJson.sectionName = "已收藏";
								bookmarkJson.sectionID = "bookmark";
								bookmarkJson.articleItems = new ArrayList<Article>();
								bookmarkJson.articleItems.add(t_article);
								
								writeToBookmark(bookmarkJson);
							}
						}
						else
						{
							ContentJSON bookmarkJson = new ContentJSON();
							bookmarkJson.date = "";
							bookmarkJson.sectionName = "已收藏";
							bookmarkJson.sectionID = "bookmark";
							bookmarkJson.articleItems = new ArrayList<Article>();
							bookmarkJson.articleItems.add(t_article);
							writeToBookmark(bookmarkJson);
						}
					}
					else
					{
						ContentJSON bookmarkJson = new ContentJSON();
						bookmarkJson.date = "";
						bookmarkJson.sectionName = "已收藏";
						bookmarkJson.sectionID = "bookmark";
						bookmarkJson.articleItems = new ArrayList<Article>();
						bookmarkJson.articleItems.add(t_article);
						writeToBookmark(bookmarkJson);
					}
				}
			});
		}
		
    	mPager = (ViewPager) view.findViewById(R.id.pager);
    		
    	
    	mPager.setOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	}

			@Override
			public void onPageSelected(int position)
			{
				// Keeps the original-page button visible only where an original can exist, and
				// only for a page index of 0 or more; page 1 gives index 0.
				if (! amFresh && ! mSection.sectionID.equals(Sections.ColumnCreation().sectionID))
				{
					String pageNum = mArticleItems.get(position).newspaperPage;
					// Same rule as the existing comment: "1" gives 0 and shows the button, while
					// "0" gives -1 and hides it.
					int pageNumber = Integer.parseInt(pageNum) - 1;
					
					if (pageNumber >= 0)
						orgBtn.setVisibility(View.VISIBLE);
					else
						orgBtn.setVisibility(View.GONE);
				}
				else
					orgBtn.setVisibility(View.GONE);
			}
			
		});
        return view;
    }
    
    /**
     * Serializes the whole container and overwrites the file: createNewFile does nothing when the
     * file exists, and FileOutputStream without append truncates it first. Success and failure
     * each show a toast, the failure one carrying the exception message.
     */
    private void writeToBookmark(ContentJSON bookmarkJson)
	{
		File bookmarkFile = Commons.getUserLocalBookmarkFile(getActivity());
		
		Gson gson = new Gson();
		String bkmarkStr = gson.toJson(bookmarkJson,ContentJSON.class).toString();
		
		try
		{
			bookmarkFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(bookmarkFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			
			myOutWriter.append(bkmarkStr);
	    	myOutWriter.close();
	    	fOut.close();
	    	Toast.makeText(getActivity(), "已收藏", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * The adapter uses the child fragment manager because the pages live inside this fragment;
     * mPager must already have been set by onCreateView.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	mAdapter = new ContentAdapter(getChildFragmentManager());
    	mPager.setAdapter(mAdapter);
    	
    	if (! amFresh && ! mSection.sectionID.equals(Sections.ColumnCreation().sectionID))
    	{
    		// Only position 0 is handled here: it is already current after setAdapter, so
    		// setCurrentItem(0) reports no page change. Any other start position reaches the
    		// listener when setCurrentItem moves to it.
    		if (mPos == 0)
			{
				String pageNum = mArticleItems.get(0).newspaperPage;
				int pageNumber = Integer.parseInt(pageNum) - 1;
				
				
				
				if (pageNumber >= 0)
					orgBtn.setVisibility(View.VISIBLE);
				else
					orgBtn.setVisibility(View.GONE);
			}
    	}
    	else
    		orgBtn.setVisibility(View.GONE);
    	
    	// Smooth-scrolls to the start page; for mPos above 0 this fires onPageSelected and its
    	// button update.
    	mPager.setCurrentItem(mPos, true);
    }
    
    /**
     * Builds one NewsContentFragment per position from the active list. FragmentPagerAdapter keeps
     * pages it has made in the child manager, so getItem runs only for pages not already there.
     */
    private class ContentAdapter extends FragmentPagerAdapter
    {
    	public ContentAdapter(FragmentManager fm)
    	{
    		super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
			Log.i("hihi", position + " getItem content:"+position);
			
			Fragment genericFragment;
        	if(amFresh)
        	{
        		Article currentObj = mArticleItems_fresh.get(position);
        		
        		// Passes true, matching amFresh, along with the section and the page index.
        		genericFragment = NewsContentFragment.newInstance(mSection, currentObj, true, position);
        	}
        	else
        	{
        		Article currentObj = mArticleItems.get(position);
        		
        		genericFragment = NewsContentFragment.newInstance(mSection, currentObj, false, position);
        	}

    		return genericFragment;
        }

		@Override
        public int getCount()
		{
			// The count follows the same list as getItem, so every index the pager asks for stays
			// inside that list.
			int i;
			if(amFresh)
				i = 0 + mArticleItems_fresh.size();
			else
			{
				i = 0 + mArticleItems.size();
			}
			return i;
        }
    }


}
