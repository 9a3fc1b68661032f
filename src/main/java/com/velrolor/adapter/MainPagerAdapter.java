/*
 * Supplies the four pages of a fragment pager, titled from the titles array, and creates each
 * page's fragment through its newInstance factory. getCount and the fragments array both take
 * their size from titles.length, so they stay equal.
 */
package com.velrolor.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velrolor.fragment.FriendBrowserFragment;
import com.velrolor.fragment.LocalBrowserFragment;
import com.velrolor.fragment.LocalTuneFragment;
import com.velrolor.fragment.MoreFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
	private String[] titles = { "本地", "VPN", "好友", "更多" };
	/**
	 * Holds the fragment most recently created for each page by getItem; a slot stays null until
	 * that page is requested.
	 */
	public Fragment[] fragments = new Fragment[titles.length];

	public MainPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Positions outside 0 to 3 return null.
		switch (position) {
			case 0:
				fragments[0] = LocalBrowserFragment.newInstance();
				fragment = fragments[0];
				break;
			case 1:
				fragments[1] = LocalTuneFragment.newInstance();
				fragment = fragments[1];
				break;
			case 2:
				fragments[2] = FriendBrowserFragment.newInstance();
				fragment = fragments[2];
				break;
			case 3:
				fragments[3] = MoreFragment.newInstance();
				fragment = fragments[3];
				break;
			default:
				fragment = null;
				break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting POSITION_NONE for every item makes the pager treat all pages as removed on
		// notifyDataSetChanged and instantiate them again.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

}
