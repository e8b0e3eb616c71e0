/*
 * Shows the sections of one date as swipeable tabs, each page a grid of news. The host passes
 * every list through the setArguments overload before the view exists. NewsCatAdapter builds
 * AmFreshGridFragment_v2 pages for the four AM Fresh section ids, each with its own list. It
 * builds NewsGridFragment pages for all other sections, whose articles come from mContentList.
 * Selecting a tab sets MainActivity's action bar colour to that section's colour, and the first
 * page's colour is applied directly when the view is built.
 */
package com.raltavik.am730.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.json.ContentJSON;
import com.raltavik.json.DateListJSON;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SectionGridFragment extends Fragment {

    private ViewPager mPager;
    /**
     * Drives the tab count, titles and colours; mContentList has entries only for sections that
     * are not AM Fresh.
     */
    private List<DateListJSON.DateObj.Sections> mSections;
    private List<ContentJSON> mContentList;
    /**
     * Page shown when the view is created; onViewCreated also uses it to decide whether to set the
     * first colour directly.
     */
    private int mSelectedPage;
    private List<Integer> colorArray;

    private ContentJSON mAMFreshList;
    private ContentJSON mAMFreshColList;
    private ContentJSON mAMFreshShoppingList;
    private ContentJSON mAMFreshJetsoList;
    public SectionGridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the layout's own root layout parameters are not resolved against a
        // parent.
        return inflater.inflate(R.layout.fragment_newlist_maintab, null);
    }

    /**
     * Builds one entry per section by parsing its colour as a decimal integer, so "16711680" gives
     * 16711680. A value such as "#FF0000" throws and stores android.R.color.black instead. A null
     * or empty section list leaves the list empty.
     */
    public void createColorArray() {
        colorArray = new ArrayList<Integer>();
        if (mSections != null && mSections.size() > 0) {
            for (DateListJSON.DateObj.Sections tSection : mSections) {
                try {
                    colorArray.add(Integer.valueOf(tSection.getColor()));
                } catch (Exception e) {
                    e.printStackTrace();
                    colorArray.add(android.R.color.black);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pages are managed by the child fragment manager, so they belong to this fragment rather
        // than the activity.
        FragmentPagerAdapter padapter = new NewsCatAdapter(getChildFragmentManager());
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(padapter);
        createColorArray();
        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        // The indicator forwards page changes from the pager, so this listener replaces setting
        // one on the pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("hihi", "onPageSelected: " + position);
                MainActivity parenetActivity = (MainActivity) getActivity();
                // A null section list or missing host throws here; the exception is printed, and
                // the action bar keeps its current colour.
                try {
                    parenetActivity.setActionBarColor(mSections.get(position).color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


        // The pager starts on page 0, so the first tab's colour is applied here instead of waiting
        // for a page change.
        if (mSelectedPage == 0) {
            MainActivity parenetActivity = (MainActivity) getActivity();
            try {
                parenetActivity.setActionBarColor(mSections.get(mSelectedPage).color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mPager.setCurrentItem(mSelectedPage, true);
    }

    /**
     * Only keeps references to the given lists, and nothing goes into the Bundle. It must run
     * before onViewCreated, which reads mSections and mSelectedPage.
     */
    public void setArguments(List<DateListJSON.DateObj.Sections> tSections, List<ContentJSON> tContentList, ContentJSON tAMFreshList, ContentJSON tAMFreshColList, ContentJSON tAMFreshShoppingList , ContentJSON tAMFreshJetSoList , int selectedPage) {
        mContentList = tContentList;
        mSections = tSections;
        mSelectedPage = selectedPage;
        mAMFreshList = tAMFreshList;
        mAMFreshColList = tAMFreshColList;
        mAMFreshShoppingList = tAMFreshShoppingList;
        mAMFreshJetsoList = tAMFreshJetSoList;
    }

    private class NewsCatAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        public NewsCatAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes notifyDataSetChanged remove and add back all
            // pages instead of keeping them in place.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment genericFragment;
            DateListJSON.DateObj.Sections currentSection = mSections.get(position);
            // Sections are matched by id against the four AM Fresh templates; any match gets the
            // list stored for that id, which may be null.
            if (currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshCreation().sectionID)
                    || currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshColCreation().sectionID)
                    || currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshShoppingCreation().sectionID)
                    || currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshJetSoCreation().sectionID)) {

                ContentJSON tFreshList = null;
                if (currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshCreation().sectionID)) {
                    tFreshList = mAMFreshList;
                }
                if (currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshColCreation().sectionID)) {
                    tFreshList = mAMFreshColList;
                }
                if (currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshShoppingCreation().sectionID)) {
                    tFreshList = mAMFreshShoppingList;
                }
                if (currentSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshJetSoCreation().sectionID)) {
                    tFreshList = mAMFreshJetsoList;
                }
                genericFragment = AmFreshGridFragment_v2.newInstance(tFreshList, currentSection);

            } else {

                int offset = 0;
                boolean amFresh_exist = false;
                boolean amFreshCol_exist = false;
                boolean amFreshShopping_exist = false;
                boolean amFreshJetSo_exist = false;

                // Records which AM Fresh sections occur anywhere in the list.
                for (DateListJSON.DateObj.Sections tmpSection : mSections) {
                    if (tmpSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshCreation().sectionID)) {
                        amFresh_exist = true;
                    }
                    if (tmpSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshColCreation().sectionID)) {
                        amFreshCol_exist = true;
                    }
                    if (tmpSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshShoppingCreation().sectionID)) {
                        amFreshShopping_exist = true;
                    }
                    if (tmpSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshJetSoCreation().sectionID)) {
                        amFreshJetSo_exist = true;
                    }
                }

                // AM Fresh tabs placed at the front have no entry in mContentList, so shift the index past them
                if (amFresh_exist) {
                    // The offset is non-zero only when the main AM Fresh section is first. Then it
                    // is 1 plus one for each other AM Fresh section present, assuming they
                    // directly follow it.
                    for (DateListJSON.DateObj.Sections tmpSection : mSections) {

                        if (tmpSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshCreation().sectionID)) {
                            if (mSections.indexOf(tmpSection) == 0) {
                                offset = 1;
                                if (amFreshCol_exist) {
                                    offset++;
                                }
                                if (amFreshShopping_exist) {
                                    offset++;
                                }
                                if (amFreshJetSo_exist) {
                                    offset++;
                                }
                            } else {
                                offset = 0;
                            }
                        }
                    }
                }

                // Example: sections [AM Fresh, AM Fresh Col, Local, World] give offset 2, so Local
                // at position 2 reads mContentList.get(0). Without AM Fresh at index 0, positions
                // map directly.
                genericFragment = NewsGridFragment.newInstance(mContentList.get(position - offset).articleItems, currentSection);

            }
            return genericFragment;
        }

        @Override
        public int getCount() {
            return mSections.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The section name is the tab text shown by TabPageIndicator.
            return mSections.get(position).name;
        }

        @Override
        public int getIconResId(int index) {
            // Zero means the tabs show no icon.
            return 0;
        }

    }

}
