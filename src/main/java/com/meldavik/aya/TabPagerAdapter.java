/*
 * Supplies the two pages of ReciterSurahList. Page 0 is DiskSurahFragment and page 1 is
 * DownloadSurahFragment, and each receives the reciter source under "reciterSource".
 */
package com.meldavik.aya;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

	String reciterSource;
	
	public TabPagerAdapter(FragmentManager fm,String reciterSource) {
		super(fm);
		this.reciterSource=reciterSource;
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;
		final Bundle bundle = new Bundle();
		bundle.putString("reciterSource", reciterSource);
		
		// Any other position yields null; getCount of 2 keeps the pager from asking for one.
		switch (i) {
		case 0:
			fragment = new DiskSurahFragment();
			fragment.setArguments(bundle);
			break;
		case 1:
                fragment = new DownloadSurahFragment();
                fragment.setArguments(bundle);
                break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
