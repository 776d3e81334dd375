/*
 * Shows one reciter's chapters, where the reciter is identified by the source string in the
 * RECITER_SOURCE extra. The title is the reciter's name, found by matching that source in
 * Utili.getRecitersList. Two action-bar tabs, saved and download, mirror a ViewPager backed by
 * TabPagerAdapter. Selecting a tab moves the pager, and swiping the pager selects the tab.
 */
package com.meldavik.aya;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.meldavik.aya.models.ReciterInfo;
import com.meldavik.aya.utily.Utili;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReciterSurahList extends ActionBarActivity implements ActionBar.TabListener {

	ViewPager pager;
	TabPagerAdapter tabAdapter;
	ActionBar actionBar;

	/**
	 * Intent extra key; RecitersGrid puts the tapped reciter's source under it.
	 */
	public static final String RECITER_SOURCE="reciter_source";
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reciter_pager);
		
	    // getExtras assumes the starting intent carries an extras bundle.
	    String reciterSource=getIntent().getExtras().getString(RECITER_SOURCE);
	    setTitle(getReciterNameFormSource(this,reciterSource));

		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		tabAdapter = new TabPagerAdapter(getSupportFragmentManager(),reciterSource);

		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps the tab bar in step with swipes; page positions match tab positions.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// The pager and adapter are set before any tab is added, because selecting a tab calls
		// pager.setCurrentItem.
		pager.setAdapter(tabAdapter);

		// Tab order must match TabPagerAdapter's pages: position 0 is saved, position 1 is
		// download.
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.saved_chapter)).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.download)).setTabListener(this));

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
	
	
	/**
	 * Linear scan that stops at the first reciter whose source equals the given one. It returns ""
	 * when nothing matches, which leaves the title empty.
	 */
	public String getReciterNameFormSource(Context c,String source){
		ArrayList<ReciterInfo> reciters = Utili.getRecitersList(c);
		String reciterName = "";
		for (int i = 0; i < reciters.size(); i++) {
			String s = reciters.get(i).source;
			if (s.equals(source)) {
				reciterName = reciters.get(i).name;
				break;
			}
		}
		return reciterName;
	}
}
